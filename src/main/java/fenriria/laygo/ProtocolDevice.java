/*
 * Wraps one native device handle held in a Pointer and forwards each operation to LaygoDevice's
 * static natives with the handle's value. New must fill the Pointer before the other calls can use
 * it. The boolean lifecycle methods store the native status in mLastError and report success when
 * it is zero or above. The single ProtocolService field is the device's read/write channel:
 * GetReadWriteService opens it on the read/write CID, Close invalidates it, and Dispose closes the
 * device before handing the Pointer to LaygoDevice.Dispose.
 */
package fenriria.laygo;

public class ProtocolDevice
{
    public ProtocolDevice()
    {
        mLastError = 0;
    }

    public int GetLastError()
    {
        return(mLastError);
    }

    public String GetLastErrorMessage()
    {
        return(LaygoDevice.ErrorMessage(mLastError));
    }

    /**
     * Unlike most calls here, this leaves mLastError alone; the protocol-level error goes into
     * pError and the native status is returned.
     */
    public int GetLastProtocolError(Result pError)
    {
        return(LaygoDevice.GetLastError(mDevice.getValue(), pError));
    }

    public String GetName()
    {
        return(LaygoDevice.DeviceName(mDevice.getValue()));
    }

    public int GetProtocolCid(int index)
   {
       return(LaygoDevice.GetProtocolCid(mDevice.getValue(), index));
   }

    public int GetReadWriteCid()
    {
        return(LaygoDevice.GetReadWriteCid(mDevice.getValue()));
    }

    public boolean IsConnected()
    {
        return(LaygoDevice.IsConnected(mDevice.getValue()));
    }

    /**
     * open(int) fails while mService already holds a CID, so after one successful call later calls
     * return null with ERROR_MULTIPLEX_DEVICE until Close invalidates the service; a negative CID
     * takes the same path.
     */
    public ProtocolService GetReadWriteService()
    {
        // Does the device have a R/W protocol ?

        if ((GetReadWriteCid() >= 0) && mService.open(GetReadWriteCid()))
        {
            // Yes, return the device's service.

            return(mService);
        }
        // Nope, no R/W service is available.

        mLastError = LaygoDevice.ERROR_MULTIPLEX_DEVICE;

        return(null);
    }

    public boolean Attach()
    {
        return((mLastError = LaygoDevice.Attach(mDevice.getValue())) >= 0);
    }

    /**
     * Returns the raw status instead of a boolean.
     */
    public int Check()
    {
        return(mLastError = LaygoDevice.Check(mDevice.getValue()));
    }

    /**
     * The service is reset before the native close and stays reset even if that close then fails.
     */
    public boolean Close()
    {
        // Invalidate the device's service.

        mService.invalidate();

        return((mLastError = LaygoDevice.Close(mDevice.getValue())) >= 0);
    }

    public boolean Connect()
    {
        return((mLastError = LaygoDevice.Connect(mDevice.getValue())) >= 0);
    }

    public boolean Connect(byte[] data, int size)
    {
        return((mLastError = LaygoDevice.ConnectWithData(mDevice.getValue(), data, size)) >= 0);
    }

    public boolean Detach()
    {
        return((mLastError = LaygoDevice.Detach(mDevice.getValue())) >= 0);
    }

    public boolean Disconnect()
    {
        return((mLastError = LaygoDevice.Disconnect(mDevice.getValue())) >= 0);
    }

    /**
     * Does nothing unless the Pointer is valid; Close's result is ignored before the Pointer goes
     * to LaygoDevice.Dispose.
     */
    public void Dispose()
    {
        if (mDevice.isValid())
        {
            Close();

            LaygoDevice.Dispose(mDevice);
        }
    }


    public boolean Fix()
    {
        return((mLastError = LaygoDevice.Fix(mDevice.getValue())) >= 0);
    }

    public boolean Listen()
    {
        return((mLastError = LaygoDevice.Listen(mDevice.getValue())) >= 0);
    }

    public boolean ListenCheck()
    {
        return((mLastError = LaygoDevice.ListenCheck(mDevice.getValue())) >= 0);
    }

    /**
     * The native New writes the handle into mDevice, which every other device call reads.
     */
    public boolean New(String deviceName)
    {
        return((mLastError = LaygoDevice.New(deviceName, mDevice)) >= 0);
    }

    public boolean Open()
    {
        return((mLastError = LaygoDevice.Open(mDevice.getValue())) >= 0);
    }

    public boolean Reopen()
    {
        return((mLastError = LaygoDevice.Reopen(mDevice.getValue())) >= 0);
    }

    public boolean Unblock()
    {
        return((mLastError = LaygoDevice.Unblock(mDevice.getValue())) >= 0);
    }

    private Pointer         mDevice                     = new Pointer();
    private int             mLastError;
    private ProtocolService mService                    = new ProtocolService();
}
