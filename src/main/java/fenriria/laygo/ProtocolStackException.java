package fenriria.laygo;

/**
 * Exceptions for the protocol stack
 */
public class ProtocolStackException extends Exception {

  /**
   * Stays 0 for exceptions built from a message only, so 0 means no result code was given.
   */
  private int mResult = 0;

  /**
   * Create an undefined exception
   */
  public ProtocolStackException() {
    super();
  }

  /**
   * Create an exception with a given message
   * 
   * @param message the message
   */
  public ProtocolStackException(String message) {
    super(message);
  }

  /**
   * Create an exception with a given result code
   * 
   * @param result the result code
   * 
   * @see [Laygo.ConfigureStack] 
   * @see [Laygo.InitializeStack] 
   * @see [Laygo.ConnectServer] 
   * @see [Laygo.ConnectServerLocal] 
   * @see [Laygo.ConnectServerIp] 
   * @see [Laygo.DisconnectServer] 
   * @see [Laygo.InitializeServiceDatabase] 
   */
  public ProtocolStackException(int result) {
    // The message comes from the stack's own text for the negative result code.
    super(Laygo.ErrorMessage(result));
    mResult = result;
  }

  /**
   * Create an exception with a given result code and a description of the failing item
   * 
   * @param result the result code
   * @param serviceProfileName the description of the failing item
   * 
   * @see [Laygo.ConfigureStack] 
   * @see [Laygo.InitializeStack] 
   * @see [Laygo.ConnectServer] 
   * @see [Laygo.DisconnectServer] 
   * @see [Laygo.InitializeServiceDatabase] 
   */
  public ProtocolStackException(int result, String serviceProfileName) {
    // Message is the error text, then " - ", then the failing item, for example a configuration
    // name.
    super(Laygo.ErrorMessage(result) + " - " + serviceProfileName);
    mResult = result;
  }

  /**
   * Return the result code of this exception
   * 
   * @return the result code 
   */
  public int getResult() {
    return mResult;
  }

}
