/*
 * A checked exception that carries a ProtocolEvent and exposes its type, data and size, so a
 * handler can treat it like any other event. ProtocolService.read and readSpecial throw it when a
 * failed read has a pending event.
 */
package fenriria.laygo;

public class ProtocolEventException extends Exception implements ProtocolEventObject
{
    /**
     * Both this and the message-only form wrap an event of type 0 with no data.
     */
    public ProtocolEventException()
    {
        mEvent = new ProtocolEvent();
    }

    public ProtocolEventException(String message)
    {
        super(message);

        mEvent = new ProtocolEvent();
    }

    /**
     * The exception message is the same text the event's own toString gives.
     */
    public ProtocolEventException(ProtocolEvent event)
    {
        super(Laygo.EventMessage(event.getType()));

        mEvent = event;
    }

    public ProtocolEventException(int type)
    {
        super(Laygo.EventMessage(type));

        mEvent = new ProtocolEvent(type);
    }

    public ProtocolEventException(int type, byte[] data, int size)
    {
        super(Laygo.EventMessage(type));

        mEvent = new ProtocolEvent(type,data,size);
    }

    public int getType()
    {
        return(mEvent.getType());
    }

    public byte[] getData()
    {
        return(mEvent.getData());
    }

    public int getDataSize()
    {
        return(mEvent.getDataSize());
    }

    public ProtocolEvent getEvent()
    {
        return(mEvent);
    }

    public String toString()
    {
        return(mEvent.toString());
    }

    private ProtocolEvent mEvent;
}
