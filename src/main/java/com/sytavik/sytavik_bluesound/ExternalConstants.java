package com.sytavik.sytavik_bluesound;

/**
 * Keys, flag values, type codes and message codes shared with sytaVik. Both sides compare the
 * raw strings and numbers, so a value changed here must be changed on the other side too.
 */
class ExternalConstants {

    //region Logger sytaVik
    static final String BUNDEL_Logger_Level = "Logger_Level";
    //endregion

    //region BUNDEL-Informationen
    static final String BUNDEL_Objekt_Info = "Info";
    /**
     * The key ends with a space. Senders and readers must use exactly this string, including the
     * trailing space.
     */
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";
    static final String BUNDEL_Objekt_Type = "Objekt_Type";
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";
    static final String BUNDEL_Parameter = "Parameter";
    //endregion

    //region BUNDEL-Package Informationen zur App
    static final String BUNDEL_Package_Name = "Package_Name"; // Name des Pakets der verwendeten App
    static final String BUNDEL_Service_Name = "Service_Name"; // Name des Services der verwendeten App
    static final String BUNDEL_Element_ID = "Element_ID";  /// ID für die Verwendung und Zuordnung
    static final String BUNDEL_APP_Name = "APP_Name";  /// Name der App am Ursprungsgerät
    static final String BUNDEL_APP_Name_ggf_Geraet = "Geraet";  /// ggf. Name des Device (PC/Server)
    static final String BUNDEL_Name_from_WebView = "Name_WebView";
    static final String BUNDEL_URL_from_WebView = "URL_WebView";
    //endregion

    //region Konstanten für Extras
    static final String Kennung_Extras = "extern";
    //region KommunikationsFlag für Objekte
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 1;
    /**
     * Each flag is its own bit, so flags combine with OR and are tested with AND. A new flag needs
     * the next free power of two, 32.
     */
    private static final int KOMMUNIKATIONS_FLAG_Lesen = 2;
    private static final int KOMMUNIKATIONS_FLAG_Schreiben = 4;
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 8;
    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren = 16;
    /**
     * This has the same value as KOMMUNIKATIONS_FLAG_Kommunikation, so an object initialised with
     * it already carries the communication bit.
     */
    private static final int KOMMUNIKATIONS_FLAG_keins_gesetzt = 1; // rein für Intitialisieren
    //endregion
    static final int KOMMUNIKATIONS_help_schreiben_und_lesen =  // für xml immer nur diese Varianten verwenden.
                                                                 (     KOMMUNIKATIONS_FLAG_Kommunikation
                                                                     | KOMMUNIKATIONS_FLAG_Uebertragen
                                                                     | KOMMUNIKATIONS_FLAG_Lesen
                                                                     | KOMMUNIKATIONS_FLAG_Schreiben
                                                                     | KOMMUNIKATIONS_FLAG_Aktualisieren
                                                                 );
    /**
     * Here 1 | 8 | 4 | 16 = 29. The read-and-write variant above adds Lesen (2), giving 31.
     */
    static final int KOMMUNIKATIONS_help_schreiben =             // für xml immer nur diese Varianten verwenden.
                                                                 (     KOMMUNIKATIONS_FLAG_Kommunikation
                                                                     | KOMMUNIKATIONS_FLAG_Uebertragen
                                                                     | KOMMUNIKATIONS_FLAG_Schreiben
                                                                     | KOMMUNIKATIONS_FLAG_Aktualisieren);
    /**
     * Here 1 | 8 | 2 = 11. Schreiben and Aktualisieren are left out, so this variant never sets
     * those bits.
     */
    static final int KOMMUNIKATIONS_help_lesen =                 // für xml immer nur diese Varianten verwenden.
                                                                 (     KOMMUNIKATIONS_FLAG_Kommunikation
                                                                     | KOMMUNIKATIONS_FLAG_Uebertragen
                                                                     | KOMMUNIKATIONS_FLAG_Lesen);
    //endregion

    //region Konstanten für OBJECTE
    static final int OBJEKT_TYPE_Nicht_benutzt = 0;
    static final int OBJEKT_TYPE_DPT1 = 1;
    static final int OBJEKT_TYPE_DPT3 = 3;
    static final int OBJEKT_TYPE_DPT5 = 5;
    static final int OBJEKT_TYPE_DPT7 = 7;
    static final int OBJEKT_TYPE_DPT8 = 8;
    static final int OBJEKT_TYPE_DPT9 = 9;
    static final int OBJEKT_TYPE_DPT12 = 12;
    static final int OBJEKT_TYPE_DPT13 = 13;
    static final int OBJEKT_TYPE_DPT14 = 14;
    static final int OBJEKT_TYPE_DPT16 = 16;
    /**
     * These two type codes are 30 and 31, not their DPT numbers, so a DPT number cannot always be
     * used directly as the Objekt_Type value.
     */
    static final int OBJEKT_TYPE_DPT232 = 30;
    static final int OBJEKT_TYPE_DPT251 = 31;
    //endregion

