/*
 * Builds a four-tab settings screen in which each tab hosts one fragment class. It opens on the
 * tab index stored under TAB_ACTIVA in the shared "JHG-CONFIG" preferences, or on the first tab if
 * none is stored, so a caller picks the tab by writing that key before starting this activity.
 */
package com.software.jhg.mobilecontrol;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

/**
 * Pantalla de configuración: una pestaña por regla (0 Wifi, 1 Bluetooth, 2 Volumen, 3 Datos).
 * Se abre en la pestaña que MyActivity guardó en TAB_ACTIVA.
 */
public class Config extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab, because it ties the host to the support fragment
        // manager and to the realtabcontent container that the fragments go into.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // The order of these addTab calls fixes the indices 0 to 3 that TAB_ACTIVA refers to, so
        // reordering them changes which tab a stored index opens.
        tabHost.addTab(tabHost.newTabSpec("Wifi").setIndicator(getString(R.string.wifi)), Tab_Wifi.class, null);
        tabHost.addTab(tabHost.newTabSpec("Bluetooth").setIndicator(getString(R.string.bluetooth)), Tab_Bluetooth.class, null);
        tabHost.addTab(tabHost.newTabSpec("Volumen").setIndicator(getString(R.string.volumen)), Tab_Volumen.class, null);
        tabHost.addTab(tabHost.newTabSpec("Datos").setIndicator(getString(R.string.datos)), Tab_Datos.class, null);

        // TabHost ignores an index outside 0 to 3, which leaves the first tab showing.
        tabHost.setCurrentTab(getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).getInt("TAB_ACTIVA", 0));
    }
}
