package fenriria.laygo;

/**
 * <p>
 * <code>DataEvent</code> instances contain a block of data captured from a
 * protocol channel.
 * </p>
 */
public class DataEvent extends ProtocolEvent {
	private int mFlag;
	
	/**
	 * Always tags the event as EVENT_DATA_OK and leaves the data flag at zero; the array is stored
	 * as given, not copied.
	 */
	public DataEvent(byte[] data, int size) {
		mType = Laygo.EVENT_DATA_OK;
		mData = data;
		mSize = size;
		mFlag = 0;
	}
	
	public DataEvent(byte[] data, int size, int flag) {
		mType = Laygo.EVENT_DATA_OK;
		mData = data;
		mSize = size;
		mFlag = flag;
	}
	
	public DataEvent(ProtocolEventObject obj) {
		super(obj);
		mFlag = 0;
	}
	
	public int getDataFlags() {
		return mFlag;
	}
}
