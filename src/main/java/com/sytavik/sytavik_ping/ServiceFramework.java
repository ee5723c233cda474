/*
 * Runs as a foreground service that binds to the sytaVik service through Messengers, asks it for
 * ping parameter sets and reports, per set, a reachability status and a ping time back as two
 * objects. onStartCommand either handles a notification action or creates the watchdog and binds.
 * On connect, get_Parameter is sent. Each set_Parameter reply appends one parameter list and one
 * device ID to two lists that share positions, and answers with object names and an info text.
 * set_parameter_end then starts one self-rescheduling ping loop per set on a separate thread.
 * Timers on the main handler drive parameter retries, the sytaVik liveness probe and watchdog
 * registration, and beende_Service tears all of these down.
 */
package com.sytavik.sytavik_ping;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_ping.Externe_APPs_Konstanten.ACTION;
import com.sytavik.sytavik_ping.Externe_APPs_Konstanten.NOTIFICATION_ID;
import com.sytavik.sytavik_ping.Externe_APPs_Konstanten.WHAT_Extern;
import com.sytavik.sytavik_ping.watchDog.WatchDog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Foreground service that binds to the sytaVik service through Messengers, receives ping
 * parameter sets, and reports per set a ping status object and a ping time object.
 */
public class ServiceFramework extends Service{


    /**
     * Set true in onCreate and false in onDestroy. Being volatile, other threads read the current
     * value without locking.
     */
    public static volatile boolean isRunning;
    /**
     * Milliseconds, overwritten for every set in the set_parameter_end loop, so afterwards it
     * holds only the last set's interval. Each scheduled ping carries its own interval in arg2
     * instead.
     */
    int PingInterval;
    /**
     * The runtime class name, sent to sytaVik as the service name in setBundelInfo.
     */
    private final String NameService = getClass().getName();

//--------------------------------------------------------------------------------------------------

		// Bitte hier folgendes definieren:
		// Namen der Objekte und in der String Ressource unter values\strings.xml festlegen.

		private final int objekt_01_name = R.string.ObjectPingStatus01;
		/**
		 * Object 1 is the ping status (DPT1) and object 2 the ping time (DPT14). Names are string
		 * resource IDs, resolved when the object names are sent.
		 */
		private final int Objekt_01_Type = Externe_APPs_Konstanten.OBJEKT_TYPE_DPT1;

		private final int objekt_02_name = R.string.ObjectPingTime01;
		private final int Objekt_02_Type = Externe_APPs_Konstanten.OBJEKT_TYPE_DPT14;

		/**
		 * objectNames, objectTypes and objectFlags are parallel arrays. The INDEX_Obj_* positions
		 * are what sendValue_sytaVik sends as the object index in arg2.
		 */
		private final int[] objectNames = new int[]{objekt_01_name, objekt_02_name};
		private final int[] objectTypes = new int[]{Objekt_01_Type, Objekt_02_Type};
		private final int INDEX_Obj_PingStatus = 0;
		private final int INDEX_Obj_PingTime = 1;

		/**
		 * Positions inside one parameter string array: the interval in seconds at 0, the IP
		 * address at 1, the device name at 2.
		 */
		private final int INDEX_Parameter_Ping_Interval = 0;
		private final int INDEX_Parameter_Ping_IP_Adresse = 1;
		private final int INDEX_Parameter_Ping_DeviceName = 2;


		/**
		 * One flag per object, so it must keep the same length as objectNames.
		 */
		private final int[] objectFlags  = new int[]{Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen, Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen};


		private final String TAG = "Service_Framework : ";


//--------------------------------------------------------------------------------------------------


