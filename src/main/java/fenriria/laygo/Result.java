package fenriria.laygo;

/**
 * An int passed by reference: the caller sets value before a native call, and the native side
 * writes its result into it.
 */
public class Result
{
    public Result(int value)
    {
        this.value = value;
    }

    /**
     * Read this after the call, because the native side overwrites the initial value.
     */
    public int value;
}
