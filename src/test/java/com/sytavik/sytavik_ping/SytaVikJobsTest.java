package com.sytavik.sytavik_ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sytavik.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SytaVikJobsTest {
    private final Phone phone = new Phone();

    /**
     * prepare has to come first, because it registers the binds that the launch's service start
     * uses.
     */
    private void start(String[]... sets) {
        phone.prepare(true, sets);
        phone.launch();
    }

    @Test
    public void silentSytaVikGetsTheRetriesThenToastAndStop() {
        phone.prepare(true);
        // Sent before launch, so sytaVik never answers even the first 102.
        phone.event("silent");
        phone.launch();
        phone.runFor(20);
        // Expected: the first request at launch, retries at 10, 12, 14 and 16 s, then at 18 s the
        // toast and the service stopping itself.
        assertEquals(List.of(0.0, 10.0, 12.0, 14.0, 16.0), phone.times(
                "sytaVik <- 102 APP_Name=sytaVik Ping Package_Name=com.sytavik.sytavik_ping Service_Name=com.sytavik.sytavik_ping.ServiceFramework"));
        assertEquals(List.of(18.0), phone.times("toast \"sytaVik Ping can only be started by sytaVik\""));
        assertEquals(List.of(18.0), phone.times("service stopped"));
    }

    @Test
    public void eachParameterSetRegistersItsObjects() {
        start(new String[]{"5", "127.0.0.1", ""}, new String[]{"3", "", "localhost"});
        for (int id = 1; id <= 2; id++) {
            assertEquals(1, phone.times("sytaVik <- 107 Element_ID=" + id + " names=[Ping Status, Ping Time] types=[1, 14] flags=[11, 11]").size());
            assertEquals(1, phone.times("sytaVik <- 103 Element_ID=" + id + " info=PING Initiated OK").size());
        }
    }

    /** "nohost..invalid" fails in the resolver itself, without a query on the network. */
    @Test
    public void eachSetIsPingedAtItsOwnInterval() {
        // The third set's interval "x" is no number; the test expects no values for element 3
        // while the other two sets keep running.
        start(new String[]{"5", "127.0.0.1", ""}, new String[]{"3", "", "nohost..invalid"}, new String[]{"x", "127.0.0.1", ""});
        phone.runFor(15.5);
        assertEquals(List.of(5.0, 10.0, 15.0), phone.times("Element_ID=1 object=0 value=1"));
        assertEquals(3, phone.lines.stream().filter(line -> line.matches(".*Element_ID=1 object=1 value=[0-9]+")).count());
        // The host cannot resolve, so status and time are both 0 every 3 s; 15.5 s makes sure the
        // tick at 15 s is included.
        assertEquals(List.of(3.0, 6.0, 9.0, 12.0, 15.0), phone.times("Element_ID=2 object=0 value=0"));
        assertEquals(List.of(3.0, 6.0, 9.0, 12.0, 15.0), phone.times("Element_ID=2 object=1 value=0"));
        assertTrue(phone.times("Element_ID=3 object").isEmpty());
    }

    @Test
    public void bindClosesMainActivityAndTheProbeStopsTheServiceWithout120() {
        start(new String[]{"60", "127.0.0.1", ""});
        // sytaVik's bind at launch closes MainActivity at once.
        assertEquals(List.of(0.0), phone.times("MainActivity closed"));
        phone.runFor(15);
        assertEquals(List.of(10.0), phone.times("sytaVik <- 119 Element_ID=1, answers 120"));
        phone.event("silent");
        phone.runFor(30);
        assertEquals(List.of(20.0), phone.times("sytaVik <- 119 Element_ID=1 (silent)"));
        // 22 s after the unanswered 119
        assertEquals(List.of(42.0), phone.times("service stopped"));
    }

    @Test
    public void commandsSetTheLoggerLevelAndKeepTheServiceRunning() throws Exception {
        start(new String[]{"60", "127.0.0.1", ""});
        // ERROR lies above WARN, so the warning that follows must not reach the file; 108 and 123
        // must leave the service running.
        phone.event("126=ERROR");
        MainApplication.Logger.warn("warning after 126");
        phone.event("108");
        phone.event("123");
        assertNotNull(phone.service);
        assertFalse(phone.logText().contains("warning after 126"));
    }

    @Test
    public void stopsEndThePingsAndSignOffTheWatchdogButATimeoutDoesNot() {
        // Each stop gets a fresh Phone, so lines and services from an earlier stop are not
        // counted.
        for (String stop : new String[]{"105", "stopforeground", "StopService", "unbind", "timeout"}) {
            final Phone phone = new Phone();
            phone.prepare(true, new String[]{"2", "127.0.0.1", ""});
            phone.launch();
            // 26 s lets the sign-on at 25 s happen first, so there is something to sign off.
            phone.runFor(26);
            phone.event(stop);
            assertNull(stop, phone.service);
            assertNull(stop, phone.notification());
            final int pings = phone.times("object=0").size();
            // With a 2 s interval, five more seconds would add pings if any were still scheduled.
            phone.runFor(5);
            assertEquals(stop, pings, phone.times("object=0").size());
            // A timeout is expected to give no sign-off, no watchdog app launch and no watchdog
            // unbind, while every stop unbinds from sytaVik exactly once.
            final int signOffs = stop.equals("timeout") ? 0 : 1;
            assertEquals(stop, signOffs, phone.times("watchdog <- 1001 sign-off Value=sytaVik Ping").size());
            assertEquals(stop, signOffs, phone.times("watchdog app launched: Start=null Finish=APP").size());
            assertEquals(stop, signOffs, phone.times("the app unbinds from the watchdog").size());
            assertEquals(stop, 1, phone.times("the app unbinds from sytaVik").size());
        }
    }
}
