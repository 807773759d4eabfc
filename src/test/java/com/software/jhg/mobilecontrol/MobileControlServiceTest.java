/*
 * Robolectric tests for the four rules of MobileControlService. Each test seeds a rule's on flag
 * and its idle-since timestamp in the shared preferences, builds the service, and runs one tick of
 * that rule's TimerTask inner class on the test thread. It then checks the radio or volume state,
 * the notification for the rule (id 1 Wifi, 2 Bluetooth, 3 volume, 4 data), and whether the
 * timestamp was cleared to 0, kept or set. Tests that need no Timer only create the service and
 * leave the flags at 0. Bluetooth links are simulated with ACL broadcasts sent through the app.
 */
package com.software.jhg.mobilecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MobileControlServiceTest {

    /**
     * Set 24 hours before the class loads, which is longer than any delay the settings pickers
     * offer (at most 480 minutes).
     */
    private static final long LONG_AGO = System.currentTimeMillis() - 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private ServiceController<MobileControlService> controller;

    private MobileControlService start(String flag, String stampKey, long stamp) {
        // Flag 1 switches the rule on; the stamp is when the idle period began, with 0 meaning
        // none has begun.
        prefs.edit().putInt(flag, 1).putLong(stampKey, stamp).commit();
        // create and then startCommand mirror the system starting the service.
        controller = Robolectric.buildService(MobileControlService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** One tick of a rule, as its Timer would give it. */
    private static void tick(TimerTask task) {
        // run is called directly on the test thread, and idling then drains any work the task
        // posted to the main looper.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiState(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        // getConnectionInfo now returns a WifiInfo in the chosen supplicant state.
        shadowOf(wifi).setConnectionInfo(info);
    }

    private boolean notified(int id) {
        // A non-null result means a notification with that id was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    // Each test creates one service: its Timer's own first tick may land in any idle, and gives
    // the same result as the tick that the test runs.

    @Test
    public void wifiUnassociatedTooLongIsSwitchedOff() {
        wifi.setWifiEnabled(true);
        wifiState(SupplicantState.DISCONNECTED);
        MobileControlService service = start("WIFI_OFF", "PRIMER_WIFI_SIN_USO", LONG_AGO);
        // The inner task class needs the outer service instance, hence service.new.
        tick(service.new WifiOffTask());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(notified(1));
        // 0 means the stamp was cleared once Wifi was switched off; -1 would mean the key is
        // missing.
        assertEquals(0, prefs.getLong("PRIMER_WIFI_SIN_USO", -1));
    }

    @Test
    public void wifiAssociatedClearsTheStamp() {
        wifi.setWifiEnabled(true);
        // COMPLETED counts as associated, so the stamp is cleared even though it is old, Wifi
        // stays on and no notification is posted.
        wifiState(SupplicantState.COMPLETED);
        MobileControlService service = start("WIFI_OFF", "PRIMER_WIFI_SIN_USO", LONG_AGO);
        tick(service.new WifiOffTask());
        assertEquals(0, prefs.getLong("PRIMER_WIFI_SIN_USO", -1));
        assertTrue(wifi.isWifiEnabled());
        assertFalse(notified(1));
    }

    @Test
    public void wifiScanningCountsOnlyAfterThreeScans() {
        wifi.setWifiEnabled(true);
        wifiState(SupplicantState.SCANNING);
        controller = Robolectric.buildService(MobileControlService.class).create();   // no Timer: flag 0
        MobileControlService service = controller.get();
        // Three SCANNING ticks in a row leave the stamp at 0, and the fourth tick sets it.
        for (int scan = 1; scan <= 3; scan++) {
            tick(service.new WifiOffTask());
            assertEquals(0, prefs.getLong("PRIMER_WIFI_SIN_USO", -1));
        }
        tick(service.new WifiOffTask());
        // The default of 0 makes a missing key fail this check as well.
        assertNotEquals(0, prefs.getLong("PRIMER_WIFI_SIN_USO", 0));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void bluetoothWithoutLinkTooLongIsSwitchedOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MobileControlService service = start("BLUETOOTH_OFF", "PRIMER_BLUETOOTH_SIN_USO", LONG_AGO);
        tick(service.new BluetoothOffTask());
        assertFalse(adapter.isEnabled());
        assertTrue(notified(2));
        assertEquals(0, prefs.getLong("PRIMER_BLUETOOTH_SIN_USO", -1));
    }

    @Test
    public void bluetoothLinkClearsTheStamp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MobileControlService service = start("BLUETOOTH_OFF", "PRIMER_BLUETOOTH_SIN_USO", 0);
        // A link appears before the tick, so the adapter counts as in use: the stamp stays 0 and
        // Bluetooth stays on.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        tick(service.new BluetoothOffTask());
        assertEquals(0, prefs.getLong("PRIMER_BLUETOOTH_SIN_USO", -1));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void bluetoothStaysOnWhileAnyDeviceIsLinked() {
        // One device is linked before the service exists (MyBTReceiver records it); a second one
        // comes and goes while it runs.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // One link is recorded before the service exists; the second connect and the disconnect
        // below leave one link open while the service runs.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putLong("PRIMER_BLUETOOTH_SIN_USO", LONG_AGO).commit();
        controller = Robolectric.buildService(MobileControlService.class).create();   // no Timer: flag 0
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        tick(controller.get().new BluetoothOffTask());
        // Although the stamp is a day old, one link remains, so the adapter must stay on.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void switchedOffByHandStartsAFreshIdlePeriod() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        wifiState(SupplicantState.DISCONNECTED);
        prefs.edit().putLong("PRIMER_WIFI_SIN_USO", LONG_AGO).putLong("PRIMER_BLUETOOTH_SIN_USO", LONG_AGO).commit();
        controller = Robolectric.buildService(MobileControlService.class).create();   // no Timer: flags 0
        MobileControlService service = controller.get();
        // The first pass sees both radios off and the second turns them back on. Both stamps start
        // a day old, so both radios staying on after the second pass shows the off pass dropped
        // the old stamps instead of carrying them into the new on period.
        for (boolean on : new boolean[] {false, true}) {
            wifi.setWifiEnabled(on);
            shadowOf(adapter).setEnabled(on);
            tick(service.new WifiOffTask());
            tick(service.new BluetoothOffTask());
        }
        assertTrue(wifi.isWifiEnabled());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void destroyUnregistersTheLinkReceiver() {
        Intent connected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The count is taken first so receivers registered elsewhere do not matter; create
        // followed by destroy must leave it unchanged.
        int before = shadowOf(app).getReceiversForIntent(connected).size();
        Robolectric.buildService(MobileControlService.class).create().destroy();
        assertEquals(before, shadowOf(app).getReceiversForIntent(connected).size());
    }

    @Test
    public void silenceTooLongRaisesRingAndNotificationVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Both streams max out at 7, so 50% gives 7 * 50 / 100 = 3.5, which is truncated to 3.
        shadowOf(audio).setStreamMaxVolume(7);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        prefs.edit().putInt("VOLUMEN_ON_VOLUMEN", 50).commit();
        MobileControlService service = start("VOLUMEN_ON", "PRIMER_VOLUMEN_A_CERO", LONG_AGO);

        tick(service.new VolumenOnTask());

        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));   // 7 * 50 % truncated
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(notified(3));
        assertEquals(0, prefs.getLong("PRIMER_VOLUMEN_A_CERO", -1));
    }

    @Test
    public void datosStampsTheFirstTickAndClearsOnNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi.setWifiEnabled(false);
        // Wifi is off and there is no active network, so there is no data; the first tick finds
        // the stamp at 0 and sets it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MobileControlService service = start("DATOS_ON", "PRIMER_SIN_DATOS", 0);
        tick(service.new DatosOnTask());
        assertNotEquals(0, prefs.getLong("PRIMER_SIN_DATOS", 0));

        // A connected mobile network counts as data, so the next tick clears the stamp.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tick(service.new DatosOnTask());
        assertEquals(0, prefs.getLong("PRIMER_SIN_DATOS", -1));
    }

    @Test
    public void datosTooLongWithoutSetMobileDataEnabledKeepsTheStamp() {
        // Android 35 has no setMobileDataEnabled: the code's catch keeps the stamp for the next tick.
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MobileControlService service = start("DATOS_ON", "PRIMER_SIN_DATOS", LONG_AGO);
        tick(service.new DatosOnTask());
        // The stamp keeps its old value, and notification 4 is not posted.
        assertEquals(LONG_AGO, prefs.getLong("PRIMER_SIN_DATOS", -1));
        assertFalse(notified(4));
    }

    @Test
    public void onlyRulesSwitchedOnAreScheduled() throws InterruptedException {
        wifi.setWifiEnabled(true);
        wifiState(SupplicantState.DISCONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start("WIFI_OFF", "PRIMER_WIFI_SIN_USO", 0);
        // Here the real Timer runs: the loop waits up to 50 × 100 ms = 5 s for the Wifi rule's own
        // tick to set its stamp, idling the looper each time. The Bluetooth rule is off, so its
        // stamp must stay 0 even though the adapter is on with no links.
        for (int i = 0; i < 50 && prefs.getLong("PRIMER_WIFI_SIN_USO", 0) == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(0, prefs.getLong("PRIMER_WIFI_SIN_USO", 0));
        assertEquals(0, prefs.getLong("PRIMER_BLUETOOTH_SIN_USO", 0));
    }
}
