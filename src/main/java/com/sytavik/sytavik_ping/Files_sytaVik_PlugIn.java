/*
 * Replaces the files kept in shared storage under Documents/_sytaVik/Logger/ with copies of given
 * files, using MediaStore through the app's ContentResolver. copyLoggerFiles first lists every
 * entry whose relative path is that folder and deletes each one by name, then inserts one new
 * entry per file and streams its bytes into it. getCursor supplies the listing. getUriFromFile
 * filters that listing by display name to build an entry's content URI, in the collection that
 * getMineTypeAndContentUri picks from the file extension. Errors are logged and swallowed, so one
 * failed delete or copy does not stop the others.
 */
package com.sytavik.sytavik_ping;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

public class Files_sytaVik_PlugIn {
    /**
     * Obtained once in the constructor; every query, insert, delete and stream open goes through
     * it.
     */
    private final ContentResolver contentResolver;
    /**
     * The trailing slash lets "Logger/" be appended directly. Inserts and queries use it under the
     * Documents directory; the delete path for Android below 10 uses it under the external storage
     * root.
     */
    public final String FILE_NAME_ROOT = "_sytaVik/";

    /**
     * Prefix for every log message; the constructor may replace it and always appends a separator.
     */
    private String TAG = getClass().getName();

    public Files_sytaVik_PlugIn(@NonNull Context mContext) {
        contentResolver = mContext.getContentResolver();
        //-------------------------------------------------------------------------- TAG TAG
        Class <?> enclosingClass = getClass().getEnclosingClass();
        // Objects.requireNonNullElseGet needs API 30, hence the guard; below it TAG keeps the
        // class name. A top-level class has no enclosing class, so its own class name is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            TAG =  Objects.requireNonNullElseGet(enclosingClass, this::getClass).getName();
        }
        // Added on every API level, so a log line reads, for example,
        // "com.sytavik.sytavik_ping.Files_sytaVik_PlugIn : getCursor e:".
        TAG += " : ";
        //-------------------------------------------------------------------------- TAG TAG
    }

    /**
     * Clears the folder before copying. A null or empty array still clears it but copies nothing.
     */
    public void copyLoggerFiles(File[] files) {
        //---------------------------------------------------- delete alle Files in Dir_Root   ----------------------
        delAllFilesInDir(MediaStore.Files.getContentUri("external"),Environment.DIRECTORY_DOCUMENTS);
        //---------------------------------------------------- kopiere Files in Dir_Root   --------------------------
        if (files != null) {
            for (File file :files) {
                copyFilesLogger(file);
            }
        }
    }

    /**
     * Returns a cursor over DISPLAY_NAME and _ID for the Logger folder under Dir_Root, or null
     * when the query throws. The caller owns the cursor and must close it.
     */
    private Cursor getCursor(Uri uri_FileTyp, String Dir_Root) {
        try {
            // RELATIVE_PATH must match exactly, including the trailing slash, for example
            // "Documents/_sytaVik/Logger/". This is the same path copyFilesLogger writes to.
            String[] selectionArgs = new String[]{Dir_Root + File.separator + FILE_NAME_ROOT + "Logger/"};
            final String PROJECTION[] = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};
            String selection = MediaStore.MediaColumns.RELATIVE_PATH+"=?";
           // ContentResolver.query can also return null itself; callers treat that the same as a
           // failed query.
           return contentResolver.query(uri_FileTyp, PROJECTION, selection, selectionArgs, null);
        } catch (Exception e) {
            MainApplication.Logger.error("{}getCursor e:",TAG, e);
        }
        return null;
    }

    private void delAllFilesInDir (@NonNull Uri uri_FileTyp, String Dir_Root) {
        Cursor cursor = getCursor(uri_FileTyp, Dir_Root);
        if (cursor == null) {   // FileTyp nicht vorhanden
            return;
        }
        // Each name is looked up again through deleteFileSytavik, so one name costs one more
        // query.
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            // deleteFileSytavik always searches under Documents, whatever Dir_Root was passed
            // here, and searches in the collection chosen from the name's extension.
            deleteFileSytavik(cursor.getString(columnIndex));
        }
        cursor.close();
    }

    /**
     * Holds only the collection URI; null means the extension was not recognised or the name was
     * null.
     */
    static class MineTypeAndContentUri {
        Uri contentUri = null;
    }

    private MineTypeAndContentUri getMineTypeAndContentUri(String filenname) {
        MineTypeAndContentUri result = new MineTypeAndContentUri();
        try {
            // Extensions not listed here, including upper-case ones, leave contentUri null.
            switch (getExtension(filenname)) {
                case "zip" :
                case "txt" :
                case "log" :
                case "csv" :
                case "html":
                case "css":
                case "xml": {
                    result.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                }
                // Image extensions map to the Images collection. mp3, wav and mp4 below all map to
                // the Audio collection.
                case "jpg" :
                case "png" :
                case "jpeg": {
                        result.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                }
                case "mp3" :
                case "wav" :
                case "mp4": {
                    result.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}getMineTypeAndContentUri Filenname:{}   e:{}",TAG,filenname, e.getMessage());
        }
        return result;
    }

    private @Nullable Uri getUriFromFile(Uri uriFile , String filenname, String Dir_Root)  {
        Cursor cursor = getCursor (uriFile, Dir_Root);
        if (cursor == null) {   // FileTyp nicht vorhanden
            return null;
        }
        // Try-with-resources on the existing variable closes the cursor on every exit, including
        // the early return of a match.
        try (cursor) {
            // Find the entry whose name matches, ignoring case
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                String displayName = cursor.getString(columnIndex);
                // Locale.ROOT keeps lower-casing independent of the device language. A null
                // display name throws, is caught below, and yields null.
                if (!displayName.toLowerCase(Locale.ROOT).equals(filenname.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                //--------- Here both correct URI (Type and Id) ---------
                return ContentUris.withAppendedId(uriFile, id);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}getUri e:{}",TAG, e.getMessage());
        }
        return null;
    }

    private void deleteFileSytavik(String filenname) {
        // Q is Android 10 (API 29). Below it, the path is built from the external storage root,
        // for example the root followed by "/_sytaVik/Logger/app.log".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File loggerFile = new File(Environment.getExternalStorageDirectory() +
                    File.separator + FILE_NAME_ROOT + "Logger/" + filenname);
            try {
                if (loggerFile.exists()) {
                    // File.delete reports failure by returning false rather than throwing, so the
                    // result is checked.
                    if (!loggerFile.delete()) {
                        MainApplication.Logger.error("{}deleteFileSytavik ",TAG);
                    }
                }
            } catch (Exception e) {
                MainApplication.Logger.error("{}deleteFileSytavik  e: {}",TAG, e.getMessage());
            }
        } else {
            MineTypeAndContentUri mineTypeAndContentUri = getMineTypeAndContentUri(filenname);
            // A null result, because nothing matched or the lookup failed, means nothing is
            // deleted.
            Uri uri = getUriFromFile(mineTypeAndContentUri.contentUri, filenname, Environment.DIRECTORY_DOCUMENTS);
            if (uri != null) {
                try {
                    // The URI already names one entry by its ID, so no where clause or arguments
                    // are needed.
                    contentResolver.delete(uri, null, null);
                } catch (Exception e) {
                    MainApplication.Logger.error("{}deleteFileSytavik  e: {}",TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the text after the last dot, keeping its case. "a.b.txt" gives pos 3 and "txt". A
     * name with no dot, or whose only dot is at index 0 such as ".log", gives "". A name ending in
     * a dot also gives "".
     */
    private String getExtension(String fileName) {
        String ext = "";
        int pos = fileName.lastIndexOf('.');
        if (pos > 0) {
            ext = fileName.substring(pos + 1);
        }
        return ext;
    }

    private void copyFilesLogger (File file) {
        OutputStream outStream = null;
        InputStream inStream = null;
        String mineType = null;
        String filename = file.getName();
        // Only txt, log and zip get a MIME type; for any other extension mineType stays null and
        // is stored that way.
        switch (getExtension(filename)) {
            case "txt": mineType = "text/plain";break;
            case "log": mineType = "text/plain";break;
            case "zip": mineType = "application/zip";break;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mineType);
            // This is the same relative path getCursor matches, so the next copyLoggerFiles call
            // finds and deletes these entries.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, (Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/"));
            Uri externalUri = MediaStore.Files.getContentUri("external");
            Uri uri = contentResolver.insert(externalUri, values);
            // insert can return null. requireNonNull turns that into a NullPointerException, which
            // the general catch below logs, so nothing is copied. Mode "rwt" opens the entry for
            // writing and truncates it.
            outStream = contentResolver.openOutputStream(Objects.requireNonNull(uri),"rwt");
            inStream = new FileInputStream(file);
            byte[] buffer = new byte[4096]; // To hold file contents
            int bytes;
            // read returns -1 at end of file, which ends the loop. The file is copied in 4096-byte
            // chunks, so a 10000-byte file is written as 4096, 4096 and 1808 bytes. A null output
            // stream skips the loop.
            while ((bytes = inStream.read(buffer)) > 0 && outStream != null) {
                outStream.write(buffer, 0, bytes);
            }
        } catch (FileNotFoundException e) {
            MainApplication.Logger.error("{}copyFilesLogger File not found  e:{}",TAG, e.getMessage());
        } catch (Exception e){
            MainApplication.Logger.error("{}copyFilesLogger   e:{}",TAG, e.getMessage());
        } finally {
            // Runs whether the copy succeeded or failed, closing whichever streams were opened.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();}
            } catch (IOException e){
                MainApplication.Logger.error("{}copyFilesLogger close Strean Filenname:{}   e:{}",TAG,filename, e.getMessage());
            }
        }
    }
}
