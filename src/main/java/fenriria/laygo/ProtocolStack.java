package fenriria.laygo;

/**
 * Create a protocol stack with a service database
 */
public class ProtocolStack {
  
  /**
   * Shared by all callers in the process; set only after the stack is enabled, so a failed start
   * leaves it false.
   */
  private static boolean started = false;
  
  /**
   * Start the protocol stack with a service database
   * 
   * @param configs the configuration to start
   * @param serviceDb the service database
   * @throws ProtocolStackException when an error occurs
   */
  public static void start(String[] configs, String serviceDb) throws ProtocolStackException {
    
    int result;
    
    // A null service database skips this step, so stop later uninitializes a database that was
    // never initialized.
    if (serviceDb != null) {
      if ((result = Laygo.InitializeServiceDatabase(serviceDb)) < 0) {
        throw new ProtocolStackException(result, serviceDb);
      }
    }

    if (configs != null) {
      for (int i = 0; i < configs.length; i++) {
        // Null entries are skipped, so start(null) or start((String) null) runs with no
        // configuration at all.
        if (configs[i] != null) {
          if ((result = Laygo.ConfigureStack(configs[i])) < 0) {
            // Undo the database step before throwing; a failed start never sets started, so stop
            // would not clean up.
            Laygo.UninitializeServiceDatabase();
            throw new ProtocolStackException(result, configs[i]);
          }
        }
      }
    }
    
    if ((result = Laygo.InitializeStack()) < 0) {
      Laygo.UninitializeServiceDatabase();
      throw new ProtocolStackException(result);
    }
    
    // The result of enabling is not checked; started becomes true once initialization has
    // succeeded.
    Laygo.EnableStack();
    
    started = true;
    
  }

  /**
   * Start the protocol stack without a service database
   * 
   * @param configs the configurations to start
   * @throws ProtocolStackException when an error occurs
   */
  public static void start(String[] configs) throws ProtocolStackException {
    start(configs, null);
  }

  /**
   * Start the protocol stack with a service database
   * 
   * @param config the configuration to start
   * @param serviceDb the service database
   * @throws ProtocolStackException when an error occurs
   */
  public static void start(String config, String serviceDb) throws ProtocolStackException {
    start(new String[] { config }, serviceDb);
  }

  /**
   * Start the protocol stack without a service database
   * 
   * @param config the configuration to start
   * @throws ProtocolStackException when an error occurs
   */
  public static void start(String config) throws ProtocolStackException {
    start(new String[] { config }, null);
  }

  /**
   * Stop the protocol stack
   */
  public static void stop() {
    // Calling stop when not started, or twice, does nothing.
    if (started) {
      // Teardown runs in the reverse order of start: disable, uninitialize the stack, then the
      // database.
      Laygo.DisableStack();
      Laygo.UninitializeStack();
      Laygo.UninitializeServiceDatabase();
      started = false;
    }
  }

  /**
   * Ask if the protocol stack is started
   */
  public static boolean isStarted() {
    return started;
  }

}