    private final ServiceConnection connection = new RemoteServiceConnection();
    /**
     * Created in onStartCommand just before binding. It stays null when onStartCommand returns
     * earlier, which beende_Service checks for.
     */
    private WatchDog watchDog;
    /**
     * Built only by showNotification on the start-foreground action. The copy-logger branch and
     * setColorTextFromNotification modify and re-post it.
     */
    private NotificationCompat.Builder builder;
    /**
     * set_Parameters appends to parameters and deviceids together, so index t of both lists
     * describes the same set. That index becomes msg.arg1 of every ping.
     */
    private final List< List<String>> parameters = new ArrayList<>();
    private final List< Integer> deviceids = new ArrayList<>();
    /**
     * Replaced by the VERSION extra on each onStartCommand, or by "unknown" when there are no
     * extras, and shown in the notification title.
     */
    private String version = "unbekannt";
    /**
     * Counts parameter retries. It is reset to 0 whenever a set_Parameter reply arrives.
     */
    private int countVersuche = 0;
	/**
	 * Every message but the ping is handled on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandler());

	/**
	 * The blocking pings (name lookup and reachability wait) run on their own thread, one after
	 * the other.
	 */
	private final HandlerThread pingThread = new HandlerThread("Ping");
	/**
	 * Uses its own IncomingHandler instance, so ping messages run through the same switch but on
	 * the ping thread.
	 */
	private Handler pingHandler;

	/**
	 * Passed as replyTo on every outgoing message, so sytaVik's answers reach IncomingHandler.
	 */
	private Messenger messenger = new Messenger(handler);
    /**
     * Set in onServiceConnected and cleared on disconnect, on a dead binding and on a null
     * binding. While it is null, send_to_sytaVik only logs.
     */
    private Messenger messenger_sytaVik;



    /**
     * Called by the system when a foreground service time limit runs out. Passing false skips
     * watchDog.abmelden, unlike the other stop paths, which call beende_Service() with true.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        MainApplication.Logger.warn(TAG + "onTimeout: type={}   reason={}   (System-Timeout)", startId, fgsType);
        beende_Service(false);
    }




    /**
     * beende_Service sets handler to null, so a stop that already went through it (which ends in
     * stopSelf and then here) does not tear down a second time.
     */
    @Override
    public void onDestroy()
    {
        isRunning = false;
        MainApplication.Logger.info(TAG + "onDestroy");
        // A stop that did not go through beende_Service (onUnbind, stopService) ends the pings and
        // the binding here.
        if (handler != null)
        {
            beende_Service();
        }
    }




    /**
     * The ping thread must be started before getLooper, which waits for the thread's looper to
     * exist.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        MainApplication.Logger.info(TAG + "onCreate");
        isRunning = true;
        pingThread.start();
        pingHandler = new Handler(pingThread.getLooper(), new IncomingHandler());

        createNotificationChannel();
    }



	/**
	 * Pre-Nougat form of stopForeground, where true also removes the notification.
	 */
	private void stopForeground_KleinerSDK24() {
		stopForeground(true);
	}

