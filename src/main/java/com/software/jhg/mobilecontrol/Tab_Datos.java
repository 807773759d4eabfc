/*
 * Fragment for the Datos settings tab: a picker of 1 to 90 minutes whose position is saved to
 * JHG-CONFIG as seconds under DATOS_ON_SEGUNDOS, plus an ad banner. The picker starts from the
 * stored seconds, or the resource default, converted to minutes.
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

public class Tab_Datos extends Fragment {
    private int Datos_ON;
    private int Datos_ON_Segundos;

    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.tab_datos, container, false);

        NumberPicker np = (NumberPicker) rootView.findViewById(R.id.numberPickerDATOS);
        // The range is in minutes, and wrapping lets the wheel go from 90 back to 1.
        np.setMinValue(1);
        np.setMaxValue(90);
        np.setWrapSelectorWheel(true);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){

                SharedPreferences preferencias = getActivity().getApplicationContext().getSharedPreferences("JHG-CONFIG",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putInt("DATOS_ON", 0);
                // Every change also stores DATOS_ON as 0, which MyActivity shows as its switch
                // unchecked. The duration is saved in seconds, so 30 minutes is stored as 1800.
                editor.putInt("DATOS_ON_SEGUNDOS", picker.getValue() * 60);
                editor.commit();

            }
        });

        SharedPreferences Preferencias = getActivity().getApplicationContext().getSharedPreferences("JHG-CONFIG",Context.MODE_PRIVATE);
        Datos_ON = Preferencias.getInt("DATOS_ON", getResources().getInteger(R.integer.default_DATOS_ON));
        Datos_ON_Segundos = Preferencias.getInt("DATOS_ON_SEGUNDOS", getResources().getInteger(R.integer.default_DATOS_ON_SEGUNDOS));
        // Converts seconds to minutes by integer division, so 1800 gives 30. setValue does not
        // call the change listener, so opening the tab writes nothing.
        np.setValue(Datos_ON_Segundos/60);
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
