/*
 * Main screen with four on/off switches for Wifi, Bluetooth, Volumen and Datos, each backed by an
 * integer flag in the "JHG-CONFIG" shared preferences, plus a label saying whether
 * MobileControlService is running. Inicializa reads the stored values into fields and sets the
 * switches. onCreate calls it before attaching any listener, and onResume calls it again to pick
 * up later changes before rebuilding the four description texts. Toggling a switch commits 1 or 0
 * to its key and restarts the service. A long press stores a tab index under TAB_ACTIVA and opens
 * Config, and the menu opens Config on tab 0 or About.
 */
package com.software.jhg.mobilecontrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * All persistent state lives in "JHG-CONFIG"; the int fields only mirror it between an Inicializa
 * call and the next.
 */
public class MyActivity extends Activity {

    /**
     * Status label, looked up again on every ActualizaTexto call.
     */
    private TextView MiTextoSERVICIO;

    /**
     * Filled by Inicializa. The flag fields count as enabled only when equal to 1, and the
     * *_Segundos fields hold durations in seconds that onResume shows as whole minutes.
     */
    private int Wifi_OFF;
    private int Wifi_OFF_Segundos;
    private int Bluetooth_OFF;
    private int Bluetooth_OFF_Segundos;
    private int Volumen_ON;
    /**
     * Volume level read from VOLUMEN_ON_VOLUMEN and shown as a bare number in the Volumen text.
     */
    private int Volumen_ON_Volumen;
    private int Volumen_ON_Segundos;
    private int Datos_ON;
    private int Datos_ON_Segundos;

    /**
     * Set in onCreate and again in Inicializa; both lookups return the same views of the content
     * layout.
     */
    private Switch MiSwitchWifi;
    private Switch MiSwitchBluetooth;
    private Switch MiSwitchVolumen;
    private Switch MiSwitchDatos;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call, since every view below comes from this layout.
        setContentView(R.layout.activity_my);

        //Comenzamos el servicio por si acaso
        startService(new Intent(this, MobileControlService.class));

        adView = (AdView) this.findViewById(R.id.adView);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder()

                // Add a test device to show Test Ads
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        // The request lists the emulator as a test device, so ads shown there are test ads.
        adView.loadAd(adRequest);

        // Runs before any listener is attached, so its setChecked calls only position the switches
        // and neither write preferences nor restart the service.
        Inicializa();

