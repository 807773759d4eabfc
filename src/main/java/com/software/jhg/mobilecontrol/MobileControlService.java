/*
 * Runs as a started Android service that watches WiFi, Bluetooth, ring volume and mobile data, and
 * acts on them once a condition has lasted past a configured number of seconds. onCreate reads
 * on/off switches, thresholds and saved timestamps from the "JHG-CONFIG" preferences, then starts
 * one Timer for each switch set to 1, firing every 10 seconds. Each TimerTask only posts a
 * Runnable to a Handler on the main thread, so the checks, the shared Primer* stamps and the ACL
 * counter kept by mReceiver2 are all touched on that one thread. Each check sets a stamp when its
 * condition first appears and clears it when the condition ends. When the condition outlasts the
 * threshold, the check acts, clears the stamp and posts a notification. The stamps are saved on
 * every change, so a recreated service keeps counting from the first time the condition was seen.
 */
package com.software.jhg.mobilecontrol;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Running will allow mobile to execute our Runnable.
 * if Wifi ON and not connected for x seconds ==> Turn Wifi OFF
 * if Volumen is 0 for x seconds ==> Put it to x
 *
 */
public class MobileControlService extends Service {

    /**
     * Feature switches and thresholds, read once in onCreate. Only a switch value of exactly 1
     * starts its timer. Each *_Segundos value is multiplied by 1000.0 and compared with elapsed
     * milliseconds, so it is a count of seconds.
     */
    private int Wifi_OFF;
    private int Wifi_OFF_Segundos;
    /**
     * Counts WifiOffTask ticks that found the supplicant SCANNING. It lives in memory only,
     * starting at 0 in each onCreate, and once it exceeds 3 a SCANNING state counts as idle.
     */
    private int VecesScanning;
    private int Bluetooth_OFF;
    private int Bluetooth_OFF_Segundos;
    private int Volumen_ON;
    /**
     * Target level as a percentage of the ring stream's maximum, applied by VolumenOnTask; 50
     * means half of getStreamMaxVolume.
     */
    private int Volumen_ON_Volumen;
    private int Volumen_ON_Segundos;
    private int Datos_ON;
    private int Datos_ON_Segundos;

    /**
     * The Handlers are built with the service instance, which the platform creates on the main
     * thread, so every posted check runs on the main looper alongside mReceiver2.onReceive and
     * needs no locking for the fields it shares.
     */
    private Handler mHandler_Wifi_OFF = new Handler();       /* Handler object to start executing runnable object */
    private Handler mHandler_Bluetooth_OFF = new Handler();  /* Handler object to start executing runnable object */
    private Handler mHandler_Volumen_ON = new Handler();     /* Handler object to start executing runnable object */
    private Handler mHandler_Datos_ON = new Handler();       /* Handler object to start executing runnable object */

    /**
     * Each Timer runs its TimerTask on its own background thread; the task's only work there is
     * posting to the matching Handler. They stay null until onCreate creates the ones whose switch
     * is 1.
     */
    private Timer mTimer_Wifi_OFF = null;    /* Timer to execute WifiOffTask() periodically */
    private Timer mTimer_Bluetooth_OFF = null;  /* Timer to execute BluetoothOffTask() periodically */
    private Timer mTimer_Volumen_ON = null;     /* Timer to execute VolumenOnTask() periodically */
    private Timer mTimer_Datos_ON = null;       /* Timer to execute DatosOnTask() periodically */

    /**
     * Epoch milliseconds at which each condition was first seen, with 0 meaning no period is
     * running. Example with a 60 s threshold: stamped at tick 0, the tick at 60 s sees exactly
     * 60000 ms, which is not greater than 60000.0, so the action happens on the 70 s tick.
     */
    private long PrimerWifiSinUso      = 0;
    private long PrimerBluetoothSinUso = 0;
    private long PrimerVolumenACero    = 0;
    private long PrimerSinDatos        = 0;

    /** Number of devices with an ACL link. */
    private int BluetoothConectado = 0;


