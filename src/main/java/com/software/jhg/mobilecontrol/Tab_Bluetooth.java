/*
 * Fragment for the Bluetooth settings tab: a picker of 1 to 90 minutes whose position is saved to
 * JHG-CONFIG as seconds under BLUETOOTH_OFF_SEGUNDOS, plus an ad banner. The picker starts from
 * the stored seconds, or the resource default, converted to minutes.
 */
package com.software.jhg.mobilecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Tab_Bluetooth extends Fragment {
    private int Bluetooth_OFF;
    private int Bluetooth_OFF_Segundos;

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.tab_bluetooth, container, false);

        NumberPicker np = (NumberPicker) rootView.findViewById(R.id.numberPickerBLUETOOTH);
        // The range is in minutes, and wrapping lets the wheel go from 90 back to 1.
        np.setMinValue(1);
        np.setMaxValue(90);
        np.setWrapSelectorWheel(true);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal){

                    SharedPreferences preferencias = getActivity().getApplicationContext().getSharedPreferences("JHG-CONFIG",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferencias.edit();
                    editor.putInt("BLUETOOTH_OFF", 0);
                    // Every change also stores BLUETOOTH_OFF as 0, which MyActivity shows as its
                    // switch unchecked. The duration is saved in seconds, so 15 minutes is stored
                    // as 900.
                    editor.putInt("BLUETOOTH_OFF_SEGUNDOS", picker.getValue() * 60);
                    editor.commit();
                }
        });

        SharedPreferences Preferencias = getActivity().getApplicationContext().getSharedPreferences("JHG-CONFIG",Context.MODE_PRIVATE);
        Bluetooth_OFF = Preferencias.getInt("BLUETOOTH_OFF", getResources().getInteger(R.integer.default_BLUETOOTH_OFF));
        Bluetooth_OFF_Segundos = Preferencias.getInt("BLUETOOTH_OFF_SEGUNDOS", getResources().getInteger(R.integer.default_BLUETOOTH_OFF_SEGUNDOS));
        // Converts seconds to minutes by integer division, so 900 gives 15. setValue does not call
        // the change listener, so opening the tab writes nothing.
        np.setValue(Bluetooth_OFF_Segundos/60);
        adView = (AdView) rootView.findViewById(R.id.adView);
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder()

                // Add a test device to show Test Ads
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);

        return rootView;

    }
}