	/**
	 * Returns early for the notification actions. Any other action, or none, falls through to
	 * creating the watchdog and binding.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is treated as a restart with nothing to redeliver, so no binding is
        // started and START_STICKY is returned.
        if (intent == null)
        {
			return Service.START_STICKY;
        }

        String action = intent.getAction();

        Bundle extra = intent.getExtras();


        if (extra != null)
        {
            version = extra.getString("VERSION", "unknown");
        }
        else
        {
            version = "unknown";
        }

        if (action != null)
        {
            // Compared in both directions against the same action string read above. Stopping
            // returns NOT_STICKY, so the system does not restart the service.
            if (ACTION.STOP_Service.equals(intent.getAction()))
            {
                beende_Service();
                return Service.START_NOT_STICKY;
            }

            // showNotification must run first, because it creates the builder that startForeground
            // posts.
            if (action.equalsIgnoreCase(ACTION.STARTFOREGROUND_ACTION))
            {
                MainApplication.Logger.info(TAG + "start service");
                showNotification();
                // The notification ID is reused by setColorTextFromNotification, so later updates
                // replace this foreground notification.
                startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
            }
            else if (action.equals(ACTION.STOPFOREGROUND_ACTION))
            {
                MainApplication.Logger.info(TAG + "stop service.");

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
					stopForeground_KleinerSDK24();
				}
				else
				{
					// DETACH keeps the notification visible after leaving the foreground, although
					// beende_Service then cancels all notifications.
					stopForeground(Service.STOP_FOREGROUND_DETACH);
				}
                beende_Service();
                return Service.START_NOT_STICKY;
            }
            else if (action.equals(ACTION.ACTION_COPY_LOGGER_FILES))
            {
                    // The builder is silenced only for this update, so swapping the action title
                    // to the OK text does not alert, and is then restored.
                    builder.setSilent(true);
                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                    builder.setSilent(false);

                    String logHome = System.getProperty(getString(R.string.key_LogHome));
                    File dir_log = new File(logHome);
                    Files_sytaVik_PlugIn transfer = new Files_sytaVik_PlugIn(getApplicationContext());
                    // Files are only copied on Android Q and later. On older versions the
                    // notification still shows the OK text and reverts after 1 s.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        transfer.copyLoggerFiles(dir_log.listFiles());
                    }
                    // Timer_Notification restores the original action title and the green color
                    // one second later.
                    handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification, 1000);
                    return Service.START_REDELIVER_INTENT;
            }
        }

        watchDog = new WatchDog(getApplicationContext());
        // If binding fails, MainActivity is opened with mode "kein_sytavik", and no retry or
        // watchdog timer is scheduled.
        if (!bind_to_Service())
        {
            intentToActivty("kein_sytavik");
            MainApplication.Logger.error(TAG + "sytaVik nicht vorhanden");
        }
        else
        {
            // The APP check re-requests parameters if none arrive within 10 s (set_Parameter
            // cancels it). The watchdog timer binds the watchdog after 25 s.
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 10000);
            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden, 25000);
        }

		return Service.START_REDELIVER_INTENT;
    }



    /**
     * The action is found by title: either the normal or the OK text matches, so the same title
     * can be switched back and forth. The update is posted only with POST_NOTIFICATIONS granted.
     * Otherwise only the builder changes.
     */
    private void setColorTextFromNotification(String text, int color)
    {
        builder.setColor(color);

        for (NotificationCompat.Action action : builder.mActions)
        {
            if ((action.title.equals(getString(R.string.notification_text_copy_Logger_Files))) ||
                    (action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))))
            {
                action.title = text;
            }
        }
        // Reusing the foreground notification's ID replaces that notification instead of adding
        // one.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)
        {
            notificationManager.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
        }

    }




    /**
     * A client that binds gets the Messenger whose messages IncomingHandler handles on the main
     * thread. MainActivity is opened with mode "beenden", and the first sytaVik liveness probe is
     * scheduled 10 s later.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        MainApplication.Logger.info(TAG+ "onBind");
        intentToActivty("beenden");
        handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
        return messenger.getBinder();
    }



    /**
     * Launches MainActivity through a PendingIntent sent from the service. FLAG_UPDATE_CURRENT on
     * request code 0 replaces the "Framework" extra of an earlier PendingIntent with the new mode.
     */
    private void intentToActivty(String mode)
    {
        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("Framework", mode);

		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        try
        {
            pi.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            MainApplication.Logger.warn(TAG+ "PendingIntent.CanceledException {}", e.toString());
        }
    }




    /**
     * When the last client unbinds, the service stops itself, and onDestroy then runs
     * beende_Service if it has not run yet.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (intent != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // getIdentifier exists only from Android Q, hence the version split.
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            }
            else
            {
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{} xyyx", intent.getPackage(), intent.getDataString());
            }
        }
        else
        {
            MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");
        }
        stopSelf();
		return false;
    }




    @Override
    public void onRebind(Intent intent)
    {
        MainApplication.Logger.info("Application onRebind");
        if (intent != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            }
            else
            {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
            }
        }
        else
        {
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
        }
    }




    /**
     * Binds to an explicitly named component in the sytaVik package and passes the plugin info as
     * extras. BIND_AUTO_CREATE starts that service if it is not running. False is returned both
     * when bindService refuses and when it throws.
     */
    public boolean bind_to_Service()
    {
        final Intent intent = new Intent();
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        final Bundle bundle = setBundelInfo();
        intent.putExtras(bundle);
        boolean bound;
        try
        {
            bound = bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
            if (bound)
            {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
            }
            else
            {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }
        }
        catch (SecurityException se)
        {
            bound = false;
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        }
        catch (IllegalArgumentException iae)
        {
            bound = false;
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        }
        catch (Exception e)
        {
            bound = false;
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }
        return bound;
    }






    /**
     * msg.arg1 selects the parameter set. The IP address wins, and the hostname is used only when
     * the IP is empty. A list shorter than three entries throws, which handleMessage catches.
     */
    private String getHostName_or_IP_Adresse(Message msg)
    {
        List<String> messageParameter = parameters.get(msg.arg1);
        String ip_Adresse = messageParameter.get(INDEX_Parameter_Ping_IP_Adresse);
        String hostName = messageParameter.get(INDEX_Parameter_Ping_DeviceName);
        // An empty IP falls back to the device name, for example IP "" and name "printer" gives
        // "printer". A null IP entry throws here.
        if (ip_Adresse.isEmpty())
        {
            return hostName;
        }
        else
        {
            return ip_Adresse;
        }

    }


    /**
     * The value is a string, for example "1" or "0" for the status object and milliseconds such as
     * "35" for the time object.
     */
    void sendValue_sytaVik(int deviceID, int index, String value)
    {
        final Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, value);

        MainApplication.Logger.info(TAG+ "sendValue_sytaVik: id={}, index={}, value={}", deviceID, index, value);
        // send_Objekt carries the device ID in arg1 and the object index in arg2.
        send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_send_Objekt, deviceID, index, bundle));
    }


    /**
     * Deregisters from the watchdog, which onTimeout skips.
     */
    public void beende_Service()
    {
        beende_Service(true);
    }


    /**
     * Queued messages are removed before the handler is dropped and the ping thread is quit, so
     * no pending ping or timeout fires after stopping. Afterwards handler and messenger are null.
     */
    public void beende_Service(boolean repeatNotificationForRestart)
    {
        MainApplication.Logger.info(TAG+ "finish service");
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Also removes the foreground notification and any copy-logger status.
        notificationManager.cancelAll();
        if (watchDog != null)
        {
            if (repeatNotificationForRestart)
            {
                watchDog.abmelden();
            }
        }

        try
        {
            if (connection != null)
            {
                MainApplication.Logger.info(TAG+ "unbind service");
                // Throws when the connection is not bound, for example after
                // wahrscheinlich_vom_Anwender_gestartet has already unbound, so the error is
                // caught and logged.
                unbindService(connection);
            }
        }
        catch (Exception e)
        {
            MainApplication.Logger.error(TAG+ "cannot unbind service, e:{}", String.valueOf(e));
        }


        if (handler != null)
        {
            try
            {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            catch (Exception e)
            {
                MainApplication.Logger.error(TAG+ "error at finish, e:{}", String.valueOf(e));
            }
        }
        // Pending ping messages are dropped with the looper. A ping already running finishes, but
        // its reschedule is not delivered to the quit looper.
        pingThread.quit();
        stopSelf();
        // Messages sent after this carry a null replyTo.
        messenger = null;
    }



    /**
     * Identifies this plugin to sytaVik. It is sent with get_Parameter on connect and on every
     * parameter retry.
     */
    private Bundle setBundelInfo()
    {
        // Built new on each call from the app name, the package name and NameService.
        final Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_APP_Name, getApplicationContext().getResources().getString(R.string.app_name));
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Package_Name, getPackageName());
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Service_Name, NameService);
        return bundle;
    }




    /**
     * Channels exist only from Android O. Creating an already existing channel again leaves it in
     * place.
     */
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.channel_name);
            // The channel ID must match the one given to the builder in showNotification.
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, name, NotificationManager.IMPORTANCE_LOW);
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }




    /**
     * Builds the foreground notification: the title carries the version and the text the first
     * local IPv4 address. Tapping it opens MainActivity in a cleared task. From Android O on, an
     * action button sends ACTION_COPY_LOGGER_FILES back to this service.
     */
    private void showNotification()
    {
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);


        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSilent(true)
                .setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()))
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);

        try
        {
            // If the resource cannot be decoded, createScaledBitmap throws. The catch then leaves
            // the builder without the large icon and also without the copy action, since both sit
            // in this try.
            final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {

                final Intent copyintent = new Intent(this, ServiceFramework.class);
                copyintent.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
                copyintent.setPackage(getPackageName());
                final PendingIntent copypendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    // From Android S a PendingIntent must state mutability explicitly. Before
                    // that, FLAG_UPDATE_CURRENT is used.
                    copypendingIntent = PendingIntent.getService(this, 0, copyintent, PendingIntent.FLAG_MUTABLE);
                }
                else
                {
                    copypendingIntent = PendingIntent.getService(this, 0, copyintent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                final NotificationCompat.Action copyaction = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files),copypendingIntent);
                builder.addAction(copyaction);

            }

        }
        catch (Exception e)
        {
            MainApplication.Logger.error(TAG + "bei setLageIcon beim Notification bilder  e:{}", String.valueOf(e));
        }
    }







    /**
     * Runs when the binding died or returned a null binding. It shows a toast and drops the
     * sytaVik Messenger, so later sends only log. The service keeps running until the parameter
     * retry stops it, about 18 s after start if no parameters arrived.
     */
    private void wahrscheinlich_vom_Anwender_gestartet()
    {
        final Context context = getApplicationContext();
        final Toast toast = Toast.makeText(context, getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG);
        toast.show();

        if (connection != null)
        {
            // A fresh main-thread Handler is used instead of handler, so beende_Service's
            // removeCallbacksAndMessages does not cancel this delayed unbind.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                try
                {
                    unbindService(connection);
                }
                catch (Exception e)
                {
                    // ignore, service may already be unbound
                }
            }, 1000);
        }

        messenger_sytaVik = null;
    }








    //----------------------------------------------------------------------------------------------
    //--------------------- Ab hier ständig die gleichen Funktionen! -------------------------------
    //----------------------------------------------------------------------------------------------


	private class RemoteServiceConnection implements ServiceConnection{

		/**
		 * The Messenger wraps sytaVik's binder. All outgoing messages go through it from here on.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			messenger_sytaVik = new Messenger(iservice);
			MainApplication.Logger.info(TAG+ "connected to sytaVik");

			// get_Parameter with the plugin info asks sytaVik for parameters; the APP check repeats
			// the same request.
			send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
		}

		/**
		 * The binding itself remains. Until a reconnect sets the Messenger again, sends only log.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			messenger_sytaVik = null;
			MainApplication.Logger.info("Disconnected to sytaVik");
		}

		@Override
		public void onBindingDied(ComponentName className)
		{
			MainApplication.Logger.error("BindingDied to sytaVik");
			wahrscheinlich_vom_Anwender_gestartet();
		}

		@Override
		public void onNullBinding(ComponentName className)
		{
			MainApplication.Logger.error("onNullBinding xyyx");
			wahrscheinlich_vom_Anwender_gestartet();
		}
	}


	/**
	 * Appends one set per message. A Bundle without a parameter array still adds an ID but no
	 * parameter list, so the two lists then differ in length. A missing element ID is read as 0.
	 */
	void set_Parameters(Message msg) // alle Parameter werden gesetzt
    {
			if (msg.obj != null)
            {
                final Bundle bundle = (Bundle) msg.obj;
                final String[] pa = bundle.getStringArray(Externe_APPs_Konstanten.BUNDEL_Parameter);
                if (pa != null)
                {
                    parameters.add(Arrays.asList(pa));
                }
                final int id = bundle.getInt(Externe_APPs_Konstanten.BUNDEL_Element_ID);

                deviceids.add(id);
            }
    }



	/**
	 * Nothing is sent when Objektnamen is null. Element_ID goes in arg1, and names, types and
	 * flags travel as parallel arrays in the Bundle.
	 */
	void send_to_sytaVik_set_Objectname(int Element_ID, String[] Objektnamen, int[] ObjktTypes, int[] objectFlags)
	{
		Message msg = null;

		try
		{
			if (Objektnamen != null)
			{
				final Bundle bundle = new Bundle();
				bundle.putStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_NAME, Objektnamen);
				bundle.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Type, ObjktTypes);
				bundle.putIntArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Flag, objectFlags);
				msg = Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Objektname, Element_ID, 0, bundle);
			}

			if (msg != null)
			{
				send_to_sytaVik(msg);
			}
		}
		catch (Exception e)
		{
			MainApplication.Logger.error(TAG +  "Fehler be end_to_sytaVik_get_Parameter e:{}", String.valueOf(e));

		}
	}


	/**
	 * Sends a free text for the element given in arg1, such as "PING Initiated OK" after
	 * parameters arrive.
	 */
	void send_to_sytaVik_info(int Element_ID, final String text)
	{
		final Bundle bundle = new Bundle();
		bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Info, text);
		send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Info, Element_ID, 0, bundle));

	}



	/**
	 * The Integer is unboxed into arg1, and arg2 is 0.
	 */
	void send_to_sytaVik(int what, final Integer value)
	{
		send_to_sytaVik(Message.obtain(null, what, value, 0));
	}


    /**
     * Every message gets this service's Messenger as replyTo, so sytaVik can answer. A
     * RemoteException, for example when sytaVik's process is gone, is logged and the message is
     * lost.
     */
    void send_to_sytaVik(Message msg)
    {
        try
        {
            msg.replyTo = messenger;
            if (messenger_sytaVik != null)
            {
                messenger_sytaVik.send(msg);
            }
            else
            {
                MainApplication.Logger.error(TAG+ "could not send to sytaVik, what:{} messenger_sytaVik == null", msg.what);
            }
        }
        catch (RemoteException re)
        {
            MainApplication.Logger.error(TAG+ "exception sending to sytaVik, what:{}  e:", msg.what, re);
        }
    }



    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first
     * non-loopback IPv4 address. It returns null as soon as a non-loopback address has no host
     * address, and "" when nothing matches or when an exception is caught.
     */
    private String getLocalIpAddress()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (!address.isLoopbackAddress())
                    {
                        if (address.getHostAddress() == null)
                        {
                            return null;
                        }
                        final String ip = address.getHostAddress().toUpperCase();
                        // only IPv4 addresses are shown
                        if (address instanceof Inet4Address)
                        {
                            return ip;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            MainApplication.Logger.error("cannot determine local ip address: {}", String.valueOf(e));
        }
        return "";
    }




	/**
	 * Two instances exist, one on the main looper and one on the ping thread. Every message
	 * returns true, and any exception is logged rather than thrown, so one bad message does not
	 * end either looper.
	 */
	private class IncomingHandler implements Handler.Callback{


		@Override
        public boolean handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Notification: // logger files transferred
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));

                        break;


                    // Stopping the APP check here ends the parameter retries, and the counter
                    // reset lets a later check start from zero.
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Parameter: // parameters received from sytaVik
					{
                        MainApplication.Logger.info("got parameter.");
                        countVersuche = 0;
                        if (handler != null)
                        {
                            handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        }
                        set_Parameters(msg);
						// The ID just appended is the last one, so the name and info messages go
						// to the set that arrived now.
						final int element_ID = deviceids.size() - 1;
						String[] objectNames_tmp = new String[objectNames.length];
						for (int t = 0; t < objectNames.length; t++)
						{
							objectNames_tmp[t] = getResources().getString(objectNames[t]);
						}
						send_to_sytaVik_set_Objectname(deviceids.get(element_ID), objectNames_tmp, objectTypes, objectFlags);
						send_to_sytaVik_info(deviceids.get(element_ID), "PING Initiated OK");
					}
                    break;

                    // Null or empty entries are set to "0" in the local array, and only an error
                    // is logged. No object value is applied.
                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_set_Objektwerte: // object values from sytaVik
					{
                        try
                        {
                            final Bundle bu = (Bundle) msg.obj;
							String[] debug_Value = bu.getStringArray(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
							boolean[] debug_ObjIsCall = bu.getBooleanArray(Externe_APPs_Konstanten.BUNDEL_Objekt_update_nach_Extern_von_sytaVik);

							if ((debug_Value != null) && (debug_ObjIsCall != null))
							{
								MainApplication.Logger.error(TAG +  "Es sollen Objekte gesetzt werden, aber dieses Programm reagiert nicht auf Objekte wenn doch muss an dieser Stelle was gemacht werden");
								for (int i = 0; i < debug_Value.length; i++)
								{
									if (debug_Value[i] != null)
									{
										if (debug_Value[i].isEmpty())
										{
											debug_Value[i] = "0";
										}
									}
									else
									{
										debug_Value[i] = "0";
									}
								}
							}
						}
						catch (Exception e)
						{
							MainApplication.Logger.error(TAG+ "WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}", String.valueOf(e));
						}
					}
                    break;

                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_APP_beenden: // stop service
                        beende_Service();
                        break;

                    case WHAT_Extern.WHAT__sytaVik_____nach_EXTERN_Watchdog:
						// sytaVik answered the probe; re-arm it for 10 s later.
						handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
                    break;

                    // A Bundle without the level key passes a null level on to
                    // MainApplication.setLoggerLevel.
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_Logger_Level: // logger level
					{
						final Bundle bundle = (Bundle) msg.obj;
						final String level = bundle.getString(Externe_APPs_Konstanten.BUNDEL_Logger_Level);
						MainApplication.Logger.error(TAG + "Logger Level to Level: {}", level);
						MainApplication.setLoggerLevel(level);
					}
					break;

                    // Example: interval "5" gives 5000 ms, so the set's first ping runs 5 s after
                    // this message. A non-numeric interval throws, is logged, and that set never
                    // pings. A second set_parameter_end starts another loop for every set, because
                    // pending pings are not removed.
                    case WHAT_Extern.WHAT__sytaVik_____von__EXTERN_set_parameter_end: // start pinging for every parameter set
						for (int t = 0; t < parameters.size(); t++)
						{
							List<String> messageParameter = parameters.get(t);
							try
							{
								PingInterval = Integer.parseInt(messageParameter.get(INDEX_Parameter_Ping_Interval)) * 1000;
								// arg1 carries the set index used later by
								// getHostName_or_IP_Adresse and deviceids, arg2 the set's own
								// interval.
								pingHandler.sendMessageDelayed(Message.obtain(null, WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Ping_Interval, t, PingInterval), PingInterval);
							}
							catch (Exception e)
							{
								MainApplication.Logger.error(TAG + " Parameter Intervall fehlerhaft:{}", messageParameter.get(INDEX_Parameter_Ping_Interval));
							}
						}
						break;

                    // A message with what 123 is accepted and ignored instead of being logged as
                    // unknown.
                    case 123: // nothing to do
						break;

                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte: // request parameters again
						// The post-increment compares the old count: the first check arrives after
						// 10 s, then the counter values 0 to 3 each resend get_Parameter two seconds
						// apart, and the fifth check, at about 18 s, stops the service.
						if (countVersuche++ > 3)
						{
							MainApplication.Logger.error(TAG+ "service can only be started by sytaVik.");
							final Context context = getApplicationContext();
							final Toast toast = Toast.makeText(context, getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG);
							toast.show();
							// Ends the retry loop, since the teardown removes every pending
							// handler message.
							beende_Service();

						}
						else
						{
							MainApplication.Logger.info(TAG+ "load again Parameter.");
							send_to_sytaVik(Message.obtain(null, WHAT_Extern.WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
							handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);
						}
						break;



					// Armed for 22 s by each probe. If a reply re-arms the probe first, this
					// message is removed before it fires.
					case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt: // sytaVik did not answer in time
						MainApplication.Logger.error(TAG+ "sytaVik does not respond, finish service.");
						beende_Service();
                    break;

                    case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog: // check if sytaVik is still alive

                        // Only the first device ID is used as the liveness probe.
                        // Timer_Watchdog_gesamt ends the service after 22 s unless a reply re-arms
                        // Timer_Watchdog, which removes the pending Timer_Watchdog_gesamt before
                        // setting a new one.
                        if (!deviceids.isEmpty())
                        {
                            final Integer value = deviceids.get(0);
                            send_to_sytaVik(WHAT_Extern.WHAT__sytaVik_____von__EXTERN_Watchdog, value);
                            handler.removeMessages(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                            handler.sendEmptyMessageDelayed(WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000);
                        }
                        break;

					// watchDog is created in onStartCommand before this 25 s timer is scheduled,
					// so it is set when the message arrives.
					case WHAT_Extern.WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden:
					{
						watchDog.bind_to_WatchDog();  // empfange Nachrichten vom Watchdog
					}
					break;

					// Runs on the ping thread. Name lookup and the reachability wait block only
					// this thread, and sets are pinged one after another.
					case WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Ping_Interval: // ping
						{
						String HostName_or_IP_Adresse = getHostName_or_IP_Adresse(msg);

						// PING keeps its timing in static fields. Pings run one at a time on this
						// thread, so a start time is never mixed with another ping's end time.
						boolean result = PING.do_ping(HostName_or_IP_Adresse, 100);
						MainApplication.Logger.info("Ping wird ausgeführt:{}", result);


						// The time stays 0 when the host is not reached. Example: reachable after
						// 35 ms sends "1" and "35", unreachable sends "0" and "0".
						long TimeDiff = 0;
						if (result)
						{
							TimeDiff = PING.getPingTime();
						}


						String sendresult = "0";
						if (result)
						{
							sendresult = "1";
						}

						// msg.arg1 indexes both deviceids and parameters (through
						// getHostName_or_IP_Adresse), so it relies on both lists sharing the same
						// positions.
						sendValue_sytaVik(deviceids.get(msg.arg1), INDEX_Obj_PingStatus, sendresult);
						sendValue_sytaVik(deviceids.get(msg.arg1), INDEX_Obj_PingTime, Long.toString(TimeDiff));

						// Each ping reschedules itself with the same set index and interval. The
						// loop only ends when beende_Service quits the ping thread.
						pingHandler.sendMessageDelayed(Message.obtain(null, WHAT_Extern.WHAT__EXTERN________nach_EXTERN_Timer_Ping_Interval, msg.arg1, msg.arg2), msg.arg2);


					}
					break;


                    default:
                        MainApplication.Logger.error(TAG+ "unknown message, what:{}", msg.what);
                    break;
                }
            }

            catch (Exception e)
            {
                MainApplication.Logger.error(TAG+ "fatal error, what:{}, e:", msg.what, e);

            }
            return true;
        }
    }










	/**
	 * Measures a ping with static start and end timestamps, read through getPingTime after a
	 * successful do_ping.
	 */
	public static class PING
	{
		static long TimeStart;
		static long TimeEnd;
		static String MyHost_or_IpAdr;

		/**
		 * Any failure, including an unknown host name, returns false. The timer starts before the
		 * name lookup, so a resolved hostname's lookup time is part of the measured time.
		 */
		public static boolean do_ping(String host_or_ipaddress, long Timeout)
		{

			boolean result = false;
			MyHost_or_IpAdr = host_or_ipaddress;
			try
			{
				TimeStart = System.currentTimeMillis();
				InetAddress inet = InetAddress.getByName(MyHost_or_IpAdr);
				{
					// isReachable waits up to 200 ms. TimeEnd is set only when it returns, so
					// after an exception it keeps the previous ping's value.
					result = inet.isReachable(200);
					TimeEnd = System.currentTimeMillis();
				}

			}
			catch (Exception e)
			{
				result = false;
			}

			return result;
		}


		/**
		 * Milliseconds between the last start and end, valid only after a do_ping that returned
		 * true.
		 */
		public static long getPingTime()
		{
			return TimeEnd - TimeStart;
		}
	}

}
