/*
 * Runs two devices from the sample database against each other on a stack started from the stub
 * files. The listener waits, and the caller connects with call data read from a file. One frame
 * then goes from caller to listener, and the example prints the events, statistics and status of
 * both channels before it disconnects and releases everything in reverse order of setup.
 */
import fenriria.laygo.DataEvent;
import fenriria.laygo.DeviceDatabase;
import fenriria.laygo.LaygoLib;
import fenriria.laygo.ProtocolDevice;
import fenriria.laygo.ProtocolEvent;
import fenriria.laygo.ProtocolService;
import fenriria.laygo.ProtocolStack;
import fenriria.laygo.X25;

/**
 * Example of the library fenriria.laygo: the two devices of the sample device database, on lines 0
 * and 1 of one cable, connect with call data, send a frame and show their statistics and status.
 * From the project's folder, after mvn compile:
 * java -Djava.library.path=target/native -cp target/classes examples/DeviceExample.java
 */
public class DeviceExample
{
    public static void main(String[] args) throws Exception
    {
        LaygoLib.load();
        ProtocolStack.start("stubs/laygo.cfg", "stubs/services.ini");

        DeviceDatabase database = new DeviceDatabase("stubs/devices.ini");
        ProtocolDevice caller = new ProtocolDevice(), listener = new ProtocolDevice();

        // The || chain stops at the first call that fails, so each device is named before it is
        // opened and the listener listens before the caller connects; the message shows both
        // devices' last errors because either one may have failed.
        if (!caller.New("Device0") || !listener.New("Device1") || !caller.Open() || !listener.Open() || !listener.Listen())
        {
            throw new IllegalStateException("Device failure: " + caller.GetLastErrorMessage() + ", " + listener.GetLastErrorMessage());
        }

        byte[] call = new X25().LoadCallData("stubs/calldata.txt");

        System.out.println(caller.GetName() + " calls " + listener.GetName() + " of " + database.GetName() + " with '" + new String(call) + "'.");
        caller.Connect(call, call.length);

        // Polls every 10 ms until the listener reports the incoming call and the caller reports
        // itself connected.
        while (!listener.ListenCheck() || !caller.IsConnected())
            Thread.sleep(10);

        ProtocolService out = caller.GetReadWriteService(), in = listener.GetReadWriteService();

        // The listener's first event is the connection, and its data is the call data the caller
        // sent.
        ProtocolEvent connected = in.event();

        System.out.println(listener.GetName() + ": " + connected + ", call data '" + new String(connected.getData()) + "'.");
        System.out.println(caller.GetName() + ": " + out.event() + ".");

        // 14 is the byte count of the ASCII greeting, so the whole text goes out as one frame.
        out.write("Hello, Device1".getBytes(), 14);

        DataEvent frame;

        while ((frame = in.read()) == null)
            Thread.sleep(10);

        System.out.println(listener.GetName() + " reads '" + new String(frame.getData(), 0, frame.getDataSize()) + "'.");
        System.out.println("Statistics of " + out + ":\n" + out.getStatistics());
        System.out.println("Status of " + in + ":\n" + in.getStatus());

        caller.Disconnect();

        // Waits until Check on the caller yields 0 before it prints the final event of each side.
        while (caller.Check() != 0)
            Thread.sleep(10);

        System.out.println(caller.GetName() + ": " + out.event() + "; " + listener.GetName() + ": " + in.event() + ".");

        caller.Dispose();
        listener.Dispose();
        database.Uninitialize();
        ProtocolStack.stop();
        LaygoLib.unload();
    }
}
