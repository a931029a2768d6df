/*
 * Binds Java to the native laygojni library and gathers the numeric codes used with it. The static
 * initializer loads the library when the class is first initialized, so it is in place before any
 * native method can run. The integer constants name error codes, event types, protocol identifiers
 * and channel states, and each group carries MIN, MAX, NONE or INVALID markers around its range.
 * The native methods cover DLL selection, stack and hardware setup, server links, RPC forms that
 * take a server handle, and channel operations keyed by an int cid, with Result objects as extra
 * parameters on calls such as Event, Poll and Ioctl.
 */
package fenriria.laygo;

public final class Laygo {
	
	// Load the native JNI library
	static {
		try {
			// If loading fails, the UnsatisfiedLinkError leaves the static initializer, so class
			// initialization fails and later uses of Laygo raise NoClassDefFoundError instead of
			// reaching a native call.
			System.loadLibrary("laygojni");
		} catch (UnsatisfiedLinkError ex) {
			throw ex;
		}
		
	}
	
	private static final String library = "laygojni";
	
	/**
	 * Sits one below the lowest defined error, ERROR_TOO_MANY_CLIENTS at -52, so a code c is a
	 * listed error exactly when ERROR_MIN < c < ERROR_MAX; for example -52 passes and -53 does
	 * not.
	 */
	public static final int ERROR_MIN = -53;
	
	public static final int ERROR_TOO_MANY_CLIENTS = -52;
	
	public static final int ERROR_INVALID_USER_ID = -51;
	
	public static final int ERROR_INVALID_HARDWARE_VERSION = -50;
	
	public static final int ERROR_INVALID_DRIVER_VERSION = -49;
	
	public static final int ERROR_CLIENTS_CONNECTED = -48;
	
	public static final int ERROR_SERVER_NOT_CONNECTED = -47;
	
	public static final int ERROR_SERVER_CONNECTED = -46;
	
	public static final int ERROR_INVALID_CONFIGURATION = -45;
	
	public static final int ERROR_INVALID_PROTOCOL = -44;
	
	public static final int ERROR_CONFIGURATION_FILE_WRITE_ERROR = -43;
	
	public static final int ERROR_INVALID_DRIVER_CONFIGURATION = -42;
	
	public static final int ERROR_INVALID_STACK_CONFIGURATION = -41;
	
	public static final int ERROR_PROTOCOL_BLOCKING = -40;
	
	public static final int ERROR_INVALID_WRITE_DATA_SIZE = -39;
	
	public static final int ERROR_WRITE_QUEUE_FULL = -38;
	
	public static final int ERROR_SERVER_NOT_FOUND = -37;
	
	public static final int ERROR_SERVER_ACCESS_NOT_ENABLED = -36;
	
	public static final int ERROR_DRIVER_MODULE_FILE_NOT_FOUND = -35;
	
	public static final int ERROR_DRIVER_MODULE_FILE_READ_ERROR = -34;
	
	public static final int ERROR_INVALID_STACK_ID = -33;
	
	public static final int ERROR_INVALID_BOARD_ID = -32;
	
	public static final int ERROR_DRIVER_MODULE_INITIALIZATION_FAILURE = -31;
	
	public static final int ERROR_INVALID_DRIVER_MODULE = -30;
	
	public static final int ERROR_DRIVER_NOT_INSTALLED = -29;
	
	public static final int ERROR_HARDWARE_CONFIGURATION_CONFLICT = -28;
	
	public static final int ERROR_INVALID_HARDWARE_CONFIGURATION = -27;
	
	public static final int ERROR_SPECIAL_DATA_WAITING = -26;
	
	public static final int ERROR_INVALID_CID = -25;
	
	public static final int ERROR_INVALID_COMMAND = -24;
	
	public static final int ERROR_INVALID_INPUT_BUFFER = -23;
	
	public static final int ERROR_INVALID_OUTPUT_BUFFER = -22;
	
	public static final int ERROR_BUFFER_SIZE = -21;
	
