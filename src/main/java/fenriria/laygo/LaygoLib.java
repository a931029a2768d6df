/*
 * Tracks which LayGO API library type is current and loads or unloads it through Laygo. A type
 * code from DLL_STD to DLL_EXP, or one resolved from a tag by tagToType, goes to
 * Laygo.LoadLaygoDll. A negative status becomes an UnsatisfiedLinkError, and only a successful
 * load records the type in cLib. The no-argument load and getDescription both act on cLib, which
 * starts as DLL_STD.
 */
package fenriria.laygo;

public final class LaygoLib
{
    /**
     *  <b><i>DLL_xxx</i></b><p>
     *
     *  LayGO API library types.
    **/

    public static final int DLL_STD                          = 0x00;    // Standard    LayGO  API Library
    public static final int DLL_RPC                          = 0x01;    // RPC         LayGO  API Library
    public static final int DLL_HWI                          = 0x02;    // HWI         LayGO  API Library
    public static final int DLL_EXP                          = 0x03;    // Experimental  LayGO  API Library


    /*-----(private)-----------------------------------------------------------------------------*/

    private static int     cLib                              = DLL_STD;

    /**
     * Never returns normally; the error text is built from Laygo's file name, description and
     * message lookups for the type and status.
     */
    private static void    ThrowException                    (int type, int error)     throws UnsatisfiedLinkError
    {
        String dll       = Laygo.DllName(type);
        String name      = Laygo.DllDescription(type);
        String message   = Laygo.DllErrorMessage(error);

        throw new UnsatisfiedLinkError("Could not load " + name + " LayGO API Library '" + dll + "': " + message + ".");
    }

    /*-----(public static)-----------------------------------------------------------------------*/

    public static boolean  tagToType                         (String tag)
    {
        // Laygo.DllTagToType fills this holder, and cLib changes only when it reports the tag as
        // known, so an unknown tag leaves the current type in place.
        Result result = new Result(0);

        // Is the type known ?

        if (Laygo.DllTagToType(tag,result))
        {
            cLib = result.value;
            return(true);
        }
        return(false);
    }

    public static String   getDescription                    ()
    {
        return(Laygo.DllDescription(cLib));
    }

    public static int      getLib                            ()
    {
        return(cLib);
    }

    /**
     * Loads whatever type cLib holds, which is DLL_STD unless tagToType or an earlier load changed
     * it.
     */
    public static void     load                              ()
    {
        load(cLib);
    }

    public static void     load                              (int type)
    {
        // Only a negative status is a failure; zero and positive values count as success.
        int status = Laygo.LoadLaygoDll(type);

        // Did loading the appropriate LayGO API Library succeed ?

        if (status < 0)
        {
            // Nope, report the error to the interested party.

            ThrowException(type,status);
        }
        // Remember the current library.

        cLib = type;
    }

    /**
     * Same call as loadStandard.
     */
    public static void     loadLocal                         ()
    {
        load(DLL_STD);
    }

    public static void     loadStandard                      ()
    {
        load(DLL_STD);
    }

    public static void     loadRpc                           ()
    {
        load(DLL_RPC);
    }

    public static void     loadHwi                           ()
    {
        load(DLL_HWI);
    }

    public static void     loadExperimental                  ()
    {
        load(DLL_EXP);
    }

    /**
     * cLib is left unchanged, so a later no-argument load picks the same type again.
     */
    public static void     unload                            ()
    {
        Laygo.UnloadLaygoDll();
    }
}
