/*
 * Robolectric tests for the main screen MyActivity. They seed the shared preferences, start the
 * activity, and check the switch states, the rule texts built from stored seconds, the service
 * status line and which service it starts. Clicking a switch stores its flag and restarts
 * MobileControlService. Long presses and the menu open Config with TAB_ACTIVA set, or open About.
 * Whether the service is running is faked through the list of running services held by the
 * ActivityManager shadow.
 */
package com.software.jhg.mobilecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);

    private static String text(MyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(MyActivity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    /** What ActivityManager answers once the system runs MobileControlService. */
    private void reportServiceRunning() {
        // After this call, the ActivityManager shadow lists one running service whose component is
        // MobileControlService.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MobileControlService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(new ArrayList<>(Collections.singletonList(running)));
    }

    @Test
    public void startShowsStoredRulesAndStartsService() {
        // The stored seconds become whole minutes: 150 / 60 = 2, 1200 / 60 = 20, 600 / 60 = 10 and
        // 300 / 60 = 5. The volume stamp of one hour and five seconds ago shows as "Van 60m".
        // BLUETOOTH_OFF = 2 is not 1, so that switch is off.
        prefs.edit().putInt("WIFI_OFF", 1).putInt("WIFI_OFF_SEGUNDOS", 150)
                .putInt("BLUETOOTH_OFF", 2).putInt("BLUETOOTH_OFF_SEGUNDOS", 1200)
                .putInt("VOLUMEN_ON", 1).putInt("VOLUMEN_ON_VOLUMEN", 70).putInt("VOLUMEN_ON_SEGUNDOS", 600)
                .putLong("PRIMER_VOLUMEN_A_CERO", System.currentTimeMillis() - 3600000 - 5000)
                .putInt("DATOS_ON", 0).putInt("DATOS_ON_SEGUNDOS", 300).commit();

        MyActivity activity = Robolectric.setupActivity(MyActivity.class);

        // Starting the activity is enough for it to ask for MobileControlService.
        assertEquals(MobileControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(checked(activity, R.id.switchWIFI));
        assertFalse(checked(activity, R.id.switchBLUETOOTH));   // only 1 means on
        assertTrue(checked(activity, R.id.switchVOLUMEN));
        assertFalse(checked(activity, R.id.switchDATOS));
        assertEquals("Apaga la Wifi tras 2 minutos sin conexión.", text(activity, R.id.textViewWIFI));
        assertEquals("Apaga el Bluetooth tras 20 minutos sin dispositivos conectados.", text(activity, R.id.textViewBLUETOOTH));
        assertEquals("Sube el volumen al 70% tras 10 minutos en silencio. (Van 60m en silencio)", text(activity, R.id.textViewVOLUMEN));
        assertEquals("Enciende los datos tras 5 minutos sin conexión.", text(activity, R.id.textViewDATOS));
        // No running service has been reported, so the status reads "Servicio Parado".
        assertEquals("Servicio Parado", text(activity, R.id.textView5));
    }

    @Test
    public void startWithNothingStoredUsesDefaultsAndSeesRunningService() {
        reportServiceRunning();

        MyActivity activity = Robolectric.setupActivity(MyActivity.class);

        assertFalse(checked(activity, R.id.switchWIFI));
        assertFalse(checked(activity, R.id.switchVOLUMEN));
        // With nothing stored, the defaults apply: 10 minutes for Wifi, and 80% after 60 minutes
        // for volume. With no stamp, the "(Van ...)" suffix and the final period are absent.
        assertEquals("Apaga la Wifi tras 10 minutos sin conexión.", text(activity, R.id.textViewWIFI));
        assertEquals("Sube el volumen al 80% tras 60 minutos en silencio", text(activity, R.id.textViewVOLUMEN));
        assertEquals("Servicio Funcionando", text(activity, R.id.textView5));
    }

    @Test
    public void switchStoresFlagAndRestartsService() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        ShadowApplication shadowApp = shadowOf(app);
        // The start caused by launching is cleared, so the next started service is the one the
        // click causes.
        shadowApp.clearStartedServices();

        // The first click turns the switch from off to on, writes 1, then stops and restarts the
        // service.
        activity.findViewById(R.id.switchDATOS).performClick();
        assertEquals(1, prefs.getInt("DATOS_ON", -1));
        assertEquals(MobileControlService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(MobileControlService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // The service is reported as running before the second click, so the status the click
        // refreshes reads "Servicio Funcionando".
        reportServiceRunning();
        activity.findViewById(R.id.switchDATOS).performClick();
        assertEquals(0, prefs.getInt("DATOS_ON", -1));
        assertEquals(MobileControlService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("Servicio Funcionando", text(activity, R.id.textView5));
    }

    @Test
    public void longPressOpensConfigOnThatRulesTab() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        int[] switches = {R.id.switchWIFI, R.id.switchBLUETOOTH, R.id.switchVOLUMEN, R.id.switchDATOS};
        // Each switch's position in the array is the tab index it must store; performLongClick
        // returning true means the press was handled.
        for (int tab = 0; tab < switches.length; tab++) {
            assertTrue(activity.findViewById(switches[tab]).performLongClick());
            assertEquals(Config.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(tab, prefs.getInt("TAB_ACTIVA", -1));
        }
    }

    @Test
    public void menuOpensConfigOnFirstTabAndAbout() {
        // The value is preset to 3 so the menu path has to overwrite it with 0.
        prefs.edit().putInt("TAB_ACTIVA", 3).commit();
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.accion_configuracion));
        assertEquals(Config.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt("TAB_ACTIVA", -1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.accion_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());

        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // About's text must appear exactly once in its view tree.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.about_texto), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