    /**
     * Returning null means clients cannot bind; the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    @Override
    public void onCreate() {

        /* Obtengo los valores almacenados */
        SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
        // A missing switch key defaults to 0, which leaves that feature off; missing thresholds
        // fall back to integer resources.
        this.Wifi_OFF             = Preferencias.getInt ("WIFI_OFF", 0);
        this.Wifi_OFF_Segundos    = Preferencias.getInt ("WIFI_OFF_SEGUNDOS", getResources().getInteger(R.integer.default_WIFI_OFF_SEGUNDOS));
        // VecesScanning is not stored, so a recreated service starts its scan count again from 0.
        this.VecesScanning = 0;
        this.Bluetooth_OFF        = Preferencias.getInt ("BLUETOOTH_OFF", 0);
        this.Bluetooth_OFF_Segundos = Preferencias.getInt ("BLUETOOTH_OFF_SEGUNDOS", getResources().getInteger(R.integer.default_BLUETOOTH_OFF_SEGUNDOS));
        this.Volumen_ON           = Preferencias.getInt ("VOLUMEN_ON", 0);
        this.Volumen_ON_Volumen   = Preferencias.getInt ("VOLUMEN_ON_VOLUMEN", getResources().getInteger(R.integer.default_VOLUMEN_ON_VOLUMEN));
        this.Volumen_ON_Segundos  = Preferencias.getInt ("VOLUMEN_ON_SEGUNDOS", getResources().getInteger(R.integer.default_VOLUMEN_ON_SEGUNDOS));
        this.Datos_ON             = Preferencias.getInt("DATOS_ON", 0);
        this.Datos_ON_Segundos    = Preferencias.getInt("DATOS_ON_SEGUNDOS", getResources().getInteger(R.integer.default_DATOS_ON_SEGUNDOS));

        // Stamps are reloaded so an idle period that began before the service was killed and
        // recreated keeps its original start time.
        this.PrimerWifiSinUso      = Preferencias.getLong("PRIMER_WIFI_SIN_USO", 0);
        this.PrimerBluetoothSinUso = Preferencias.getLong("PRIMER_BLUETOOTH_SIN_USO", 0);
        this.PrimerVolumenACero    = Preferencias.getLong("PRIMER_VOLUMEN_A_CERO", 0);
        this.PrimerSinDatos        = Preferencias.getLong("PRIMER_SIN_DATOS", 0);

        // MyBTReceiver counts the links even while the service is not running.
        this.BluetoothConectado    = Preferencias.getInt("BLUETOOTH_ENCENDIDO", 0);

        

        // schedule(task, 0, 10000) runs the first check at once and then every 10000 ms; the same
        // pattern repeats below for the other three features.
        if (Wifi_OFF ==1) {
            if (mTimer_Wifi_OFF != null) {
                mTimer_Wifi_OFF.cancel();
            } else {
                this.mTimer_Wifi_OFF = new Timer();
            }
            this.mTimer_Wifi_OFF.schedule(new WifiOffTask(), 0, 10000);
        } else {
            if (mTimer_Wifi_OFF != null) {
                mTimer_Wifi_OFF.cancel();
            } //else ==> No hago nada
        }

        if (Bluetooth_OFF ==1) {
            if (mTimer_Bluetooth_OFF != null) {
                mTimer_Bluetooth_OFF.cancel();
            } else {
                this.mTimer_Bluetooth_OFF = new Timer();
            }
            this.mTimer_Bluetooth_OFF.schedule(new BluetoothOffTask(), 0, 10000);
        } else {
            if (mTimer_Bluetooth_OFF != null) {
                mTimer_Bluetooth_OFF.cancel();
            } //else ==> No hago nada
        }

        if (Volumen_ON ==1) {
            if (mTimer_Volumen_ON != null) {
                mTimer_Volumen_ON.cancel();
            } else {
                this.mTimer_Volumen_ON = new Timer();
            }
            this.mTimer_Volumen_ON.schedule(new VolumenOnTask(), 0, 10000);
        } else {
            if (mTimer_Volumen_ON != null) {
                mTimer_Volumen_ON.cancel();
            } //else ==> No hago nada
        }