	public static final int ERROR_NO_SYSTEM_BUFFER = -20;
	
	public static final int ERROR_TRANSMISSION_BLOCKED = -19;
	
	public static final int ERROR_SERVICE_DATABASE_NOT_FOUND = -18;
	
	public static final int ERROR_SERVICE_UNKNOWN = -17;
	
	public static final int ERROR_SERVICE_NOT_AVAILABLE = -16;
	
	public static final int ERROR_EVENT_WAITING = -15;
	
	public static final int ERROR_DATA_WAITING = -14;
	
	public static final int ERROR_NOTHING_WAITING = -13;
	
	public static final int ERROR_INVALID_IOCTL_FUNCTION = -12;
	
	public static final int ERROR_INVALID_IOCTL_PARAMETERS = -11;
	
	public static final int ERROR_HARDWARE_INITIALIZATION_FAILURE = -10;
	
	public static final int ERROR_BUFFER_POOL_INITIALIZATION_FAILURE = -9;
	
	public static final int ERROR_STACK_INITIALIZATION_FAILURE = -8;
	
	public static final int ERROR_OUT_OF_CONNECTIONS = -7;
	
	public static final int ERROR_OUT_OF_MEMORY = -6;
	
	public static final int ERROR_CONFIGURATION_FILE_NOT_FOUND = -5;
	
	public static final int ERROR_CONFIGURATION_FILE_READ_ERROR = -4;
	
	public static final int ERROR_UNKNOWN_PROTOCOL = -3;
	
	public static final int ERROR_CONFIGURATION_NOT_DEFINED = -2;
	
	public static final int ERROR_CONFIGURATION_NOT_FOUND = -1;
	
	/**
	 * Upper bound of the error range: every ERROR_ code is negative, so zero and above fall
	 * outside it.
	 */
	public static final int ERROR_MAX = 0;
	
	public static final int EVENT_CONNECT = 0;
	
	public static final int EVENT_DISCONNECT = 1;
	
	public static final int EVENT_CONFIRM = 2;
	
	public static final int EVENT_LISTEN = 3;
	
	public static final int EVENT_ACCEPT = 4;
	
	public static final int EVENT_REFUSE = 5;
	
	public static final int EVENT_CANCEL = 6;
	
	public static final int EVENT_WRITE = 7;
	
	public static final int EVENT_XOFF = 8;
	
	public static final int EVENT_XON = 9;
	
	public static final int EVENT_RESET = 10;
	
	public static final int EVENT_REOPEN = 11;
	
	public static final int EVENT_IOCTL = 12;
	
	/**
	 * Ends the run of codes 0 to 12 and shares the value 13 with EVENT_CONNECT_REQUEST, where the
	 * next run begins, so event < EVENT_USER_EVENT_MAX separates the two runs.
	 */
	public static final int EVENT_USER_EVENT_MAX = 13;
	
	public static final int EVENT_CONNECT_REQUEST = 13;
	
	public static final int EVENT_CONNECTED = 14;
	
	public static final int EVENT_CONNECT_TIMEOUT = 15;
	
	public static final int EVENT_CONNECT_ACCEPT = 16;
	
	public static final int EVENT_CONNECT_REFUSE = 17;
	
	public static final int EVENT_DISCONNECT_REQUEST = 18;
	
	public static final int EVENT_DISCONNECTED = 19;
	
	public static final int EVENT_DISCONNECTING = 20;
	
	public static final int EVENT_DISCONNECT_TIMEOUT = 21;
	
	public static final int EVENT_DISCONNECT_CONFIRMATION = 22;
	
	public static final int EVENT_XOFF_REQUEST = 23;
	
	public static final int EVENT_XON_REQUEST = 24;
	
	public static final int EVENT_RESETTING = 25;
	
	public static final int EVENT_RESET_COMPLETED = 26;
	
	public static final int EVENT_RESET_TIMEOUT = 27;
	
	/**
	 * DataEvent stores this type when it is built from a byte array and size, with or without a
	 * flag.
	 */
	public static final int EVENT_DATA_OK = 28;
	
