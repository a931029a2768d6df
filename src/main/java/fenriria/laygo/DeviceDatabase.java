/*
 * Instance wrapper over LaygoDevice's static database calls; it holds no fields, so its state
 * lives in LaygoDevice, and the name constructor initializes at once.
 */
package fenriria.laygo;

import java.io.FileNotFoundException;

/**
 * Provides methods for initializing and uninitializing the device database.
 */
public class DeviceDatabase {
	
	
	public DeviceDatabase() {
		
	}
	
	public DeviceDatabase(String name) throws FileNotFoundException {
		Initialize(name);
	}
	
	public String GetName() {
		return LaygoDevice.DatabaseName();
	}
	
	public boolean IsInitialized() {
		return LaygoDevice.IsInitialized();
	}
	
	public boolean Initialize(String name) throws FileNotFoundException {
		int rc = LaygoDevice.Initialize(name);
		// A negative rc throws; otherwise the result is true, so false is never returned.
		if (rc < 0) {
			throw new FileNotFoundException(LaygoDevice.ErrorMessage(rc));
		}
		return true;
	}
	
	public void Uninitialize() {
		LaygoDevice.Uninitialize();
	}
}
