/*
 * Robolectric tests for the settings screen. They seed the shared "JHG-CONFIG" preferences, open
 * Config, and check which fragment and title each tab shows and how each tab's number picker
 * writes its value back. The helper pick calls a picker's change listener directly, because
 * NumberPicker.setValue does not fire it. It then checks the stored value and that the rule's
 * on/off flag was reset to 0. Two tests also cross over to MyActivity: one arrives through its
 * long press, and one returns to its main screen to see the edited value.
 */
package com.software.jhg.mobilecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * These are the same file name and mode that the app code uses, so what the tests write here
     * is what Config and MyActivity read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);

    private static Fragment shownTab(Config config) {
        // Returns the fragment that the tab host has currently placed in the realtabcontent
        // container, or null if it has placed none.
        return config.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Opens Config on a tab, checks a picker's range, turns it as a user would, and checks that the
     * value is stored and the rule's flag set to 0.
     */
    private void pick(int tab, int pickerId, int min, int max, int value, String flag, String key, int stored) {
        // The flag is preset to 1 so that the final assert proves the tab wrote 0, rather than the
        // key simply being absent. commit writes synchronously, so the activity built next sees
        // the tab index.
        prefs.edit().putInt("TAB_ACTIVA", tab).putInt(flag, 1).commit();
        Config config = Robolectric.setupActivity(Config.class);
        NumberPicker picker = (NumberPicker) config.findViewById(pickerId);
        assertEquals(min, picker.getMinValue());
        assertEquals(max, picker.getMaxValue());
        int old = picker.getValue();
        picker.setValue(value);
        // The previous value is passed as oldVal, the same pair of values a user's turn of the
        // picker would report.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(stored, prefs.getInt(key, -1));
        assertEquals(0, prefs.getInt(flag, -1));
    }

    @Test
    public void longPressOpensConfigOnTheRulesTabWithItsMinutes() {
        // 1200 seconds are stored, so the Bluetooth picker is expected to show 1200 / 60 = 20
        // minutes.
        prefs.edit().putInt("BLUETOOTH_OFF_SEGUNDOS", 1200).commit();
        MyActivity main = Robolectric.setupActivity(MyActivity.class);
        main.findViewById(R.id.switchBLUETOOTH).performLongClick();
        // The long press has already written TAB_ACTIVA = 1, so this intent opens Config on the
        // Bluetooth tab.
        Intent intent = shadowOf(main).getNextStartedActivity();

        Config config = Robolectric.buildActivity(Config.class, intent).setup().get();

        assertTrue(shownTab(config) instanceof Tab_Bluetooth);
        assertEquals(20, ((NumberPicker) config.findViewById(R.id.numberPickerBLUETOOTH)).getValue());
    }

    @Test
    public void everyTabCanBeReached() {
        Config config = Robolectric.setupActivity(Config.class);
        // Robolectric's TabHost keeps the tabs as specs, without indicator views to click.
        FragmentTabHost tabHost = (FragmentTabHost) config.findViewById(android.R.id.tabhost);
        assertTrue(shownTab(config) instanceof Tab_Wifi);
        Class<?>[] tabs = {Tab_Wifi.class, Tab_Bluetooth.class, Tab_Volumen.class, Tab_Datos.class};
        String[] titles = {"Wifi", "Bluetooth", "Volumen", "Datos"};
        // The loop runs from tab 3 down to 0 so that every step is a real switch; starting at 0
        // would only repeat the tab already checked.
        for (int i = tabs.length - 1; i >= 0; i--) {
            tabHost.setCurrentTab(i);
            // Idling the main looper lets the pending fragment transaction run before the shown
            // fragment is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], shownTab(config).getClass());
            assertEquals(titles[i], shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel());
        }
    }

    @Test
    public void wifiTabStoresSecondsAndTheMainScreenShowsThem() {
        prefs.edit().putInt("WIFI_OFF", 1).commit();
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();

        // 25 minutes are stored as 25 * 60 = 1500 seconds, and WIFI_OFF drops from 1 to 0.
        pick(0, R.id.numberPickerWIFI, 1, 30, 25, "WIFI_OFF", "WIFI_OFF_SEGUNDOS", 1500);

        // Pausing and resuming makes MyActivity read the preferences again, so its switch and text
        // reflect the change made on the tab.
        main.pause().resume();
        assertFalse(((Switch) main.get().findViewById(R.id.switchWIFI)).isChecked());
        assertEquals("Apaga la Wifi tras 25 minutos sin conexión.",
                ((TextView) main.get().findViewById(R.id.textViewWIFI)).getText().toString());
    }

    @Test
    public void bluetoothTabStoresSeconds() {
        pick(1, R.id.numberPickerBLUETOOTH, 1, 90, 90, "BLUETOOTH_OFF", "BLUETOOTH_OFF_SEGUNDOS", 5400);
    }

    @Test
    public void volumenTabStoresVolumeAsIsAndMinutesAsSeconds() {
        pick(2, R.id.numberPickerVOLUMEN1, 50, 100, 65, "VOLUMEN_ON", "VOLUMEN_ON_VOLUMEN", 65);
        // The minutes picker stores 480 * 60 = 28800 seconds, while the volume picker above stores
        // the percentage as it is.
        pick(2, R.id.numberPickerVOLUMEN2, 5, 480, 480, "VOLUMEN_ON", "VOLUMEN_ON_SEGUNDOS", 28800);
        // Turning the minutes picker leaves the volume stored by the first call untouched.
        assertEquals(65, prefs.getInt("VOLUMEN_ON_VOLUMEN", -1));
    }

    @Test
    public void datosTabStoresSeconds() {
        // The lowest value, 1 minute, is stored as 60 seconds.
        pick(3, R.id.numberPickerDATOS, 1, 90, 1, "DATOS_ON", "DATOS_ON_SEGUNDOS", 60);
    }
}