	public static final int EVENT_DATA_LENGTH_ERROR = 29;
	
	public static final int EVENT_DATA_CRC_ERROR = 30;
	
	public static final int EVENT_DATA_ABORTED_FRAME = 31;
	
	public static final int EVENT_PROTOCOL_MESSAGE = 32;
	
	public static final int EVENT_PACKET_EVENT_MAX = 33;
	
	public static final int EVENT_MAX = 33;
	
	/**
	 * Shares the value -13 with ERROR_NOTHING_WAITING and lies outside the event codes 0 to 33, so
	 * it matches no defined event.
	 */
	public static final int EVENT_NONE = -13;
	
	/**
	 * Equal to EVENT_MAX and EVENT_PACKET_EVENT_MAX at 33, so a range test of event < EVENT_MAX
	 * leaves this code out.
	 */
	public static final int EVENT_DATA_SPECIAL = 33;
	
	public static final int PROTOCOL_SDLC_HARDWARE = 0;
	
	public static final int PROTOCOL_SYSTEM_BUFFER_POOL = 1;
	
	public static final int PROTOCOL_SYSTEM_STACK = 2;
	
	public static final int PROTOCOL_RESERVED_3 = 3;
	
	public static final int PROTOCOL_X21_BIS = 4;
	
	public static final int PROTOCOL_HDLC_LAPB = 5;
	
	public static final int PROTOCOL_X25_MAJOR_DEVICE = 6;
	
	public static final int PROTOCOL_X25_PVC = 7;
	
	public static final int PROTOCOL_X25_SVC = 8;
	
	public static final int PROTOCOL_RETURN = 9;
	
	public static final int PROTOCOL_HDLC_NRM = 10;
	
	public static final int PROTOCOL_FRAME_RELAY_MAJOR_DEVICE = 11;
	
	public static final int PROTOCOL_FRAME_RELAY_VC = 12;
	
	public static final int PROTOCOL_FRAME_RELAY_SVC = 13;
	
	public static final int PROTOCOL_LAPD_MAJOR_DEVICE = 14;
	
	public static final int PROTOCOL_LAPD_TEI = 15;
	
	public static final int PROTOCOL_RESERVED_16 = 16;
	
	public static final int PROTOCOL_RESERVED_17 = 17;
	
	/**
	 * One past PROTOCOL_RESERVED_17, so protocol identifiers run from 0 to 17.
	 */
	public static final int PROTOCOL_MAX = 18;
	
	/**
	 * The only negative state; the remaining states count up from zero to
	 * STATE_WAITING_FOR_LOCAL_CONFIRMATION at 8, and INVALID_STATE reuses STATE_MAX, 9.
	 */
	public static final int STATE_CLOSED = -1;
	
	public static final int STATE_OPEN = 0;
	
	public static final int STATE_WAITING_FOR_REMOTE_ACCEPT = 1;
	
	public static final int STATE_LISTENING = 2;
	
	public static final int STATE_WAITING_FOR_LOCAL_ACCEPT = 3;
	
	public static final int STATE_DATA_TRANSFER_XON = 4;
	
	public static final int STATE_DATA_TRANSFER_XOFF = 5;
	
	public static final int STATE_RESETTING = 6;
	
	public static final int STATE_WAITING_FOR_REMOTE_CONFIRMATION = 7;
	
	public static final int STATE_WAITING_FOR_LOCAL_CONFIRMATION = 8;
	
	public static final int STATE_MAX = 9;
	
	/**
	 * INVALID_CID, INVALID_MAJOR, INVALID_MINOR and INVALID_PROTOCOL all use -1; for protocols
	 * that is just below PROTOCOL_SDLC_HARDWARE at 0.
	 */
	public static final int INVALID_CID = -1;
	
	public static final int INVALID_MAJOR = -1;
	
	public static final int INVALID_MINOR = -1;
	
