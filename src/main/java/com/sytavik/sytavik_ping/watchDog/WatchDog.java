/*
 * Registers this app with a separate watchdog app's service over a bound Messenger and keeps that
 * registration until abmelden is called. bind_to_WatchDog binds; when the connection comes up,
 * RemoteServiceConnection stores the remote Messenger and sends a registration message.
 * send_to_watchDog wraps each outgoing String payload in a Bundle with the app name and version,
 * and sets the local Messenger as replyTo. Messages for this app arrive on a main-thread handler:
 * a timer start launches the watchdog app and binds 2000 ms later, and a client request is
 * answered with an acknowledge. abmelden deregisters, unbinds, drops pending messages and sends a
 * finish extra to the watchdog's launcher activity.
 */
package com.sytavik.sytavik_ping.watchDog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_ping.MainApplication;
import com.sytavik.sytavik_ping.R;

/**
 * Mittels dieser Klasse meldet sich das App beim WatchDog an, sprich: sytaVik_WatchDog
 * Überwacht danach vom sytaVik_WatchDog, siehe auch klasse: Watchdog_Konstanten
 */
public class WatchDog {
    private final String TAG = "WatchDog : ";
    // die Antwort vom Service kommt hier an:
    private final Messenger messenger;
    /**
     * The single RemoteServiceConnection used for every bind and unbind; unbindService only
     * matches a bind made with this same instance.
     */
    private final ServiceConnection connection;
    /**
     * True from onServiceConnected until onServiceDisconnected or abmelden; abmelden uses it to
     * choose between a full deregistration and only releasing the bind.
     */
    public boolean angemeldet = false;
    final Context context;
    private Handler handler;
    /**
     * Null until the service connects and again after a disconnect; while null, send_to_watchDog
     * logs an error and drops the message.
     */
    private Messenger messenger_WatchDog;


    /**
     * Only prepares the handler, reply Messenger and connection; nothing is bound until
     * bind_to_WatchDog runs or a timer-start message arrives.
     */
    public WatchDog(Context c) {
        MainApplication.Logger.info(TAG + "WatchDog instastnziert");
        handler = new Handler(Looper.getMainLooper(), new WatchDog.IncomingHandler());//wichtig, sonst kommt die Antwort nicht an
        messenger = new Messenger(handler);
        connection = new WatchDog.RemoteServiceConnection();
        context = c;

    }

    /**
     * Expects message.obj to be a String or null. It is moved into a Bundle under BundleNameValue,
     * because an obj sent through a Messenger to another process must be Parcelable. A non-String
     * obj throws a ClassCastException that is only logged, and nothing goes out.
     */
    void send_to_watchDog(Message message) {
        try {
            Bundle bundle = new Bundle();
            PackageInfo pinfo = null;
            try {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
                } else {
                    pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MainApplication.Logger.error("cannot get package name. e{}", e.getMessage());
            }
            // With versionName "2.1", the app name gets " V2.1" and two trailing spaces appended;
            // without package info, the bare app name is used.
            if (pinfo != null)
                bundle.putString(WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name) + " V" + pinfo.versionName + "  ");

            else
                bundle.putString(WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name));

