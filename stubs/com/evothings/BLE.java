/*
 * Stand-in for the Bluetooth plug-in that talks to the tag, a device that is not here. It holds
 * only the member that the plug-in calls, and logs what it would write.
 */
package com.evothings;

import android.util.Log;

import java.util.Arrays;

public class BLE {
    private static final String TAG = "BLE-stand-in";

    public void writeCharacteristic(int deviceHandle, int characteristicHandle, byte[] data) {
        Log.i(TAG, "writeCharacteristic device " + deviceHandle + " characteristic " + characteristicHandle
                + " data " + Arrays.toString(data));
    }
}
