/*
 * Lets the user pick a Wi-Fi duration of 1 to 30 minutes, saving each change in seconds to the
 * "JHG-CONFIG" preferences with WIFI_OFF set to 0, and shows a banner ad. On creation the stored
 * seconds, or the resource default, are divided by 60 to set the picker.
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

public class Tab_Wifi extends Fragment
{
    private AdView adView;

    /**
     * Read once per onCreateView from preferences, falling back to resource defaults.
     */
    private int Wifi_OFF, Wifi_OFF_Segundos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v= inflater.inflate(R.layout.tab_wifi, container, false );

        //WIFI

        NumberPicker np= (NumberPicker)v.findViewById(R.id.numberPickerWIFI);
        np.setMinValue(1);
        np.setMaxValue(30);
        np.setWrapSelectorWheel(true);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                SharedPreferences.Editor editorPreferencias = getActivity().getApplicationContext().getSharedPreferences( "JHG-CONFIG", Context.MODE_PRIVATE).edit();

                // WIFI_OFF is reset to 0 on every change, next to the new duration.
                editorPreferencias.putInt("WIFI_OFF", 0);
                // Minutes are saved as seconds: 1 becomes 60, 30 becomes 1800; commit writes
                // synchronously before the listener returns.
                editorPreferencias.putInt("WIFI_OFF_SEGUNDOS", (picker.getValue() * 60));
                editorPreferencias.commit();
            }
        });

        //Configuracion

        SharedPreferences Preferencias = getActivity().getApplicationContext().getSharedPreferences( "JHG-CONFIG", Context.MODE_PRIVATE);

        Wifi_OFF = Preferencias.getInt("WIFI_OFF", getResources().getInteger(R.integer.default_WIFI_OFF));
        Wifi_OFF_Segundos = Preferencias.getInt("WIFI_OFF_SEGUNDOS",getResources().getInteger(R.integer.default_WIFI_OFF_SEGUNDOS));

        // setValue does not trigger the listener, so this restore writes nothing; 90 stored
        // seconds shows as 1 through integer division.
        np.setValue(Wifi_OFF_Segundos/60);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) v.findViewById(R.id.adView);
        // The emulator and the one listed device receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("9E741D8E34D31CA6926D1EA7D513A2C6")
                .build();
        adView.loadAd(adRequest);

        return v;
    }
}
