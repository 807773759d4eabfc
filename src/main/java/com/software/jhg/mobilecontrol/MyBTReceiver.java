package com.software.jhg.mobilecontrol;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Este receiver lo que hace es controlar
 * si el bluetooth está conectado a algún
 * dispositivo.
 */
public class MyBTReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only records the link state in BLUETOOTH_ENCENDIDO, as the number of linked devices: one
        // more on connect, one less on disconnect (0 with none). Any other action leaves the stored
        // value unchanged.
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            SharedPreferences Preferencias = context.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = Preferencias.edit();
            editor.putInt("BLUETOOTH_ENCENDIDO", Preferencias.getInt("BLUETOOTH_ENCENDIDO", 0) + 1);
            editor.commit();
        }
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            SharedPreferences Preferencias = context.getSharedPreferences("JHG-CONFIG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = Preferencias.edit();
            editor.putInt("BLUETOOTH_ENCENDIDO", Math.max(0, Preferencias.getInt("BLUETOOTH_ENCENDIDO", 0) - 1));
            editor.commit();
        }
    }
}
