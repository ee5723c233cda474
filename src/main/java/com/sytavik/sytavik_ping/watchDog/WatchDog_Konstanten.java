/*
 * Message codes and Bundle or extra keys shared with the watchdog app: "To" codes are handled by
 * WatchDog's IncomingHandler, "From" codes go to the watchdog service, and the strings are keys
 * and values.
 */
package com.sytavik.sytavik_ping.watchDog;

public class WatchDog_Konstanten {

    //Nachrichten, die sytaVik empfängt:
    static final int WatchDog___To_____WatchDog_Timer_Start = 100;
    /**
     * Posted only by this app's own handler, 2000 ms after a timer start, to trigger the bind.
     */
    static final int WatchDog___To_____WatchDog_Timer_Start_Teil_2 = 101;
    static final int WatchDog___To_____Clint_Request = 1004;

    //Nachrichten, die von sytaVik an sytaVik_WatchDog geschickt werden:
    static final int WatchDog___From___Clint_Anmeldung = 1000;
    static final int WatchDog___From___Clint_Abmeldung = 1001;
    static final int WatchDog___From___Clint_Acknowledge = 1003;
    //Weitere
    public static final String BundleStart = "Start";

    public static final String Start_durch_anderes_APP = "APP";
    public static final String Start_durch_von_WatchDog = "WatchDog";

    /**
     * Extra key used when deregistering, paired with the same Start_durch_anderes_APP value as
     * BundleStart.
     */
    public static final String BundleFinish = "Finish";

    public static final String BundleNameValue = "Value";
    public static final String BundleAppName = "BundleAppName";


}
