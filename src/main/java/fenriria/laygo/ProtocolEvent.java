/*
 * Holds a protocol event's type code, optional data bytes and a size, and renders the type as text
 * through Laygo.EventMessage.
 */
package fenriria.laygo;

import fenriria.util.Hex;

public class ProtocolEvent implements ProtocolEventObject
{
    public ProtocolEvent()
    {
        mType = 0;
        mData = null;
        mSize = 0;
    }

    public ProtocolEvent(int type)
    {
        mType = type;
        mData = null;
        mSize = 0;
    }

    /**
     * Records a size with no data bytes, as poll does for an event whose data has not been read.
     */
    public ProtocolEvent(int type, int size)
    {
        mType = type;
        mData = null;
        mSize = size;
    }

    public ProtocolEvent(int type, byte[] data, int size)
    {
        mType = type;
        mData = Hex.newByteArray(data,size);
        // The size follows the array Hex.newByteArray returns, so a null result gives 0 rather
        // than the size passed in.
        mSize = (mData != null) ? mData.length : 0;
    }

    /**
     * Stores the array reference the other event's getData returns, without copying it.
     */
    public ProtocolEvent(ProtocolEventObject event)
    {
        mType = event.getType();
        mData = event.getData();
        mSize = event.getDataSize();
    }

    public int getType()
    {
        return(mType);
    }

    public byte[] getData()
    {
        return(mData);
    }

    public int getDataSize()
    {
        return(mSize);
    }

    public String toString()
    {
        return(Laygo.EventMessage(mType));
    }

    protected int    mType;
    protected byte[] mData;
    protected int    mSize;
}
