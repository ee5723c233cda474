// Stand-in for the host app sytaVik (com.sytavik.sytavik), for the start run and the tests only.
package com.sytavik.stubs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the home-automation app sytaVik (com.sytavik.sytavik), which is not to be had
 * here: its service Service_externe_Apps, as far as the plug-in speaks to it over Messengers. It
 * answers 102 with the parameter sets (100 each, then 122) and binds to the plug-in, answers 119
 * with 120, prints what it receives, and sends what it is told.
 */
public class SytaVikStandIn {
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final Phone phone;
    private final List<String[]> sets;
    private Messenger plugIn;
    private boolean silent;
    private boolean bound;

    SytaVikStandIn(Phone phone, List<String[]> sets) {
        this.phone = phone;
        this.sets = sets;
    }

    private boolean handle(Message msg) {
        final Bundle bundle = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        switch (msg.what) {
            case 102:
                phone.say("sytaVik <- 102 APP_Name=%s Package_Name=%s Service_Name=%s", bundle.getString("APP_Name"),
                        bundle.getString("Package_Name"), bundle.getString("Service_Name"));
                if (silent) {
                    break;
                }
                plugIn = msg.replyTo;
                for (int i = 0; i < sets.size(); i++) {
                    final Bundle parameter = new Bundle();
                    parameter.putStringArray("Parameter", sets.get(i));
                    parameter.putInt("Element_ID", i + 1);
                    send(Message.obtain(null, 100, parameter));
                }
                send(Message.obtain(null, 122));
                if (!bound) {
                    // sytaVik takes over: it binds to the plug-in's service named in the bundle
                    bound = true;
                    final Intent intent = new Intent().setClassName(bundle.getString("Package_Name"), bundle.getString("Service_Name"));
                    plugIn = new Messenger(phone.bindPlugIn(intent));
                }
                break;
            case 107:
                phone.say("sytaVik <- 107 Element_ID=%d names=%s types=%s flags=%s", msg.arg1,
                        Arrays.toString(bundle.getStringArray("Objekt_NAME ")), Arrays.toString(bundle.getIntArray("Objekt_Type")),
                        Arrays.toString(bundle.getIntArray("Objekt_Flag")));
                break;
            case 103:
                phone.say("sytaVik <- 103 Element_ID=%d info=%s", msg.arg1, bundle.getString("Info"));
                break;
            case 101:
                phone.say("sytaVik <- 101 Element_ID=%d object=%d value=%s", msg.arg1, msg.arg2, bundle.getString("Objekt_Wert_to_sytaVik"));
                break;
            case 119:
                phone.say("sytaVik <- 119 Element_ID=%d%s", msg.arg1, silent ? " (silent)" : ", answers 120");
                if (!silent) {
                    plugIn = msg.replyTo;
                    send(Message.obtain(null, 120));
                }
                break;
            default:
                phone.say("sytaVik <- %d", msg.what);
        }
        return true;
    }

    /** "105", "126=LEVEL", "108", "123" are sent to the plug-in; "silent" stops answering 102 and 119. */
    void command(String command) {
        phone.say("sytaVik: %s", command);
        final Bundle bundle = new Bundle();
        if (command.equals("silent")) {
            silent = true;
        } else if (command.startsWith("126=")) {
            bundle.putString("Logger_Level", command.substring(4));
            send(Message.obtain(null, 126, bundle));
        } else if (command.equals("108")) {
            bundle.putStringArray("Objekt_Wert_from_sytaVik", new String[]{"1", ""});
            bundle.putBooleanArray("Objekt_update_from_sytaVik", new boolean[]{true, false});
            send(Message.obtain(null, 108, bundle));
        } else {
            send(Message.obtain(null, Integer.parseInt(command)));
        }
    }

    private void send(Message msg) {
        try {
            msg.replyTo = messenger;
            plugIn.send(msg);
        } catch (RemoteException | RuntimeException e) {
            phone.say("sytaVik: cannot send %d: %s", msg.what, e);
        }
    }
}