            bundle.putString(WatchDog_Konstanten.BundleNameValue, (String) message.obj);
            message.obj = bundle;
            // The watchdog answers through this reply Messenger, so its messages reach
            // IncomingHandler on the main looper.
            message.replyTo = messenger;
            if (messenger_WatchDog != null)
                messenger_WatchDog.send(message);
            else
                MainApplication.Logger.error( TAG +  "could not send to sytaVik, what:{} messenger_sytaVik == null  Error:",message.what);

        } catch (RemoteException e) {
            MainApplication.Logger.error( TAG +  "RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}",message.what,e.toString());
        } catch (Exception e) {
            MainApplication.Logger.error( TAG +  "exception sending to sytaVik  Error:f1046+  , what:{}  e:{}",message.what,e.toString());
        }
    }

    // kommt wenn unserer Service verbunden wird, oder bei Programm-Ende disconnected
    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Registration is sent right away with the package name as payload; send_to_watchDog
            // replaces it with the Bundle.
            messenger_WatchDog = new Messenger(serviceBinder);
            MainApplication.Logger.info( TAG +  "connected to sytaVik_WatchDog");
            send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung, context.getPackageName()));

            // Set even if the send failed, since send errors are only logged.
            angemeldet = true;
        }

        public void onServiceDisconnected(ComponentName className) {  //Keine Rucksprache mehr möglich
            // The bind itself is kept here, so if the service comes back, onServiceConnected runs
            // again and re-registers.
            messenger_WatchDog = null;

            MainApplication.Logger.error( TAG +  "vom WatchDog getrennt wird nicht mehr \u00fcberwacht vom WatchDog!!!!!  Error:   ");

            angemeldet = false;
        }
    }

    // kommt von sytaVik_WatchDog
    private class IncomingHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Brings the watchdog app up through its launcher intent, with extra Start set
                    // to "APP", then schedules the bind as a separate message instead of binding
                    // at once.
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start: {
                        PackageManager pm;
                        try {
                            pm = context.getPackageManager();
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG +  "on checkWatchDog Error:f1051+  e:{}",String.valueOf(e));
                            return true;
                        }
                        try {
                            Intent i = pm.getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
                            if (i != null) {
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                i.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP);
                                context.startActivity(i);
                                // The delayed part 2 calls bind_to_WatchDog. Its flags of 0 lack
                                // BIND_AUTO_CREATE, so the bind only connects once the service
                                // exists.
                                handler.sendMessageDelayed(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2, i), 2000);
                                return true;
                            }
                            // No launch intent means the package is missing or has no launcher
                            // activity. Returning false lets the plain Handler's own handleMessage
                            // run, which does nothing.
                            return false;
                        } catch (android.content.ActivityNotFoundException e) {
                            MainApplication.Logger.error( TAG +  "on checkWatchDog  ActivityNotFoundException Error:f1047+   e: {}",String.valueOf(e));
                        } catch (Exception e) {
                            MainApplication.Logger.error( TAG +  "on checkWatchDog  Error:f1047+   e: {}",String.valueOf(e));
                        }
                        // Only reached when starting the launch intent threw. It tries the Intent
                        // carried in this message's obj, and a missing or non-Intent obj is just
                        // logged.
                        try {
                            Intent activ_intern = (Intent) msg.obj;
                            context.startActivity(activ_intern);
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG +  "on checkWatchDog Error:f1051+  e:{}",String.valueOf(e));
                        }
                        return true;
                    }
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2: {
                        try {
                            bind_to_WatchDog();
                        } catch (Exception e) {
                            MainApplication.Logger.error( TAG +  "on checkWatchDog Error  f1053+   e:{}",String.valueOf(e));
                        }
                        return true;
                    }
                    // Answers a request from the watchdog with an acknowledge that carries the app
                    // name.
                    case WatchDog_Konstanten.WatchDog___To_____Clint_Request: {
                        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge, context.getResources().getString(R.string.app_name)));
                        return true;
                    }
                    default:
                        // Unknown codes land in the outer catch and are logged, and the callback
                        // still reports them handled.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            } catch (Exception e) {
                MainApplication.Logger.error( TAG +  "fatal error: f1052 +, what:{}, e:{}",msg.what,e.toString());
            }
            return true;
        }

    }

    /**
     * Must be called for a clean shutdown. After a full run the handler is null, so this instance
     * cannot reconnect.
     */
    public void abmelden() {
        MainApplication.Logger.info( TAG +  "abmelden entry");
        // A second call, or a call before connecting or after the connection was lost, only gives
        // up a bind that may still be held.
        if (!angemeldet) {
            MainApplication.Logger.info( TAG +  "abmelden war nicht angemeldet");
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                MainApplication.Logger.info( TAG +  "abmelden war nicht gebunden");
            }
            return;
        }


        // Cleared before sending, so a second call takes the early unbind-only path.
        angemeldet = false;
        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung, context.getResources().getString(R.string.app_name)));


        try {
            if (connection != null) {
                MainApplication.Logger.info( TAG +  "unbind service");
                context.unbindService(connection);
            }
        } catch (Exception e) {
            MainApplication.Logger.error( TAG +  "cannot unbind service  Error:f1048+   e:{}",String.valueOf(e));
        }

        try {
            // Removes a pending part-2 message, so no bind happens after deregistration.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            MainApplication.Logger.warn( TAG +  "Ende WatchDog e:{}",String.valueOf(e));
        }
        handler = null;

        PackageManager pm = context.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
        if (i != null) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Sends the Finish extra with the same "APP" value that the timer start uses under
            // Start.
            i.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP);
            context.startActivity(i);
        }

    }

    /**
     * Binds to the watchdog service by explicit package and class name and passes the app name as
     * extra "APPName"; success is only logged, and the real link starts in onServiceConnected.
     */
    public void bind_to_WatchDog() {

        try {
            MainApplication.Logger.info( TAG +  "bind_to_WatchDog entry");

            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("APPName", context.getString(R.string.app_name));
            serviceIntent.setClassName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
            if (connection == null) {
                MainApplication.Logger.warn( TAG +  "bind_to_WatchDog nicht m\u00f6glich");
                return;
            }
            // bindService returns false when the service cannot be found or bound. No retry
            // follows, and a later timer-start message binds again.
            if (context.bindService(serviceIntent, connection, 0)) {
                MainApplication.Logger.info( TAG +  "bind_to_WatchDog erfolgreich");
            } else
                MainApplication.Logger.error( TAG +  "could not bind to sytaVik WatschDog Error:f1049");
        } catch (Exception e) {
            MainApplication.Logger.error( TAG +  "could not bind,  Error:f1050  e:{}",String.valueOf(e));

        }
    }

}