	/**
	 * One above EVENT_DATA_SPECIAL at 33, the highest event code, so it matches no defined event.
	 */
	public static final int INVALID_EVENT = 34;
	
	public static final int INVALID_PROTOCOL = -1;
	
	public static final int INVALID_STATE = 9;
	
	/**
	 * DllName, DllDescription and LoadLaygoDll take an int index, DllTagToType takes a tag string
	 * and a Result named p_index, and UnloadLaygoDll takes nothing.
	 */
	public native static int DllType();
	
	public native static String DllName(int index);
	
	public native static String DllDescription(int index);
	
	public native static String DllErrorMessage(int code);
	
	public native static boolean DllTagToType(String tag, Result p_index);
	
	public native static int LoadLaygoDll(int index);
	
	public native static int UnloadLaygoDll();
	
	public native static int ConfigureStack(String inifile);
	
	public native static int DisableStack();
	
	public native static int EnableStack();
	
	public native static String ErrorMessage(int code);
	
	public native static int GetBufferPoolStatistics(byte[] bufferpool_stats, int length);
	
	public native static int GetBufferPoolStatus(byte[] bufferpool_status, int length);
	
	public native static int GetDefaultConfiguration(int protocol, byte[] data, int size);
	
	public native static int GetHardwareId(int serial_number);
	
	public native static int InitializeServiceDatabase(String inifile);
	
	public native static int InitializeStack();
	
	public native static int IsStackInitialized();
	
	public native static int LoadConfiguration(String inifile, int protocol, byte[] data, int size);
	
	public native static int SaveConfiguration(String inifile, int protocol, byte[] data, int size);
	
	public native static int SetDefaultConfiguration(int protocol, byte[] data, int size);
	
	public native static int UninitializeServiceDatabase();
	
	public native static int UninitializeStack();
	
	public native static int ValidateUserId(int serial_number);
	
	public native static int CheckDriverModuleInitialization(int serial_number, int port);
	
	public native static int CheckHardwareInitialization(int serial_number, int port);
	
	public native static int DownloadDriverModule(int serial_number, int port, String filename);
	
	public native static int InitializeHardware(int serial_number, int port);
	
	public native static String EventMessage(int event);
	
	public native static String ProtocolMessage(int protocol);
	
	public native static String StateMessage(int state);
	
	/**
	 * The STAT_ index sets differ by protocol, for example 24 entries in Lapb and 9 for the
	 * FrameRelay major device, which is why these calls take a protocol argument.
	 */
	public native static String[] StatisticMessages(int protocol);
	
	public native static String FormatStatusReport(byte[] channel_status, String greeting);
	
	public native static String FormatStatisticsTable(byte[] channel_statistics, int protocol,
			String greeting);
	
	/**
	 * Local server links: connect by IP address string, locally, or by serial number, then
	 * heartbeat, disconnect or shut down.
	 */
	public native static int ConnectServerIp(String ipaddr);
	
	public native static int ConnectServerLocal();
	
	public native static int ConnectServer(int serial_number);
	
	public native static int DisconnectServer();
	
	public native static int HeartbeatServer();
	
	public native static int ShutdownServer(int serial_number);
	
	// JNI RPC
	public native static int RpcAttach(int server, String inifile);
	
	/**
	 * The RPC attach, open, hardware-id and user-id calls mirror the local ones with an extra
	 * leading int server argument; RpcMaxBufferSize instead takes a cid, like MaxBufferSize.
	 */
	public native static int RpcAttachProtocol(int server, int protocol, int board, int port);
	
	public native static int RpcGetHardwareId(int server, int serial_number);
	
	public native static int RpcMaxBufferSize(int cid);
	
	public native static int RpcOpen(int server, String inifile);
	
	public native static int RpcOpenProtocol(int server, int protocol, int board, int port);
	
	public native static int RpcValidateUserId(int server, int serial_number);
	
	/**
	 * The RPC connect calls take the same arguments as their local forms, while
	 * RpcDisconnectServer, RpcHeartbeatServer and RpcShutdownServer take an int server in place of
	 * no argument or a serial number.
	 */
	public native static int RpcConnectServerIp(String ipaddr);
	
