package fenriria.laygo;

/**
 *  LaygoDevice provides methods to manage LayGO devices.
**/
public final class LaygoDevice
{
    /**
     * Base name of the native library; System.loadLibrary maps it to the platform file name, for
     * example adding a prefix and suffix.
     */
    private static final String library = "laygojni";

    /**
     * Loads the native library once, when the class is first used, so every native method below is
     * bound before any call.
     */
    static
    {
        try
        {
            System.loadLibrary(library);
        }

        catch(UnsatisfiedLinkError exception)
        {
            // Rethrown unchanged, so a missing library fails class initialization and later uses
            // of the class raise NoClassDefFoundError.
            throw exception;
        }
    }

    /**
     *  <b><i>ERROR_xxxxxxxxxxxxxxxxxxxxxxxxxxx</i></b><p>
     *
     *  Device errors primarily used as return values from driver and protocol entry points.
    **/

    public static final int ERROR_INTERNAL                   = -100;    // Internal failure

    /**
     * Error codes run upward from ERROR_INTERNAL at -100 to ERROR_MAX at -76, each one greater
     * than the last; any negative return is a failure.
     */
    public static final int ERROR_OUT_OF_MEMORY              =  -99;    // Insufficient available memory
    public static final int ERROR_CANNOT_OPEN_DATABASE       =  -98;    // Unable to load device database
    public static final int ERROR_SERVICE_OPEN_FAILURE       =  -97;    // Unable to open requested service
    public static final int ERROR_DEVICE_CONSTRUCTION_FAILURE =  -96;    // Unable to construct device object
    public static final int ERROR_ATTACH_FAILURE             =  -95;    // Unable to attach device
    public static final int ERROR_DETACH_FAILURE             =  -94;    // Unable to detach device
    public static final int ERROR_CONNECT_FAILURE            =  -93;    // Unable to connect device
    public static final int ERROR_LISTEN_FAILURE             =  -92;    // Unable to start device listen operation
    public static final int ERROR_DISCONNECT_FAILURE         =  -91;    // Unable to disconnect device
    public static final int ERROR_REOPEN_FAILURE             =  -90;    // Unable to reopen device
    public static final int ERROR_INVALID_DEVICE             =  -89;    // Invalid device
    public static final int ERROR_INVALID_CID                =  -88;    // Invalid CID
    public static final int ERROR_INVALID_PARAMETER          =  -87;    // Invalid parameter value
    public static final int ERROR_DEVICE_NOT_FOUND           =  -86;    // Unable to locate device by name
    public static final int ERROR_DEVICE_NOT_OPEN            =  -85;    // Device not open
    public static final int ERROR_DEVICE_NOT_CONNECTED       =  -84;    // Device not connected
    public static final int ERROR_DEVICE_NOT_LISTENING       =  -83;    // Device not listening
    public static final int ERROR_DEVICE_NOT_DISCONNECTED    =  -82;    // Device not fully disconnected
    public static final int ERROR_DEVICE_NOT_BLOCKED         =  -81;    // Device not blocked
    public static final int ERROR_UNBLOCK_FAILURE            =  -80;    // Unable to unblock device
    public static final int ERROR_TEMPORARY_BLOCK            =  -79;    // Device temporarily blocked
    public static final int ERROR_MULTIPLEX_DEVICE           =  -78;    // Multiplex device - no R/W protocol
    public static final int ERROR_NO_PROTOCOL_IN_DEVICE      =  -77;    // No protocol in device
    /**
     * Upper bound of the error range, not an error itself; codes added later belong between -100
     * and this value.
     */
    public static final int ERROR_MAX                        =  -76;    // Maximum error

    /**
     * Device entry points take the native device handle held in a Pointer; most return a negative
     * ERROR_ code on failure.
     */
    public static native int    Attach             (long device);
    public static native int    Check              (long device);
    public static native int    Close              (long device);
    public static native int    Connect            (long device);
    public static native int    ConnectWithData    (long device, byte[] data, int dataSize);
    public static native int    Detach             (long device);
    public static native int    Disconnect         (long device);
    /**
     * Takes the Pointer itself, not its value, so the native side can release the handle and clear
     * the Pointer.
     */
    public static native int    Dispose            (Pointer pointer);
    public static native int    Fix                (long device);
    public static native int    GetLastError       (long device, Result value);
    public static native int    GetProtocolCid     (long device, int index);
    public static native int    GetReadWriteCid    (long device);
    public static native boolean IsConnected        (long device);
    public static native int    Listen             (long device);
    public static native int    ListenCheck        (long device);
    /**
     * Fills the given Pointer with a new device handle; the first argument is passed as a name to
     * look up.
     */
    public static native int    New                (String databaseName, Pointer device);
    public static native int    Open               (long device);
    public static native int    Reopen             (long device);
    public static native int    Unblock            (long device);

    /**
     * Layer entry points take a layer number instead of a device handle.
     */
    public static native int    CheckLayer         (int layer);
    public static native int    ConnectLayer       (int layer);
    public static native int    ConnectLayerWithData(int layer, byte[] data, int size);
    public static native int    DisconnectLayer    (int layer);
    public static native int    ReconnectLayer     (int layer);

    /**
     * Process-wide setup against the named database; IsInitialized and Uninitialize report and
     * undo it.
     */
    public static native int     Initialize        (String databaseName);
    public static native boolean IsInitialized     ();
    public static native int     Uninitialize      ();

    public static native String  DatabaseName       ();
    public static native String  DeviceName         (long device);
    public static native String  ErrorMessage       (int error);


    public LaygoDevice()
    {
    }
}