    // Was definieren wir als konstant.
    public interface ACTION {

        /**
         * These intent actions keep the sytavik_framework prefix rather than this app's package.
         * They are matched as exact strings.
         */
        String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";   // erhalten wir
        String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";
        String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";
    }

    public interface NOTIFICATION_ID {

        String NOTIFICATION_Channel_ID = "sytaVik";

        int NOTIFICATION_Channel_ID_integer = 209;

        /**
         * If this id is passed to startForeground it must stay non-zero, as Android requires.
         * Reusing the same id replaces the existing notification instead of adding a second one.
         */
        int FOREGROUND_SERVICE =          102;
    }

    // Nachrichten zwischen Extern und sytaVik
    static class WHAT_Extern
    {
        //region handler allgemein
        // dies sind die Nachrichten, die und nach Extern übergeben werden
        // Der Zahlenbereich sollte 100 .. 199 sein.
        //Liste von Aufträgen, die sytaVik abarbeiten soll

        // nach Erhalt wird ohne weiteren Aufruf anderer App ein Intent gesendet.
        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt                        = 101;

        // folgende was kommt schon an - hier handeln oder dann erst aktiv NEU anfordern ?
        // Grundgedanke wenn die App soweit ist, sendet sie die Daten und Geänderte Werte an sytaVik
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter                      = 102;
        // sytaVik soll den Parameter erhalten und ggf. jemanden Daten senden.
        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter                      = 100;

        static final int WHAT__sytaVik_____von__EXTERN_set_Info                           = 103;

        static final int WHAT__sytaVik_____von__EXTERN_set_Objektname                     = 107;

        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte                    = 108;

        // an sytaVik gesendet und anschliesend an andere APP mit Pending Intent
        // An sytavik gesendet bzw. bereitgestellt. Alle Elemente sollen bitte einzel angefordert werden
        // sollte dennoch gebraucht werden, bekommt jede App den seperat gesendet !
        static final int WHAT__sytaVik_____von__EXTERN_get_all_Parameter                  = 109;  // Anforderung von sytaVik
        // Hat immer den Antwortcharakter, da über Extern bereitgestellt
        static final int WHAT__sytaVik_____von__EXTERN_get_all_Parameter_next_Bundle      = 110;  // Abarbeitung der Anforderung von sytaVik
        static final int WHAT__sytaVik_____nach_EXTERN_set_all_Parameter                  = 111;  // Anforderung von sytaVik

        // die App soll nun kommen und alles abarbeiten.
        static final int WHAT__sytaVik_____von__EXTERN_set_Value                          = 112;
        static final int WHAT__sytaVik_____nach_EXTERN_get_Value                          = 113;

        static final int WHAT__sytaVik_____nach_EXTERN_set_WEB_Server_Text                = 114;
        static final int WHAT__sytaVik_____von__EXTERN_bereit_zum_empfangen_von_Objektwerten_Web_Server = 116;
        static final int WHAT__sytaVik_____von__EXTERN_sytaVik_im_Vordergrund           = 117;

        //endregion

        // Info von sytaVik an Extern das das Watchdog Timeout uns ausgelöst, keine
        // Gesamte Information wiederholen lassen.
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt              = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog                     = 1002;

        static final int WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik          = 1003;

        /**
         * Codes from 1000 up lie outside the 100..199 range meant for messages with sytaVik. A
         * handler switching on the what value can therefore never mistake these own timer messages
         * for sytaVik messages.
         */
        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte    = 1000;  // wird selbst verwendet

        static final int WHAT__EXTERN________nach_EXTERN_Restart_Timer_update               = 1004;

        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification                 = 1005;
        /**
         * The codes here are not in numeric order, so any new code must be checked against every
         * value in this class. For example, 100, 105 and 119 to 123 sit apart from their
         * neighbours.
         */
        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden                        = 105;
        static final int WHAT__sytaVik_____von__EXTERN_no_License                         = 123; // WHAT_MSG_ERR_NO_Licence
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end                  = 122; // hier kommt das signal zum starten.

        static final int WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView                  = 121;
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog                           = 120;
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog                           = 119;

        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level                   = 126;
    }
}
