/*
 * Lets the user pick a volume level (50 to 100) and a duration in minutes (5 to 480) on two wheel
 * pickers, saves each change to the "JHG-CONFIG" shared preferences, and loads a banner ad. Each
 * picker's listener writes its own value at once and also sets VOLUMEN_ON to 0. On creation the
 * stored values, or the resource defaults when absent, are read back into the pickers, with the
 * duration kept in seconds but shown in minutes.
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

public class Tab_Volumen extends Fragment
{

    private AdView adView;

    /**
     * Copies of the stored preference values, filled once per onCreateView from preferences or
     * resource defaults.
     */
    private int Volumen_ON, Volumen_ON_Volumen, Volumen_ON_Segundos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v= inflater.inflate(R.layout.tab_volumen, container, false );

        //VOLUMEN

        final NumberPicker np1= (NumberPicker)v.findViewById(R.id.numberPickerVOLUMEN1);
        np1.setMinValue(50);
        np1.setMaxValue(100);
        // Wrapping lets scrolling past 100 come back round to 50, and past 50 round to 100.
        np1.setWrapSelectorWheel(true);
        np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Each change is written straight to preferences rather than on a save action, so
                // the stored value follows the wheel.
                SharedPreferences.Editor editorPreferencias = getActivity().getApplicationContext().getSharedPreferences( "JHG-CONFIG", Context.MODE_PRIVATE).edit();

                editorPreferencias.putInt("VOLUMEN_ON", 0);
                // The volume is stored exactly as shown, with no scaling, and VOLUMEN_ON is reset
                // to 0 on every change of either picker.
                editorPreferencias.putInt("VOLUMEN_ON_VOLUMEN", (picker.getValue()));
                editorPreferencias.commit();

            }
        });

        final NumberPicker np2= (NumberPicker)v.findViewById(R.id.numberPickerVOLUMEN2);
        np2.setMinValue(5);
        np2.setMaxValue(480);
        np2.setWrapSelectorWheel(true);
        np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                SharedPreferences.Editor editorPreferencias = getActivity().getApplicationContext().getSharedPreferences( "JHG-CONFIG", Context.MODE_PRIVATE).edit();

                editorPreferencias.putInt("VOLUMEN_ON", 0);
                // Durations are stored in seconds: picking 5 minutes saves 300, picking 480 saves
                // 28800.
                editorPreferencias.putInt("VOLUMEN_ON_SEGUNDOS", (picker.getValue() * 60));
                editorPreferencias.commit();
            }
        });

        //Configuracion

        SharedPreferences Preferencias = getActivity().getApplicationContext().getSharedPreferences( "JHG-CONFIG", Context.MODE_PRIVATE);

        Volumen_ON = Preferencias.getInt("VOLUMEN_ON", getResources().getInteger(R.integer.default_VOLUMEN_ON));
        Volumen_ON_Volumen = Preferencias.getInt("VOLUMEN_ON_VOLUMEN", getResources().getInteger(R.integer.default_VOLUMEN_ON_VOLUMEN));
        Volumen_ON_Segundos = Preferencias.getInt("VOLUMEN_ON_SEGUNDOS", getResources().getInteger(R.integer.default_VOLUMEN_ON_SEGUNDOS));

        // The listeners are already attached, but setValue does not fire OnValueChangeListener, so
        // restoring saved values writes nothing back and leaves VOLUMEN_ON as it is.
        np1.setValue(Volumen_ON_Volumen);
        // Integer division turns stored seconds back into minutes and drops any remainder: 330
        // seconds shows as 5.
        np2.setValue(Volumen_ON_Segundos/60);

        // Look up the AdView as a resource and load a request.

        adView = (AdView) v.findViewById(R.id.adView);
        // The request marks the emulator and one listed device as test devices, so they receive
        // test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("9E741D8E34D31CA6926D1EA7D513A2C6")
                .build();
        adView.loadAd(adRequest);

        return v;
    }


}
