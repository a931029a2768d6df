package fenriria.laygo;

/**
 * Holds a native handle; LaygoDevice.New fills mValue and LaygoDevice.Dispose sets it back to 0.
 */
public class Pointer
{
    public long getValue()
    {
        return(mValue);
    }

    /**
     * False before New and after Dispose, since both leave the value at 0.
     */
    public boolean isValid()
    {
        return(mValue != 0);
    }

    private long mValue = 0;
}
