package com.software.jhg.mobilecontrol;

import android.app.Activity;
import android.os.Bundle;

/**
 * Pantalla "Acerca de": el nombre de la aplicación y lo que hace.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