	public native static int RpcConnectServerLocal();
	
	public native static int RpcConnectServer(int serial_number);
	
	public native static int RpcDisconnectServer(int server);
	
	public native static int RpcHeartbeatServer(int server);
	
	public native static int RpcShutdownServer(int server);
	
	// Channel functions
	public native static int Attach(String inifile);
	
	/**
	 * Every channel call below takes an int cid, except Attach, AttachProtocol, Initialize, Open,
	 * OpenProtocol and Uninitialize.
	 */
	public native static int AttachProtocol(int protocol, int board, int port);
	
	public native static int ClearStatistics(int cid);
	
	public native static int Close(int cid);
	
	public native static int ConnectAccept(int cid, byte[] connect_data, int length);
	
	public native static int ConnectReject(int cid, byte[] refusal_data, int length);
	
	public native static int ConnectRequest(int cid, byte[] connect_data, int length);
	
	public native static int Detach(int cid);
	
	public native static int DiscardData(int cid);
	
	public native static int DisconnectConfirm(int cid, byte[] confirmation_data, int length);
	
	public native static int DisconnectRequest(int cid, byte[] disconnect_data, int length);
	
	/**
	 * Event takes a cid, an event_data buffer and a Result, while Poll takes the cid and a Result
	 * alone.
	 */
	public native static int Event(int cid, byte[] event_data, Result p_result);
	
	public native static int GetConfiguration(int cid, byte[] configuration_data,
			int configuration_datasize);
	
	public native static int GetStatistics(int cid, byte[] statistics_data, int statistics_datasize);
	
	public native static int GetStatus(int cid, byte[] status_data, int status_datasize);
	
	public native static int Initialize(int timeout);
	
	/**
	 * The only call with both input and output arrays: the input length goes in as an int, while
	 * the output length parameter is a Result, p_ioctl_olen. Codes such as Lapd.IOCTL_ASSIGN_TEI
	 * or FrameRelay.IOCTL_VC_SET_DE_BIT are named for this use.
	 */
	public native static int Ioctl(int cid, int ioctl_code, byte[] ioctl_input, int ioctl_ilen,
			byte[] ioctl_output, Result p_ioctl_olen);
	
	public native static int Listen(int cid);
	
	public native static int ListenCancel(int cid);
	
	public native static int MaxBufferSize(int cid);
	
	public native static int Open(String inifile);
	
	public native static int OpenProtocol(int protocol, int board, int port);
	
	public native static int Poll(int cid, Result p_event);
	
	public native static int Pop(int cid);
	
	public native static int Protocol(int cid);
	
	/**
	 * Push takes a protocol alongside the cid, while Pop takes only the cid.
	 */
	public native static int Push(int cid, int protocol);
	
	public native static int Read(int cid, byte[] read_data, int length);
	
	/**
	 * ReadSpecial and WriteSpecial add a data flag to Read and Write: the read form takes a Result
	 * named p_dataflag and the write form a plain int dataflag.
	 */
	public native static int ReadSpecial(int cid, byte[] read_data, int length, Result p_dataflag);
	
	public native static int Reopen(int cid);
	
	public native static int ResetRequest(int cid, byte[] reset_data, int length);
	
	public native static int SetConfiguration(int cid, byte[] config_data, int config_datasize);
	
	public native static int State(int cid);
	
	public native static int Uninitialize();
	
	public native static int Write(int cid, byte[] write_data, int length);
	
	public native static int WriteSpecial(int cid, byte[] write_data, int length, int dataflag);
	
	public native static int Xoff(int cid);
	
	/**
	 * Xoff and Xon take only a cid; the events named for them are EVENT_XOFF 8 and EVENT_XON 9,
	 * and the states are STATE_DATA_TRANSFER_XOFF 5 and STATE_DATA_TRANSFER_XON 4.
	 */
	public native static int Xon(int cid);
}
