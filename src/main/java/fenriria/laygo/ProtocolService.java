/*
 * Keeps one protocol service on the native side, identified by a CID, together with what is needed
 * to reach it: a service name, or a protocol code with major and minor versions. The attach and
 * open overloads record one of these targets and then call the no-argument form, which asks Laygo
 * for a CID and takes a non-negative status as that CID. Most other operations pass mCid to the
 * matching Laygo call and turn a negative status into false or null. One reusable buffer, sized by
 * newBufferSize after each new CID, receives events, configuration, statistics, status and read
 * data.
 */
package fenriria.laygo;

import fenriria.util.Hex;

/**
 * Wraps one protocol service CID; INVALID_CID means closed, and every call records its native
 * status in mLastError.
 */
public class ProtocolService
{
    public ProtocolService()
    {
        initialize();
    }

    /**
     * Only records the name; no native call happens until attach() or open().
     */
    public ProtocolService(String name)
    {
        this();

        mService = name;
    }

    /**
     * Unlike open(int), this sets no error code and leaves the versions invalid; the protocol is
     * read back from the CID.
     */
    public ProtocolService(int cid)
    {
        this();

        // A CID whose state is STATE_CLOSED is ignored, leaving the service closed.
        if (Laygo.State(cid) != Laygo.STATE_CLOSED)
        {
            mCid     = cid;
            mProtocol = Laygo.Protocol(mCid);

            newBufferSize();
        }
    }

    /**
     * Records a protocol target without contacting the native side.
     */
    public ProtocolService(int protocol, int major, int minor)
    {
        this();

        mProtocol = protocol;
        mMajor    = major;
        mMinor    = minor;
    }

    /**
     * Resets every field, including a fresh minimum-size buffer, without any native call;
     * ProtocolDevice.Close uses it to drop its service before closing the device.
     */
    public void invalidate()
    {
        initialize();
    }

    public int    getCid                ()
    {
        return(mCid);
    }

    public int    getLastError          ()
    {
        return(mLastError);
    }

    public String getLastErrorMessage   ()
    {
        return(Laygo.ErrorMessage(mLastError));
    }

    public String toString              ()
    {
        // A name, when set, takes precedence and is shown even while no CID is held.
        if (mService != null)
        {
            return("LayGO ProtocolService " + mService + " (" + Laygo.ProtocolMessage(mProtocol) + ")");
        }

        // A known major version shows as <major,minor>; otherwise the CID is shown.
        if (mCid != Laygo.INVALID_CID)
        {
            if (mMajor != Laygo.INVALID_MAJOR)
            {
                return("LayGO ProtocolService " + Laygo.ProtocolMessage(mProtocol) + " <" + mMajor + "," + mMinor + ">");
            }

            return("LayGO ProtocolService " + Laygo.ProtocolMessage(mProtocol) + " CID (" + mCid + ")");
        }

        return("LayGO ProtocolService (Closed)");
    }