        // WIFI
        MiSwitchWifi = (Switch)findViewById(R.id.switchWIFI);
        // The tab index is committed before Config starts, so it is already on disk when the new
        // screen opens. Returning true consumes the gesture, so the long press does not also
        // toggle the switch.
        MiSwitchWifi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View view) {
                Intent i = new Intent(MyActivity.this, Config.class);

                SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                editor.putInt("TAB_ACTIVA", 0);
                editor.commit();

                startActivity(i);

                return true;
            }
        });

        // Bluetooth
        MiSwitchBluetooth = (Switch)findViewById(R.id.switchBLUETOOTH);
        // Same as the Wifi long press, with tab index 1.
        MiSwitchBluetooth.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View view) {
                Intent i = new Intent(MyActivity.this, Config.class);

                SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                editor.putInt("TAB_ACTIVA", 1);
                editor.commit();

                startActivity(i);

                return true;
            }
        });

        // Volumen
        MiSwitchVolumen = (Switch)findViewById(R.id.switchVOLUMEN);
        // Same as the Wifi long press, with tab index 2.
        MiSwitchVolumen.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View view) {
                Intent i = new Intent(MyActivity.this, Config.class);

                SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                editor.putInt("TAB_ACTIVA", 2);
                editor.commit();

                startActivity(i);

                return true;
            }
        });

        // Datos
        MiSwitchDatos = (Switch)findViewById(R.id.switchDATOS);
        // Same as the Wifi long press, with tab index 3.
        MiSwitchDatos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View view) {
                Intent i = new Intent(MyActivity.this, Config.class);

                SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                editor.putInt("TAB_ACTIVA", 3);
                editor.commit();

                startActivity(i);

                return true;
            }
        });

        // Both branches differ only in the value written to WIFI_OFF (1 when checked, 0 when not).
        // Each then restarts MobileControlService and refreshes the status label.
        MiSwitchWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Se checkea a ON
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("WIFI_OFF", 1);
                    // commit writes synchronously, so the new value is stored before the service
                    // is restarted.
                    editor.commit();
                    // Stopping first makes the service be created again, rather than only
                    // receiving another start command on an instance that is already running.
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                } else {
                    // Se checkea a OFF
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("WIFI_OFF", 0);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                }
            }
        });

        // Same pattern as the Wifi switch, for BLUETOOTH_OFF.
        MiSwitchBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Se checkea a ON
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("BLUETOOTH_OFF", 1);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                } else {
                    // Se checkea a OFF
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("BLUETOOTH_OFF", 0);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                }
            }
        });

        // Same pattern as the Wifi switch, for VOLUMEN_ON.
        MiSwitchVolumen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Se checkea a ON
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("VOLUMEN_ON", 1);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                } else {
                    // Se checkea a OFF
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("VOLUMEN_ON", 0);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                }
            }
        });

        // Same pattern as the Wifi switch, for DATOS_ON.
        MiSwitchDatos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Se checkea a ON
                if (isChecked) {
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("DATOS_ON", 1);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                } else {
                    // Se checkea a OFF
                    SharedPreferences.Editor editor = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE).edit();
                    editor.putInt("DATOS_ON", 0);
                    editor.commit();
                    stopService(new Intent(getApplicationContext(), MobileControlService.class));
                    startService(new Intent(getApplicationContext(), MobileControlService.class));
                    ActualizaTexto();
                }
            }
        });

        // First status check, made once the switches and their listeners are in place.
        ActualizaTexto();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Listeners are attached by now. Any switch whose stored flag no longer matches its
        // position fires its listener, which commits the flag for the new position and restarts
        // the service.
        Inicializa();

        // Creamos el mensaje de WIFI
        String texto = "";
        texto += getResources().getString(R.string.txt_Wifi_Value1) + " ";
        texto += getResources().getString(R.string.txt_Wifi_Value2) + " ";
        // Integer division drops partial minutes: 150 seconds shows as 2.
        texto += Integer.toString(Wifi_OFF_Segundos / 60) + " ";
        texto += getResources().getString(R.string.txt_Wifi_Value3) + " ";
        texto += getResources().getString(R.string.txt_Wifi_Value4);
        TextView MiText = (TextView)findViewById(R.id.textViewWIFI);
        MiText.setText(texto);

        // Creamos el mensaje de Bluetooth
        texto = "";
        texto += getResources().getString(R.string.txt_Bluetooth_Value1) + " ";
        texto += getResources().getString(R.string.txt_Bluetooth_Value2) + " ";
        texto += Integer.toString(Bluetooth_OFF_Segundos / 60) + " ";
        texto += getResources().getString(R.string.txt_Bluetooth_Value3) + " ";
        texto += getResources().getString(R.string.txt_Bluetooth_Value4);
        MiText = (TextView)findViewById(R.id.textViewBLUETOOTH);
        MiText.setText(texto);

        // Creamos el mensaje de Volumen
        texto = "";
        texto += getResources().getString(R.string.txt_Volumen_Value1) + " ";
        texto += getResources().getString(R.string.txt_Volumen_Value2) + " ";
        texto += Integer.toString(Volumen_ON_Volumen);
        texto += getResources().getString(R.string.txt_Volumen_Value3) + " ";
        texto += getResources().getString(R.string.txt_Volumen_Value4) + " ";
        texto += Integer.toString(Volumen_ON_Segundos / 60) + " ";
        texto += getResources().getString(R.string.txt_Volumen_Value5) + " ";
        texto += getResources().getString(R.string.txt_Volumen_Value6);

        // Añadimos lo que lleva el volumen a cero
        SharedPreferences Preferencias = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
        // The value is treated as a millisecond timestamp. 0, which is also the default when the
        // key is absent, means nothing is appended.
        long Desde = Preferencias.getLong("PRIMER_VOLUMEN_A_CERO", 0);
        if (Desde != 0) {
            long ahora=System.currentTimeMillis();
            // Elapsed whole minutes: a timestamp 605000 ms old gives 605000/1000/60 = 10.
            texto += ". (Van " + (ahora-Desde)/1000/60 + "m en silencio)";
        }

        MiText = (TextView)findViewById(R.id.textViewVOLUMEN);
        MiText.setText(texto);

        // Creamos el mensaje de Datos
        texto = "";
        texto += getResources().getString(R.string.txt_Datos_Value1) + " ";
        texto += getResources().getString(R.string.txt_Datos_Value2) + " ";
        texto += Integer.toString(Datos_ON_Segundos / 60) + " ";
        texto += getResources().getString(R.string.txt_Datos_Value3) + " ";
        texto += getResources().getString(R.string.txt_Datos_Value4);
        MiText = (TextView)findViewById(R.id.textViewDATOS);
        MiText.setText(texto);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so both handled items report the event as consumed. Any other item returns
        // the superclass result.
        boolean fase=true;	// En principio proceso la acción
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if(id==R.id.accion_configuracion){
            Intent i=new Intent(this,Config.class);
            SharedPreferences preferencias = getSharedPreferences("JHG-CONFIG",MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            // The menu always opens Config on tab 0, overwriting any index left by a long press.
            editor.putInt("TAB_ACTIVA", 0);
            editor.commit();
            startActivity(i);
        }
        else if(id==R.id.accion_about){
            Intent i=new Intent(this,About.class);
            startActivity(i);
        }
        else{
            fase=super.onOptionsItemSelected(item);
        }

        return fase;
    }

    private void ActualizaTexto() {
        // Checks the running services on each call instead of a stored flag, so the label shows
        // whether the service is currently listed.
        MiTextoSERVICIO = (TextView)findViewById(R.id.textView5);
        if (isMyServiceRunning(MobileControlService.class)) {
            MiTextoSERVICIO.setText("Servicio Funcionando");
        } else {
            MiTextoSERVICIO.setText("Servicio Parado");
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests the whole list. Services are matched by fully qualified class
        // name, and the method returns true on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        // Reached only when no running service has that class name, including when the list is
        // empty.
        return false;
    }

    private void Inicializa() {
        SharedPreferences Preferencias = getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
        // Each getInt falls back to an integer resource when the key was never written, so before
        // any save the screen shows the resource defaults.
        Wifi_OFF = Preferencias.getInt("WIFI_OFF", getResources().getInteger(R.integer.default_WIFI_OFF));
        Wifi_OFF_Segundos = Preferencias.getInt("WIFI_OFF_SEGUNDOS", getResources().getInteger(R.integer.default_WIFI_OFF_SEGUNDOS));
        Bluetooth_OFF = Preferencias.getInt("BLUETOOTH_OFF", getResources().getInteger(R.integer.default_BLUETOOTH_OFF));
        Bluetooth_OFF_Segundos = Preferencias.getInt("BLUETOOTH_OFF_SEGUNDOS", getResources().getInteger(R.integer.default_BLUETOOTH_OFF_SEGUNDOS));
        Volumen_ON = Preferencias.getInt("VOLUMEN_ON", getResources().getInteger(R.integer.default_VOLUMEN_ON));
        Volumen_ON_Volumen = Preferencias.getInt("VOLUMEN_ON_VOLUMEN", getResources().getInteger(R.integer.default_VOLUMEN_ON_VOLUMEN));
        Volumen_ON_Segundos = Preferencias.getInt("VOLUMEN_ON_SEGUNDOS", getResources().getInteger(R.integer.default_VOLUMEN_ON_SEGUNDOS));
        Datos_ON = Preferencias.getInt("DATOS_ON", getResources().getInteger(R.integer.default_DATOS_ON));
        Datos_ON_Segundos = Preferencias.getInt("DATOS_ON_SEGUNDOS", getResources().getInteger(R.integer.default_DATOS_ON_SEGUNDOS));

        MiSwitchWifi = (Switch)findViewById(R.id.switchWIFI);
        // Only exactly 1 checks the switch; 0 or any other value leaves it unchecked. The same
        // rule applies to the three switches below.
        if(Wifi_OFF == 1) {
            MiSwitchWifi.setChecked(true);
        } else {
            MiSwitchWifi.setChecked(false);
        }

        MiSwitchBluetooth = (Switch)findViewById(R.id.switchBLUETOOTH);
        if(Bluetooth_OFF == 1) {
            MiSwitchBluetooth.setChecked(true);
        } else {
            MiSwitchBluetooth.setChecked(false);
        }

        MiSwitchVolumen = (Switch)findViewById(R.id.switchVOLUMEN);
        if(Volumen_ON == 1) {
            MiSwitchVolumen.setChecked(true);
        } else {
            MiSwitchVolumen.setChecked(false);
        }

        MiSwitchDatos = (Switch)findViewById(R.id.switchDATOS);
        if(Datos_ON == 1) {
            MiSwitchDatos.setChecked(true);
        } else {
            MiSwitchDatos.setChecked(false);
        }

    }
}
