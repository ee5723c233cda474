// Stand-in for the watchdog app (com.sytavik.sytavik_watchdog), for the start run and the tests only.
package com.sytavik.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the watchdog app com.sytavik.sytavik_watchdog, which is not to be had here: its
 * running service Service_WatchDog. It prints sign-on (1000), acknowledgement (1003) and sign-off
 * (1001), and sends the poll 1004 or Timer_Start 100 to the client that signed on.
 */
public class WatchDogStandIn {
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final Phone phone;
    private Messenger client;

    WatchDogStandIn(Phone phone) {
        this.phone = phone;
    }

    private boolean handle(Message msg) {
        final Bundle bundle = (Bundle) msg.obj;
        final String name = msg.what == 1000 ? "sign-on" : msg.what == 1001 ? "sign-off" : msg.what == 1003 ? "acknowledge" : "?";
        phone.say("watchdog <- %d %s Value=%s BundleAppName=%s", msg.what, name, bundle.getString("Value"), bundle.getString("BundleAppName"));
        if (msg.what == 1000) {
            client = msg.replyTo;
        }
        return true;
    }

    /** 1004 polls the client, 100 is Timer_Start. */
    void send(int what) {
        phone.say("watchdog: sends %d", what);
        try {
            client.send(Message.obtain(null, what));
        } catch (RemoteException | RuntimeException e) {
            phone.say("watchdog: cannot send %d: %s", what, e);
        }
    }
}
