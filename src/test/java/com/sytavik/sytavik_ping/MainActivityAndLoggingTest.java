/*
 * Checks the start from the launcher: the foreground notification that the service posts,
 * MainActivity's status text when sytaVik is missing, and that the app's logger writes .txt files
 * and follows a level set at run time.
 */
package com.sytavik.sytavik_ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.sytavik.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAndLoggingTest {
    private final Phone phone = new Phone();

    @Test
    public void launcherStartPostsTheForegroundNotificationWithVersionAndCopyAction() {
        phone.prepare(true);
        phone.launch();
        // 201 is the notification id that Phone.notification() reads as well.
        assertEquals(201, shadowOf(phone.service.get()).getLastForegroundNotificationId());
        final Notification notification = phone.notification();
        assertEquals("sytaVik Ping V1.0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text carries the device's address, which differs from machine to machine, so only
        // its form is checked.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("IP address: [0-9.]*"));
        assertTrue(notification.getLargeIcon() != null);
        assertEquals("copy logger files", notification.actions[0].title.toString());
    }

    @Test
    public void withoutSytaVikMainActivityShowsKeinSytavik() {
        phone.prepare(false);
        phone.launch();
        // Phone.show prints MainActivity's status text whenever it changes, so the last printed
        // line holds it.
        assertTrue(phone.lines.get(phone.lines.size() - 1).endsWith("MainActivity shows \"sytaVik is not installed: this plug-in works only with sytaVik.\""));
    }

    @Test
    public void loggerWritesTxtFilesAndFollowsTheLevel() throws Exception {
        phone.prepare(true);
        // Written before the level is raised, so the DEBUG line must be in the file; after WARN
        // only the warning may pass the root logger.
        MainApplication.Logger.debug("line at DEBUG");
        MainApplication.setLoggerLevel("WARN");
        MainApplication.Logger.info("line at INFO");
        MainApplication.Logger.warn("line at WARN");
        final String log = phone.logText();
        assertTrue(log.contains("line at DEBUG"));
        assertFalse(log.contains("line at INFO"));
        assertTrue(log.contains("line at WARN"));
    }
}