        if (Datos_ON ==1) {
            if (mTimer_Datos_ON != null) {
                mTimer_Datos_ON.cancel();
            } else {
                this.mTimer_Datos_ON = new Timer();
            }
            this.mTimer_Datos_ON.schedule(new DatosOnTask(), 0, 10000);
        } else {
            if (mTimer_Datos_ON != null) {
                mTimer_Datos_ON.cancel();
            } //else ==> No hago nada
        }

        // One receiver handles both ACL actions and updates BluetoothConectado. It is registered
        // on the application context and unregistered in onDestroy.
        getApplicationContext().registerReceiver(mReceiver2, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        getApplicationContext().registerReceiver(mReceiver2, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }


    /**
     * Uses the switch values loaded in onCreate. Preferences are not read again here, and no timer
     * is started, so a switch that was 0 at creation cannot be turned on by a later start command.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Cancelling a Timer that was never scheduled, or one already cancelled, has no effect.
        if (Wifi_OFF ==0) {
            if (mTimer_Wifi_OFF != null) {
                mTimer_Wifi_OFF.cancel();
            } //else ==> No hago nada
        }

        if (Bluetooth_OFF ==0) {
            if (mTimer_Bluetooth_OFF != null) {
                mTimer_Bluetooth_OFF.cancel();
            } //else ==> No hago nada
        }

        if (Volumen_ON ==0) {
            if (mTimer_Volumen_ON != null) {
                mTimer_Volumen_ON.cancel();
            } //else ==> No hago nada
        }

        if (Datos_ON ==0) {
            if (mTimer_Datos_ON != null) {
                mTimer_Datos_ON.cancel();
            } //else ==> No hago nada
        }

        /* Analizar la reutilización */
        return START_STICKY;
    }


    /**
     * Every existing timer is cancelled so no more tasks are posted after the service goes away,
     * and the link receiver is unregistered. Tasks already posted to a Handler may still run once.
     */
    @Override
    public void onDestroy() {

        if (mTimer_Wifi_OFF != null) {
            mTimer_Wifi_OFF.cancel();
        } //else ==> No hago nada

        if (mTimer_Bluetooth_OFF != null) {
            mTimer_Bluetooth_OFF.cancel();
        } //else ==> No hago nada

        if (mTimer_Volumen_ON != null) {
            mTimer_Volumen_ON.cancel();
        } //else ==> No hago nada

        if (mTimer_Datos_ON != null) {
            mTimer_Datos_ON.cancel();
        } //else ==> No hago nada

        // Matches the two registrations in onCreate, which both use the application context;
        // unregistering through a different context would not find the receiver.
        getApplicationContext().unregisterReceiver(mReceiver2);

        super.onDestroy();
    }


