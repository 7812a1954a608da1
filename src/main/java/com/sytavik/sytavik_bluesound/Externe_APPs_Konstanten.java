/*
 * Holds only static constants: Bundle keys, message codes in a nested class, object type codes,
 * bit masks for communication flags, and notification action strings with a channel id. The only
 * derived values are the two combined flag masks, which are compile-time constants.
 */
package com.sytavik.sytavik_bluesound;

/**
 * Bundle keys and message codes shared with sytaVik over the Messenger. A value changed here has
 * to change on the receiving side too.
 */
class Externe_APPs_Konstanten
{

    //Bundles Namen
    static final String BUNDEL_Logger_Level = "Logger_Level";
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";
    /**
     * The key ends in a space, and any lookup must use this exact string, space included.
     */
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";
    static final String BUNDEL_Objekt_Type = "Objekt_Type";
    static final String BUNDEL_Element_ID = "Element_ID";
    static final String BUNDEL_Name_from_WebView = "Name_WebView";
    static final String BUNDEL_URL_from_WebView = "URL_WebView";
    static final String BUNDEL_Parameter = "Parameter";
    static final String BUNDEL_Objekt_Info = "Info";
    static final String BUNDEL_Service_Name = "Service_Name";
    static final String BUNDEL_APP_Name_ggf_Geraet = "Geraet";
    static final String BUNDEL_APP_Name = "APP_Name";
    static final String BUNDEL_Package_Name = "Package_Name";

    /**
     * Codes in the 100s are exchanged with sytaVik. Codes from 1000 are queued on the local
     * framework handler, as DeviceMain does with 1003 and 1004.
     */
    static class WHAT_Extern
    {
        //Nachrichtenbude Nummern
    static final int WHAT__sytaVik_____von__EXTERN_set_Info = 103;
    static final int WHAT__sytaVik_____von__EXTERN_get_Parameter = 102;
    static final int WHAT__sytaVik_____von__EXTERN_send_Objekt = 101;
    static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;
    static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;
    static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;
    static final int WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView = 121;
    static final int WHAT__sytaVik_____von__EXTERN_set_Objektname = 107;
    static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;
    static final int WHAT__sytaVik_____nach_EXTERN_Watchdog = 120;
    static final int WHAT__sytaVik_____von__EXTERN_no_License = 123;
    static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end = 122;
    static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level = 126;

    /**
     * 1000 to 1005 and 1023 stay well clear of the 100s codes, so a handler receiving both groups
     * can tell them apart by value.
     */
    static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 1000;
    static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;
    static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;
    static final int WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik = 1003;
    static final int WHAT__EXTERN________nach_EXTERN_Restart_Timer_update = 1004;
    static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;
    static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden = 1023;
}

    //Typen der Hauptobjekte in sytavik
    static final int OBJEKT_TYPE_DPT1 = 0x01;
    static final int OBJEKT_TYPE_DPT3 = 0x03;
    static final int OBJEKT_TYPE_DPT5 = 0x05;
    static final int OBJEKT_TYPE_DPT16 = 0x10;

    /**
     * Each flag is a single bit, so flags combine with | and are tested with &. They are private,
     * so outside this class only the combined masks below are visible.
     */
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 0x01;
    private static final int KOMMUNIKATIONS_FLAG_Lesen = 0x02;
    private static final int KOMMUNIKATIONS_FLAG_Schreiben = 0x04;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 0x08;
    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren = 0x10;

    /**
     * 0x01|0x02|0x08 gives 0x0B, which is 11.
     */
    static final int KOMMUNIKATIONS_help_lesen = KOMMUNIKATIONS_FLAG_Kommunikation|KOMMUNIKATIONS_FLAG_Lesen|KOMMUNIKATIONS_FLAG_Uebertragen;
    /**
     * 0x01|0x04|0x08|0x10 gives 0x1D, which is 29; both masks share the Kommunikation and
     * Uebertragen bits.
     */
    static final int KOMMUNIKATIONS_help_schreiben = KOMMUNIKATIONS_FLAG_Kommunikation|KOMMUNIKATIONS_FLAG_Schreiben|KOMMUNIKATIONS_FLAG_Uebertragen|KOMMUNIKATIONS_FLAG_Aktualisieren;


    //Konstanten für die Notifications
    public interface ACTION
    {
        /**
         * Interface fields are implicitly public static final; every string here except
         * STOP_Service is a fully qualified action name.
         */
        String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";
        String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";
        String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";
        String ACTION_COPY_LOGGER_FILES ="com.sytavik.sytavik_framework.action.copyLoggerFiles";
        String STOP_Service = "StopService";
    }
    public interface NOTIFICATION_ID
    {
        String NOTIFICATION_Channel_ID = "sytaVik";
        int NOTIFICATION_Channel_ID_integer = 209;
    }

}
