/*
 * Checks that ACL broadcasts sent through the app keep BLUETOOTH_ENCENDIDO in the shared
 * preferences at 1 while at least one link is open, and set it to 0 only once every link has
 * closed. The code counts open links rather than recording only the last event.
 */
package com.software.jhg.mobilecontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBTReceiverTest {

    @Test
    public void systemAclBroadcastsRecordTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(1, prefs.getInt("BLUETOOTH_ENCENDIDO", -1));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));       // a second device
        // Two connects and one disconnect leave one link open, so the value stays 1.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("BLUETOOTH_ENCENDIDO", -1));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The last link closes, so the value drops to 0.
        assertEquals(0, prefs.getInt("BLUETOOTH_ENCENDIDO", -1));
    }
}
