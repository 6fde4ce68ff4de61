package widget;

import android.bluetooth.BluetoothAdapter;

/**
 * Thin wrapper over the default BluetoothAdapter.
 */
class reflectHelper {
    // Class loading fails when BluetoothAdapter is not present on the device
    static {
        try {
            Class.forName("android.bluetooth.BluetoothAdapter");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public reflectHelper(){
    	// getDefaultAdapter returns null on a device without Bluetooth. enable and disable need a
    	// non-null adapter.
    	instance = BluetoothAdapter.getDefaultAdapter();
    }
	
	/**
	 * Calling it loads the class, which runs the static check.
	 */
	public static void checkAvailable() {
        // no-op: will throw exception if bluetooth is not available.
    }
    
    public boolean enable(){
    	return instance.enable();
    }
    
    public boolean disable(){
    	return instance.disable();
    }
    
    private BluetoothAdapter instance;
    public BluetoothAdapter getInstance(){
    	return instance;
    }
}
