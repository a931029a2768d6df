package fenriria.laygo;

/**
 *  ProtocolEventObject provides an interface definition for ProtocolEvent objects.
**/

public interface ProtocolEventObject
{
    /**
     * Shared by events and event exceptions so callers can read either one the same way.
     */
    int         getType     ();
    byte[]      getData     ();
    int         getDataSize ();
}