    /**
     * Fails with ERROR_INVALID_COMMAND while a CID is held; otherwise a name clears any protocol
     * and version setting.
     */
    public boolean attach               (String service)
    {
        if (mCid == Laygo.INVALID_CID)
        {
            mService  = service;
            mProtocol = Laygo.INVALID_PROTOCOL;
            mMajor    = Laygo.INVALID_MAJOR;
            mMinor    = Laygo.INVALID_MINOR;

            // Delegates to the name branch of attach(); if that fails, the name stays set.
            return(attach());
        }
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    public boolean attach               (int prot, int major, int minor)
    {
        if (mCid == Laygo.INVALID_CID)
        {
            mService  = null;
            mProtocol = prot;
            mMajor    = major;
            mMinor    = minor;

            return(attach());
        }
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    /**
     * Name first, then protocol and version; with neither set it fails
     * with ERROR_INVALID_COMMAND.
     */
    public boolean attach               ()
    {
        if (mCid == Laygo.INVALID_CID)
        {
            if (mService != null)
            {
                // A non-negative status from Laygo.Attach is the new CID.
                if ((mLastError = Laygo.Attach(mService)) < 0)
                {
                    return(false);
                }

                mCid     = mLastError;
                // The protocol is read back from the CID and replaces any protocol that was
                // requested.
                mProtocol = Laygo.Protocol(mCid);

                // Grows the buffer before any transfer on the new CID uses it.
                newBufferSize();

                return(true);
            }

            if (mProtocol != Laygo.INVALID_PROTOCOL)
            {
                if ((mLastError = Laygo.AttachProtocol(mProtocol, mMajor, mMinor)) < 0)
                {
                    return(false);
                }

                mCid     = mLastError;
                mProtocol = Laygo.Protocol(mCid);

                newBufferSize();

                return(true);
            }
        }
        // Reached when a CID is already held or neither a name nor a protocol is set.
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    public boolean clearStatistics      ()
    {
        if ((mLastError = Laygo.ClearStatistics(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    /**
     * On success only the CID and protocol are cleared; the name and versions remain, so open()
     * can reopen a service opened by name, while one opened by protocol has no protocol left to
     * reopen with.
     */
    public boolean close                ()
    {
        if ((mLastError = Laygo.Close(mCid)) < 0)
        {
            return(false);
        }
        mCid     = Laygo.INVALID_CID;
        mProtocol = Laygo.INVALID_PROTOCOL;

        return(true);
    }

    public boolean connectAccept        ()
    {
        // Passes the service buffer with a length of 0, so no data goes with the call; the other
        // no-argument connect and disconnect forms do the same.
        return(connectAccept(mBuffer,0));
    }

    public boolean connectAccept        (byte[] data, int length)
    {
        if ((mLastError = Laygo.ConnectAccept(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean connectReject        ()
    {
        return(connectReject(mBuffer,0));
    }

    public boolean connectReject        (byte[] data, int length)
    {
        if ((mLastError = Laygo.ConnectReject(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean connectRequest       ()
    {
        return(connectRequest(mBuffer,0));
    }

    public boolean connectRequest       (byte[] data, int length)
    {
        if ((mLastError = Laygo.ConnectRequest(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    /**
     * Unlike close, this keeps the protocol, name and versions, so attach() afterwards targets the
     * same service; after open(int) that means the protocol with INVALID_MAJOR and INVALID_MINOR.
     */
    public boolean detach               ()
    {
        if ((mLastError = Laygo.Detach(mCid)) < 0)
        {
            return(false);
        }
        mCid = Laygo.INVALID_CID;

        return(true);
    }

    public boolean discardData          ()
    {
        if ((mLastError = Laygo.DiscardData(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean disconnectConfirm    ()
    {
        return(disconnectConfirm(mBuffer,0));
    }

    public boolean disconnectConfirm    (byte[] data, int length)
    {
        if ((mLastError = Laygo.DisconnectConfirm(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean disconnectRequest    ()
    {
        return(disconnectRequest(mBuffer,0));
    }

    public boolean disconnectRequest    (byte[] data, int length)
    {
        if ((mLastError = Laygo.DisconnectRequest(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public ProtocolEvent event          ()
    {
        // Get an event from the protocol service.

        mResult.value = mBufferSize;

        // mResult goes in holding the buffer capacity and comes back with the data length, and a
        // non-negative status is the event type; for example, a status of 5 with mResult.value 12
        // passes type 5, the buffer and 12 to ProtocolEvent.
        if ((mLastError = Laygo.Event(mCid,mBuffer,mResult)) < 0)
        {
            return(null);
        }
        return(new ProtocolEvent(mLastError,mBuffer,mResult.value));
    }

    public byte[] getConfiguration      ()
    {
        // Get the protocol services configuration data.

        if ((mLastError = Laygo.GetConfiguration(mCid,mBuffer,mBufferSize)) <= 0)
        {
            // A status of 0 counts as failure here as well as a negative one; a positive status is
            // the byte count taken from the buffer.
            return(null);
        }
        return(Hex.newByteArray(mBuffer,mLastError));
    }

    public StatisticsTable  getStatistics   ()
    {
        // Get the protocol services statistics data.

        if ((mLastError = Laygo.GetStatistics(mCid,mBuffer,mBufferSize)) <= 0)
        {
            return(null);
        }
        // The table receives the buffer, the byte count from the status and this service's
        // protocol code.
        return(new StatisticsTable(mBuffer,mLastError,mProtocol));
    }

    public StatusReport     getStatus       ()
    {
        // Get the protocol services status data.

        if ((mLastError = Laygo.GetStatus(mCid,mBuffer,mBufferSize)) <= 0)
        {
            return(null);
        }
        // Same contract as getStatistics: zero or negative gives null, otherwise the status is the
        // byte count.
        return(new StatusReport(mBuffer,mLastError));
    }

    public boolean ioctl                (int ioctl)
    {
        // No input or output buffer; a throwaway Result takes any output size.
        if ((mLastError = Laygo.Ioctl(mCid,ioctl,null,0,null,new Result(0))) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean ioctl                (int ioctl, byte[] in, int inSize)
    {
        if ((mLastError = Laygo.Ioctl(mCid,ioctl,in,inSize,null,new Result(0))) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean ioctl                (int ioctl, byte[] out, Result outSize)
    {
        // out must not be null, since its full length is offered as the output capacity; outSize
        // holds whatever the native call leaves there afterwards.
        outSize.value = out.length;

        if ((mLastError = Laygo.Ioctl(mCid,ioctl,null,0,out,outSize)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean ioctl                (int ioctl, byte[] in, int inSize, byte[] out, Result outSize)
    {
        outSize.value = out.length;

        if ((mLastError = Laygo.Ioctl(mCid,ioctl,in,inSize,out,outSize)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean listen               ()
    {
        if ((mLastError = Laygo.Listen(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean listenCancel         ()
    {
        if ((mLastError = Laygo.ListenCancel(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean loadConfiguration    (String path)
    {
        // LoadConfiguration fills the buffer from path for mProtocol, and a positive status is
        // used as the byte count for SetConfiguration on this CID. A status of 0 stops before the
        // second step with mLastError 0, and mLastError ends as the status of whichever step ran
        // last.
        if (((mLastError = Laygo.LoadConfiguration(path,mProtocol,mBuffer,mBufferSize)) <= 0) || ((mLastError = Laygo.SetConfiguration(mCid,mBuffer,mLastError)) < 0))
        {
            return(false);
        }
        return(true);
    }

    public int    maxBufferSize         ()
    {
        // Asks for this CID's limit, whereas newBufferSize asks with INVALID_CID.
        return(Laygo.MaxBufferSize(mCid));
    }

    public boolean open                 (String service)
    {
        if (mCid == Laygo.INVALID_CID)
        {
            mService  = service;
            mProtocol = Laygo.INVALID_PROTOCOL;
            mMajor    = Laygo.INVALID_MAJOR;
            mMinor    = Laygo.INVALID_MINOR;

            return(open());
        }
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    /**
     * Adopts a CID that is already open; it fails with ERROR_INVALID_COMMAND when a CID is already
     * held or the CID's state is STATE_CLOSED.
     */
    public boolean open                 (int cid)
    {
        if ((mCid != Laygo.INVALID_CID) || (Laygo.State(cid) == Laygo.STATE_CLOSED))
        {
            mLastError = Laygo.ERROR_INVALID_COMMAND;

            return(false);
        }

        mCid       = cid;
        // The adopted CID doubles as the success status, matching the CIDs returned by open().
        mLastError = mCid;

        mService  = null;
        // The protocol comes from the native side while the version stays unknown, so toString
        // shows the CID form.
        mProtocol = Laygo.Protocol(mCid);
        mMajor    = Laygo.INVALID_MAJOR;
        mMinor    = Laygo.INVALID_MINOR;

        newBufferSize();

        return(true);
    }

    public boolean open                 (int prot, int major)
    {
        // The minor version defaults to 0, not INVALID_MINOR.
        return(open(prot,major,0));
    }

    public boolean open                 (int prot, int major, int minor)
    {
        if (mCid == Laygo.INVALID_CID)
        {
            mService  = null;
            mProtocol = prot;
            mMajor    = major;
            mMinor    = minor;

            return(open());
        }
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    /**
     * Same flow as attach(), using Laygo.Open and Laygo.OpenProtocol in place of the attach calls.
     */
    public boolean open                 ()
    {
        if (mCid == Laygo.INVALID_CID)
        {
            if (mService != null)
            {
                if ((mLastError = Laygo.Open(mService)) < 0)
                {
                    return(false);
                }

                mCid     = mLastError;
                mProtocol = Laygo.Protocol(mCid);

                newBufferSize();

                return(true);
            }

            if (mProtocol != Laygo.INVALID_PROTOCOL)
            {
                if ((mLastError = Laygo.OpenProtocol(mProtocol,mMajor,mMinor)) < 0)
                {
                    return(false);
                }

                mCid     = mLastError;
                mProtocol = Laygo.Protocol(mCid);

                newBufferSize();

                return(true);
            }
        }
        mLastError = Laygo.ERROR_INVALID_COMMAND;

        return(false);
    }

    public ProtocolEvent        poll            ()
    {
        // Check if an event is available.

        mResult.value = 0;

        // mResult is zeroed first and comes back with the size of the pending data, and a
        // non-negative status is the event type; the event carries that size but no bytes.
        if ((mLastError = Laygo.Poll(mCid,mResult)) < 0)
        {
            return(null);
        }
        return(new ProtocolEvent(mLastError,mResult.value));
    }

    public boolean              pop             ()
    {
        if ((mLastError = Laygo.Pop(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public int    protocol              ()
    {
        // The returned protocol code is also stored in mLastError.
        return(mLastError = Laygo.Protocol(mCid));
    }

    /**
     * Pushes the given service onto this one; a null service or the service itself fails with
     * ERROR_INVALID_COMMAND.
     */
    public boolean push                 (ProtocolService service)
    {
        // Is the service specified plausible ?

        if ((service == null) || (service == this))
        {
            // No, return an appropriate error code.

            mLastError = Laygo.ERROR_INVALID_COMMAND;

            return(false);
        }

        // The other service's CID is the first argument and this service's CID the second.
        if ((mLastError = Laygo.Push(service.mCid,mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public DataEvent read               () throws ProtocolEventException
    {
        // Read whatever is available up to the maximum data size.

        if ((mLastError = Laygo.Read(mCid,mBuffer,mBufferSize)) < 0)
        {
            // event() overwrites mLastError and reuses mBuffer, so when no event is pending null
            // is returned with event()'s status in mLastError rather than the read's.
            ProtocolEvent event;

            // Was an event reported ?

            if ((event = event()) != null)
            {
                // Yes, throw an exception to notify the caller.

                throw(new ProtocolEventException(event));
            }
            return(null);
        }

        // A read of 0 bytes also returns null, but with mLastError 0, which is how it differs from
        // a failed read.
        if (mLastError > 0)
        {
            // For example, a status of 100 gives a DataEvent over this array with length 100, and
            // mBuffer then becomes a new array of mBufferSize bytes.
            DataEvent data = new DataEvent(mBuffer,mLastError);

            // The data event keeps the buffer just used, so allocate a fresh one.

            mBuffer = new byte[mBufferSize];

            return(data);
        }
        return(null);
    }

    public DataEvent readSpecial        () throws ProtocolEventException
    {
        // mResult is not reset before this call; the value it holds afterwards goes to the
        // DataEvent alongside the buffer and the byte count.
        if ((mLastError = Laygo.ReadSpecial(mCid,mBuffer,mBufferSize,mResult)) < 0)
        {
            ProtocolEvent event;

            // Was an event reported ?

            if ((event = event()) != null)
            {
                // Yes, throw an exception to notify the caller.

                throw(new ProtocolEventException(event));
            }
            return(null);
        }

        if (mLastError > 0)
        {
            DataEvent data = new DataEvent(mBuffer,mLastError,mResult.value);

            // The data event keeps the buffer just used, so allocate a fresh one.

            mBuffer = new byte[mBufferSize];

            return(data);
        }
        return(null);
    }

    public boolean reopen               ()
    {
        if ((mLastError = Laygo.Reopen(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean resetRequest         ()
    {
        // Sends a fresh four-byte array with length 0, so no data accompanies the request.
        if ((mLastError = Laygo.ResetRequest(mCid,new byte[4],0)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean resetRequest         (byte[] data, int length)
    {
        if ((mLastError = Laygo.ResetRequest(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean setConfiguration     (byte[] data, int length)
    {
        if ((mLastError = Laygo.SetConfiguration(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public int    state                 ()
    {
        // As with protocol(), the state code is also stored in mLastError.
        return(mLastError = Laygo.State(mCid));
    }

    public boolean write                (byte[] data, int length)
    {
        if ((mLastError = Laygo.Write(mCid,data,length)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean writeSpecial         (byte[] data, int length, int out)
    {
        // out is passed to the native call unchanged.
        if ((mLastError = Laygo.WriteSpecial(mCid,data,length,out)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean xoff                 ()
    {
        if ((mLastError = Laygo.Xoff(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    public boolean xon                  ()
    {
        if ((mLastError = Laygo.Xon(mCid)) < 0)
        {
            return(false);
        }
        return(true);
    }

    /**
     * Passes INVALID_CID rather than mCid, so the size does not depend on this service's CID; the
     * buffer only grows and never shrinks while open.
     */
    private boolean newBufferSize       ()
    {
        // Example: after initialize the buffer holds 1024 bytes; a reported maximum of 4096
        // replaces it with a 4096-byte array and returns true, and a later report of 2048 keeps
        // that array and returns false. Every caller ignores the result.
        int size;

        // Get the maximum buffer size.

        if ((size = Laygo.MaxBufferSize(Laygo.INVALID_CID)) > mBufferSize)
        {
            // Setup a new buffer.

            mBufferSize = size;
            // The new array starts empty; nothing from the old buffer is copied over.
            mBuffer     = new byte[mBufferSize];

            return(true);
        }
        return(false);
    }

    private void initialize             ()
    {
        mService  =   null;
        mProtocol =     Laygo.INVALID_PROTOCOL;
        mMajor    =     Laygo.INVALID_MAJOR;
        mMinor    =     Laygo.INVALID_MINOR;
        mCid      =     Laygo.INVALID_CID;
        mLastError =     0;
        // mResult is the in/out holder that event, poll and readSpecial share.
        mResult   =    new Result(0);

        // Every initialize, including invalidate, drops back to the minimum size even if a larger
        // buffer was in use.
        mBufferSize =  MIN_BUFFER_SIZE;
        mBuffer     =  new byte[mBufferSize];
    }

    /**
     * Floor for the buffer; newBufferSize replaces the buffer only with a larger one.
     */
    private static final int    MIN_BUFFER_SIZE = 1024;

    private String      mService;
    private int         mProtocol;
    private int         mMajor;
    private int         mMinor;
    private int         mCid;
    private int         mLastError;
    private Result      mResult;
    private int         mBufferSize;
    private byte[]      mBuffer;
}
