package com.sytavik.sytavik_ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sytavik.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CopyLoggerFilesTest {
    private final Phone phone = new Phone();

    /** Name and content of each copy in Documents/_sytaVik/Logger/, read back through the media store. */
    private List<String> copies() throws Exception {
        final List<String> copies = new ArrayList<>();
        // The selection "column=?" is the only form MediaStoreStandIn.query understands; the
        // projection puts the id second, which is why it is read with cursor.getLong(1).
        try (Cursor cursor = phone.app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Documents/_sytaVik/Logger/"}, null)) {
            while (cursor.moveToNext()) {
                try (InputStream in = phone.app.getContentResolver().openInputStream(
                        MediaStore.Files.getContentUri("external", cursor.getLong(1)))) {
                    copies.add(cursor.getString(0) + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return copies;
    }

    private String action() {
        final Notification notification = phone.notification();
        // Title followed by the colour as eight hex digits, for example "OK #FFF57C00"; %08X keeps
        // the alpha digits of the negative int.
        return notification.actions[0].title + String.format(" #%08X", notification.color);
    }

    @Test
    public void copyActionCopiesTheLogFilesAndShowsOkForOneSecond() throws Exception {
        phone.prepare(true);
        phone.launch();
        phone.event("copy");
        assertEquals(List.of("sytavik_ping.txt:" + phone.logText()), copies());
        assertEquals("OK #FFF57C00", action());
        // One simulated second later the test expects the copy title and the other colour again.
        phone.runFor(1);
        assertEquals("copy logger files #FF2E7D32", action());
    }

    @Test
    public void secondCopyReplacesTheEarlierCopies() throws Exception {
        phone.prepare(true);
        phone.launch();
        final File extra = new File(System.getProperty(phone.app.getString(R.string.key_LogHome)), "extra.log");
        // extra.log sits beside the .txt log in the log folder, so the first copy is expected to
        // hold two files.
        Files.write(extra.toPath(), "extra".getBytes(StandardCharsets.UTF_8));
        phone.event("copy");
        assertEquals(2, copies().size());
        // With extra.log gone, a second copy may leave only sytavik_ping.txt, which shows that the
        // earlier copies were removed.
        assertTrue(extra.delete());
        phone.event("copy");
        assertEquals(List.of("sytavik_ping.txt:" + phone.logText()), copies());
    }

    @Test
    public void copySendsNoSecondParameterRequest() {
        // One set pinged every 5 s. Pings at 5 to 30 s show that the copy left the schedule alone,
        // and single 102 and 107 lines show no new registration.
        phone.prepare(true, new String[]{"5", "127.0.0.1", ""});
        phone.launch();
        phone.event("copy");
        phone.runFor(30);
        assertEquals(1, phone.times("sytaVik <- 102").size());
        assertEquals(1, phone.times("sytaVik <- 107").size());
        assertEquals(List.of(5.0, 10.0, 15.0, 20.0, 25.0, 30.0), phone.times("Element_ID=1 object=0"));
    }
}
