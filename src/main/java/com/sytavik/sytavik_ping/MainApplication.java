package com.sytavik.sytavik_ping;

import android.app.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

/**
 * Holds the logger of the whole app. The log files (*.txt, see assets/logback.xml) go into the
 * folder that the system property named by R.string.key_LogHome points at.
 */
public class MainApplication extends Application {

    public static Logger Logger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The folder is set before logback reads assets/logback.xml, which names it; the copy
        // action of ServiceFramework reads the same property.
        System.setProperty(getString(R.string.key_LogHome), new File(getFilesDir(), "logs").getAbsolutePath());
        // logback may have been set up before the property was there, so it reads its file again.
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();
        try {
            new ContextInitializer(loggerContext).autoConfig();
        } catch (Exception e) {
            android.util.Log.e("MainApplication", "logback configuration failed", e);
        }
        Logger = LoggerFactory.getLogger("sytaVik_Ping");
        Logger.info("MainApplication : onCreate");
    }

    /**
     * Sets the level of the root logger at run time; a name that is no level ("DEBUG", "INFO",
     * ...) sets DEBUG.
     */
    public static void setLoggerLevel(String level) {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.toLevel(level));
    }
}
