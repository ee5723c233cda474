/*
 * Holds the fixed strings and integers that both sides of a message exchange must agree on: key
 * strings for bundle entries, action strings, notification channel identifiers, integer message
 * codes, bit flags and object type numbers. The class has no state and no methods; other code
 * reads these values directly, so changing one changes what every user of the constant sends or
 * expects.
 */
package com.sytavik.sytavik_ping;

public class Externe_APPs_Konstanten {
    /**
     * Receivers look up entries by these key strings, not by constant names. The strings differ
     * from the names in places: the "_nach_Extern_" constants hold "..._from_sytaVik".
     */
    static final String BUNDEL_APP_Name = "APP_Name";
    static final String BUNDEL_Logger_Level = "Logger_Level";
    static final String BUNDEL_Service_Name = "Service_Name";
    static final String BUNDEL_Package_Name = "Package_Name";
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";
    static final String BUNDEL_Objekt_Type = "Objekt_Type";
    static final String BUNDEL_Element_ID = "Element_ID";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Parameter = "Parameter";
    static final String BUNDEL_Objekt_Info = "Info";
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";

    /**
     * Fields declared in an interface are implicitly public, static and final, so these values and
     * the action strings below cannot be reassigned even though the final keyword is absent.
     */
    public interface NOTIFICATION_ID {
        public static String NOTIFICATION_Channel_ID = "sytaVik";
        public static int NOTIFICATION_Channel_ID_integer = 201;
    }

    public interface ACTION {
        public static String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";
        public static String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";
        public static String STOP_Service = "StopService";

        public static String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";
    }

    /**
     * The timer codes lie at 1000 and above, and the other codes lie between 100 and 126, so the
     * two groups never share a value. Every code in this class is distinct, which code that
     * switches on them relies on.
     */
    public static class WHAT_Extern {
        /**
         * Only this code is public; the rest have package access and can be used only inside
         * com.sytavik.sytavik_ping.
         */
        public static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden = 1023;

        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 1000;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Ping_Interval = 1003;

        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;

        static final int WHAT__sytaVik_____von__EXTERN_set_Info = 103;
        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt = 101;
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter = 102;

        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;
        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;

        //  Message für Watchdog
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;                                // Message sytaVik -> APP -> sytaVik Kommunikation mit Watchdog
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog = 120;

        static final int WHAT__sytaVik_____von__EXTERN_set_Objektname = 107;
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end = 122;
        static final int WHAT__sytaVik_____von__EXTERN_no_License = 123;
        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level = 126;

    }

    /**
     * Each flag is a different single bit, so flags can be combined with OR and tested with AND
     * without one masking another.
     */
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 0x01;
    private static final int KOMMUNIKATIONS_FLAG_Lesen = 0x02;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 0x08;

    static final int KOMMUNIKATIONS_help_lesen = 11;

    /**
     * Only OBJEKT_TYPE_DPT14 is public; OBJEKT_TYPE_DPT1 is visible inside this package only.
     */
    static final int OBJEKT_TYPE_DPT1 = 1;
    public static final int OBJEKT_TYPE_DPT14 = 14;
}