    /**
     * Receiver shared by both ACL registrations. Its count starts from the stored value in
     * onCreate and is only changed in memory here; nothing in this class writes it back to
     * preferences.
     */
    private final BroadcastReceiver mReceiver2 = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent)   {

            String action = intent.getAction();
            // Any other action delivered here falls through both tests and changes nothing.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothConectado = BluetoothConectado + 1;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Math.max keeps the count at 0 or above when a disconnect arrives for a link the
                // counter never saw, for example one made before registration: 0 - 1 clamps to 0.
                BluetoothConectado = Math.max(0, BluetoothConectado - 1);
            }
        }
    };


    /**
     * Enables mobile data after the device has gone Datos_ON_Segundos without an active network
     * while WiFi is not associated. The check does nothing while WiFi is associated, and it leaves
     * the stamp as it is in that case.
     */
    class DatosOnTask extends TimerTask {

        public void run() {
            mHandler_Datos_ON.post(
                new Runnable() {
                    public void run() {

                        // Estado stays null when WiFi is disabled. The test below checks
                        // isWifiEnabled first, so a null state is never relied on.
                        WifiManager wifiManager = null;
                        WifiInfo wifiInfo = null;
                        SupplicantState Estado = null;



                        /* Obtengo el Wifi Manager para el estado */
                        wifiManager = (WifiManager) getBaseContext().getSystemService(getApplicationContext().WIFI_SERVICE);

                        /* Obtengo el estado de la Wifi */
                        if (wifiManager.isWifiEnabled()) {
                            wifiInfo = wifiManager.getConnectionInfo();
                            Estado = wifiInfo.getSupplicantState();
                        }


                        /* Si la WIFI esta apagada continuo, si si el estado es diferente de ASOCIADO continuo */
                        if ((wifiManager.isWifiEnabled() ==false) || ((wifiManager.isWifiEnabled() ==true) && (Estado != SupplicantState.COMPLETED))) {

                            /* Compruebo la conexión de datos */
                            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                            // getActiveNetworkInfo returns null when there is no active network;
                            // that case takes the same no-data branch as a network that is present
                            // but not connected.
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                            // Any connected network, including one that is neither WiFi nor
                            // mobile, ends the no-data period and clears the stamp.
                            if ((networkInfo != null) && (networkInfo.isConnected())) {
                                PrimerSinDatos = 0;
                                SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                SharedPreferences.Editor editor = Preferencias.edit();
                                editor.putLong("PRIMER_SIN_DATOS", PrimerSinDatos);
                                editor.commit();
                            } else {
                                // The first tick without data only records the start time; the
                                // threshold can only be met on a later tick.
                                if (PrimerSinDatos == 0) {
                                    PrimerSinDatos = System.currentTimeMillis();
                                    SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putLong("PRIMER_SIN_DATOS", PrimerSinDatos);
                                    editor.commit();
                                } else {
                                    /* Ha transcurrido el tiempo?? */
                                    if ((System.currentTimeMillis() - PrimerSinDatos) > (Datos_ON_Segundos*1000.0)) {

                                        /* Enciendo los datos */

                                        boolean enable = true;
                                        try {
                                            ConnectivityManager dataManager;
                                            dataManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                            // setMobileDataEnabled is looked up by name through
                                            // reflection. If the lookup or the invoke throws,
                                            // control jumps to the catch before the stamp is
                                            // cleared, so the next tick, 10 s later, tries again.
                                            Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                                            dataMtd.setAccessible(true);
                                            dataMtd.invoke(dataManager, enable);

                                            // The stamp is cleared only after invoke returns,
                                            // which starts a fresh period if data drops again
                                            // later.
                                            PrimerSinDatos = 0;
                                            SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = Preferencias.edit();
                                            editor.putLong("PRIMER_SIN_DATOS", PrimerSinDatos);
                                            editor.commit();


                                            /* Notificación */
                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                                                    .setContentTitle("Control Datos ON")
                                                    .setContentText("Enciendo los Datos ");
                                            // Each feature uses its own notification id (WiFi 1,
                                            // Bluetooth 2, volume 3, data 4), so a repeat from the
                                            // same feature replaces its earlier notification
                                            // instead of adding a new one.
                                            int NOTIFICATION_ID = 4;

                                            Intent targetIntent = new Intent();
                                            // The content intent wraps an empty Intent with
                                            // request code 0; FLAG_UPDATE_CURRENT reuses any
                                            // matching PendingIntent and updates its extras.
                                            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            mBuilder.setContentIntent(contentIntent);

                                            NotificationManager nManager = (NotificationManager) getSystemService(MobileControlService.NOTIFICATION_SERVICE);
                                            nManager.notify(NOTIFICATION_ID, mBuilder.build());


                                        } catch (Exception e) {

                                            // Any failure in the reflective call or in building
                                            // the notification is only logged; the timer keeps
                                            // running.
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                });
        }
    }



    /**
     * Raises the ring and notification volume after the ring stream has stayed at 0 for more than
     * Volumen_ON_Segundos. Any non-zero level seen on a tick resets the period.
     */
    class VolumenOnTask extends TimerTask {

        public void run() {
            mHandler_Volumen_ON.post(
                    new Runnable() {
                        public void run() {

                            /* Compruebo el volumen */
                            AudioManager audioManager = (AudioManager)(getBaseContext().getSystemService(Context.AUDIO_SERVICE));
                            // Only STREAM_RING is checked; a muted notification stream with a
                            // non-zero ring level does not start a period.
                            int Vol =  audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            if (Vol ==0)    {
                                if (PrimerVolumenACero ==0) {
                                    PrimerVolumenACero = System.currentTimeMillis();
                                    SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putLong("PRIMER_VOLUMEN_A_CERO", PrimerVolumenACero);
                                    editor.commit();
                                } else {
                                    /* Ha transcurrido el tiempo?? */
                                    if ((System.currentTimeMillis() - PrimerVolumenACero) > (Volumen_ON_Segundos *1000.0)) {

                                        /* Subo el Volumen */
                                        int VolumenMax =  audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                                        // Percentage to level, truncated: with a maximum of 7 and
                                        // 50 percent, 7 * 0.5 = 3.5 becomes 3. With 10 percent,
                                        // 0.7 becomes 0, so the volume stays at 0 and the next
                                        // tick starts a new period.
                                        float fVolumen = Volumen_ON_Volumen;
                                        fVolumen = fVolumen / 100;
                                        int iVolumen = (int) (VolumenMax * fVolumen);
                                        // Flags 0 set the level without showing the volume UI or
                                        // playing a sound.
                                        audioManager.setStreamVolume(AudioManager.STREAM_RING, iVolumen, 0);
                                        // The notification stream gets the same index, which is
                                        // computed from the ring stream's maximum, not from its
                                        // own.
                                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, iVolumen, 0);

                                        // Clearing the stamp after acting means that if the volume
                                        // is still 0 (see the truncation case above), a new full
                                        // period must pass before trying again.
                                        PrimerVolumenACero = 0;
                                        SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = Preferencias.edit();
                                        editor.putLong("PRIMER_VOLUMEN_A_CERO", PrimerVolumenACero);
                                        editor.commit();


                                        /* Notificación */
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                                .setSmallIcon(android.R.drawable.stat_sys_warning)
                                                .setContentTitle("Control Volumen ON")
                                                .setContentText("Subo el Volumen al " + Integer.toString(Volumen_ON_Volumen) + "% ");
                                        int NOTIFICATION_ID = 3;

                                        Intent targetIntent = new Intent();
                                        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        mBuilder.setContentIntent(contentIntent);

                                        NotificationManager nManager = (NotificationManager) getSystemService(MobileControlService.NOTIFICATION_SERVICE);
                                        nManager.notify(NOTIFICATION_ID, mBuilder.build());

                                    }
                                }
                            }  else {
                                // Any non-zero ring volume ends the period, so it is counted only
                                // over an unbroken run of ticks at 0.
                                PrimerVolumenACero = 0;
                                SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                SharedPreferences.Editor editor = Preferencias.edit();
                                editor.putLong("PRIMER_VOLUMEN_A_CERO", PrimerVolumenACero);
                                editor.commit();
                            }
                         }
                    });
        }
    }



    /**
     * Turns Bluetooth off after the adapter has been enabled with no ACL links for more than
     * Bluetooth_OFF_Segundos. The link count comes from mReceiver2 through BluetoothConectado.
     */
    class BluetoothOffTask extends TimerTask {

        public void run() {
            mHandler_Bluetooth_OFF.post(
                    new Runnable() {
                        public void run() {

                           // getDefaultAdapter returns null on devices without Bluetooth; then the
                           // whole check is skipped and the stamp is left unchanged.
                           BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                           if (mBluetoothAdapter != null) {

                               /* Bluetooth esta encendido?*/
                               if (mBluetoothAdapter.isEnabled()) {

                                   /* Bluetooth conectado alguien? */
                                   if (BluetoothConectado ==0) {
                                       // The first idle tick only records the time; the threshold
                                       // is tested on later ticks.
                                       if (PrimerBluetoothSinUso ==0) {
                                           PrimerBluetoothSinUso = System.currentTimeMillis();
                                           SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                           SharedPreferences.Editor editor = Preferencias.edit();
                                           editor.putLong("PRIMER_BLUETOOTH_SIN_USO", PrimerBluetoothSinUso);
                                           editor.commit();
                                       } else {

                                           /* Ha transcurrido el tiempo?? */
                                           if ((System.currentTimeMillis() - PrimerBluetoothSinUso) > (Bluetooth_OFF_Segundos*1000.0)) {

                                               /* Apago el Bluetooth */
                                               mBluetoothAdapter.disable();

                                               // The stamp is cleared right after disable(). The
                                               // following tick finds the adapter disabled, or
                                               // still enabled while it shuts down; in either case
                                               // a new period can start only after Bluetooth is on
                                               // again.
                                               PrimerBluetoothSinUso = 0;
                                               SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                               SharedPreferences.Editor editor = Preferencias.edit();
                                               editor.putLong("PRIMER_BLUETOOTH_SIN_USO", PrimerBluetoothSinUso);
                                               editor.commit();


                                               /* Notificación */
                                               NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                                       .setSmallIcon(android.R.drawable.stat_sys_warning)
                                                       .setContentTitle("Control Bluetooth OFF")
                                                       .setContentText("APAGO EL BLUETOOTH por no uso ");
                                               int NOTIFICATION_ID = 2;

                                               Intent targetIntent = new Intent();
                                               PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                               mBuilder.setContentIntent(contentIntent);

                                               NotificationManager nManager = (NotificationManager) getSystemService(MobileControlService.NOTIFICATION_SERVICE);
                                               nManager.notify(NOTIFICATION_ID, mBuilder.build());
                                           }
                                       }

                                   } else {
                                       // Any counted link ends the idle period, so a period must
                                       // run unbroken with a count of 0.
                                       PrimerBluetoothSinUso = 0;
                                       SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                       SharedPreferences.Editor editor = Preferencias.edit();
                                       editor.putLong("PRIMER_BLUETOOTH_SIN_USO", PrimerBluetoothSinUso);
                                       editor.commit();

                                   }
                               } else {
                                   // Bluetooth switched off by hand ends the idle period, so a
                                   // later switch-on starts a new one.
                                   PrimerBluetoothSinUso = 0;
                                   SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                   SharedPreferences.Editor editor = Preferencias.edit();
                                   editor.putLong("PRIMER_BLUETOOTH_SIN_USO", PrimerBluetoothSinUso);
                                   editor.commit();
                               }

                           }
                        }
                    });
        }
    }



    /**
     * Turns WiFi off when it has been enabled but not usefully connected for more than
     * Wifi_OFF_Segundos. The supplicant states INACTIVE, DISCONNECTED and UNINITIALIZED count as
     * idle at once. SCANNING counts as idle only after more than 3 scanning ticks, so short
     * searches are tolerated.
     */
    class WifiOffTask extends TimerTask {

        public void run() {
            mHandler_Wifi_OFF.post(
                new Runnable() {
                    public void run() {

                        WifiManager wifiManager = null;
                        WifiInfo wifiInfo = null;
                        SupplicantState Estado = null;

                        /* Obtengo el Wifi Manager para el estado */
                        wifiManager = (WifiManager)getBaseContext().getSystemService(getApplicationContext().WIFI_SERVICE);

                        /* Wifi encendida? */
                        if (wifiManager.isWifiEnabled()) {
                            // The supplicant state is read only while WiFi is enabled. With WiFi
                            // off, the stamp is cleared (below).
                            wifiInfo = wifiManager.getConnectionInfo();
                            // getConnectionInfo gives the current supplicant state, which drives
                            // every branch below.
                            Estado = wifiInfo.getSupplicantState();

                            /* Estamos buscando alguna wifi disponible?? */
                            if (Estado == SupplicantState.SCANNING) {
                                // The count rises on each SCANNING tick and is not reset when the
                                // state changes. It returns to 0 only after WiFi is switched off
                                // with the count above 3.
                                VecesScanning = VecesScanning + 1;
                                // This stamp is set on a SCANNING tick, but while the count is 3
                                // or less the in-use branch below clears it again on the same
                                // tick.
                                if (PrimerWifiSinUso ==0) {
                                    PrimerWifiSinUso = System.currentTimeMillis();
                                    SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putLong("PRIMER_WIFI_SIN_USO", PrimerWifiSinUso);
                                    editor.commit();
                                }
                            }

                            /* Si el estado es INACTIVO, desconectado o lleva mas de 3 busquedas, cuento el tiempo sin uso */
                            if (((Estado != SupplicantState.INACTIVE) && (Estado != SupplicantState.DISCONNECTED) && (Estado != SupplicantState.UNINITIALIZED)) &&
                                 ((Estado != SupplicantState.SCANNING) || (VecesScanning <= 3))) {

                                // States such as COMPLETED or ASSOCIATED, and SCANNING with a
                                // count of 3 or less, reach this branch. Example: the first three
                                // SCANNING ticks (counts 1 to 3) all clear the stamp; the fourth
                                // (count 4) goes to the idle branch and the elapsed time is
                                // measured from that tick.
                                PrimerWifiSinUso = 0;
                                SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                SharedPreferences.Editor editor = Preferencias.edit();
                                editor.putLong("PRIMER_WIFI_SIN_USO", PrimerWifiSinUso);
                                editor.commit();

                            } else     {

                                // On entering the idle branch with no period running, only the
                                // start time is stored; the elapsed-time test waits for a later
                                // tick.
                                if (PrimerWifiSinUso ==0) {
                                    PrimerWifiSinUso = System.currentTimeMillis();
                                    SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putLong("PRIMER_WIFI_SIN_USO", PrimerWifiSinUso);
                                    editor.commit();
                                } else {

                                    /* Ha transcurrido el tiempo?? */
                                    if ((System.currentTimeMillis() - PrimerWifiSinUso) > (Wifi_OFF_Segundos*1000.0)) {

                                        /* Apago la wifi */
                                        wifiManager.setWifiEnabled(false);

                                        // Clearing the stamp means that if WiFi is turned back on,
                                        // a fresh full period must pass before it is switched off
                                        // again.
                                        PrimerWifiSinUso = 0;
                                        SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = Preferencias.edit();
                                        editor.putLong("PRIMER_WIFI_SIN_USO", PrimerWifiSinUso);
                                        editor.commit();

                                        // The scan count is reset only here, so ticks counted
                                        // before the switch-off do not carry over into the next
                                        // period.
                                        if (VecesScanning > 3)  {
                                            VecesScanning = 0;
                                        }


                                        /* Notificación */
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                                .setSmallIcon(android.R.drawable.stat_sys_warning)
                                                .setContentTitle("Control Wifi OFF")
                                                .setContentText("APAGO LA WIFI por no uso ");
                                        // The id stays fixed at 1, so a later switch-off replaces
                                        // this notification instead of adding another.
                                        int NOTIFICATION_ID = 1;


                                        Intent targetIntent = new Intent();
                                        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        mBuilder.setContentIntent(contentIntent);

                                        NotificationManager nManager = (NotificationManager)getSystemService(MobileControlService.NOTIFICATION_SERVICE);
                                        nManager.notify(NOTIFICATION_ID, mBuilder.build());

                                    }
                                }
                            }
                        } else {
                            // WiFi switched off by hand ends the idle period, so a later
                            // switch-on starts a new one.
                            PrimerWifiSinUso = 0;
                            SharedPreferences Preferencias = getApplicationContext().getSharedPreferences("JHG-CONFIG", MODE_PRIVATE);
                            SharedPreferences.Editor editor = Preferencias.edit();
                            editor.putLong("PRIMER_WIFI_SIN_USO", PrimerWifiSinUso);
                            editor.commit();
                        }
                    }
                });
        }
    }



}
