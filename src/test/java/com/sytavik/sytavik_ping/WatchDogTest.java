/*
 * Checks the plug-in's side of the watchdog against the WatchDogStandIn that Phone binds: the
 * sign-on 25 s after launch, the acknowledgement of a poll, a new bind after the watchdog app is
 * launched, and the unbind on a stop after the connection was reported lost.
 */
package com.sytavik.sytavik_ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.sytavik.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
    /**
     * The two trailing spaces belong to the printed line, so times() matches only with them.
     */
    private static final String SIGN_ON = "watchdog <- 1000 sign-on Value=com.sytavik.sytavik_ping BundleAppName=sytaVik Ping V1.0  ";
    private final Phone phone = new Phone();

    @Test
    public void signsOnAfter25SecondsAndAnswersThePoll() {
        phone.prepare(true, new String[]{"60", "127.0.0.1", ""});
        phone.launch();
        phone.runFor(26);
        // Launch happens at 0 s, so the sign-on carries 25.0.
        assertEquals(List.of(25.0), phone.times(SIGN_ON));
        phone.event("poll");
        assertEquals(1, phone.times("watchdog <- 1003 acknowledge Value=sytaVik Ping BundleAppName=sytaVik Ping V1.0  ").size());
    }

    @Test
    public void timerStartLaunchesTheWatchdogAppAndBindsTwoSecondsLater() {
        phone.prepare(true, new String[]{"60", "127.0.0.1", ""});
        phone.launch();
        phone.runFor(26);
        phone.event("timerstart");
        // The launch time is read back because the second sign-on is expected exactly 2 s after
        // it.
        final double launched = phone.times("watchdog app launched: Start=APP Finish=null").get(0);
        phone.runFor(3);
        assertEquals(List.of(25.0, launched + 2), phone.times(SIGN_ON));
    }

    /** The watchdog's process ends, so Android reports the connection lost; the bind is still held. */
    @Test
    public void aStopAfterTheWatchdogConnectionWasLostStillUnbindsFromIt() {
        phone.prepare(true, new String[]{"60", "127.0.0.1", ""});
        phone.launch();
        phone.runFor(26);
        // Only the connection whose class name contains WatchDog is told that it was lost; the one
        // to sytaVik stays up.
        for (ServiceConnection connection : shadowOf(phone.app).getBoundServiceConnections()) {
            if (connection.getClass().getName().contains("WatchDog")) {
                connection.onServiceDisconnected(Phone.WATCHDOG);
            }
        }
        phone.event("105");
        assertEquals(1, phone.times("the app unbinds from the watchdog").size());
        // Once the connection is lost, the test expects only the unbind and no sign-off message.
        assertTrue(phone.times("sign-off").isEmpty());
    }
}
