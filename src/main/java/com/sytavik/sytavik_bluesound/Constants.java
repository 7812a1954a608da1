/*
 * Integer constants shared by the package: positions of settings in a device's parameter list and
 * codes for messages posted to an Android Handler. Each group is built by adding one to the
 * previous constant. Inserting or reordering an entry therefore shifts every later value.
 */
package com.sytavik.sytavik_bluesound;

class Constants {
    /**
     * These are positions 0 to 6 in the parameter list passed to a device constructor. DeviceAudio
     * reads the player name and the web view name through them with getParameterValue, so whoever
     * builds the list must put each setting at these positions.
     */
    static final int INDEX_PARAM_NAME_PLAYER = 0;
    static final int INDEX_PARAM_PORT_PLAYER = INDEX_PARAM_NAME_PLAYER+1;
    static final int INDEX_PARAM_VOLUME_RELATIVE = INDEX_PARAM_PORT_PLAYER+1;
    static final int INDEX_PARAM_VOLUME_TIME_RAMP = INDEX_PARAM_VOLUME_RELATIVE+1;
    static final int INDEX_Parameter_updateTime = INDEX_PARAM_VOLUME_TIME_RAMP+1;
    static final int INDEX_Parameter_ScrollTime  = INDEX_Parameter_updateTime + 1;
    static final int  INDEX_Parameter_Name_WebView = INDEX_Parameter_ScrollTime + 1       ;

    /**
     * These are message codes 200 through 218, in declaration order. DeviceAudio.finishDevice
     * posts the last one with sendEmptyMessage, and a handler can only tell the codes apart while
     * each value stays distinct.
     */
    static final int   WHAT__Application________nach_Timer_update_Status  = 200;
    static final int   WHAT__Application________nach_set_Volume  = WHAT__Application________nach_Timer_update_Status +1 ;
    static final int   WHAT__Application________nach_rel_Volume  =WHAT__Application________nach_set_Volume+1 ;
    static final int   WHAT__Application________nach_mute=WHAT__Application________nach_rel_Volume+1 ;
    static final int   WHAT__Application________nach_play=WHAT__Application________nach_mute+1 ;
    static final int   WHAT__Application________nach_shuffle=WHAT__Application________nach_play+1 ;
    static final int   WHAT__Application________nach_repeat=WHAT__Application________nach_shuffle+1 ;
    static final int   WHAT__Application________nach_skip=WHAT__Application________nach_repeat+1 ;
    static final int   WHAT__Application________nach_preset=WHAT__Application________nach_skip+1 ;
    static final int   WHAT__Application________nach_load_list=WHAT__Application________nach_preset+1 ;
    static final int   WHAT__Application________nach_play_clip=WHAT__Application________nach_load_list+1 ;
    static final int   WHAT__Application________nach_dimm_Volume=WHAT__Application________nach_play_clip+1 ;
    static final int   WHAT__Application________nach_dimm_Volume_Time=WHAT__Application________nach_dimm_Volume +1 ;
    static final int   WHAT__Application________nach_set_GroupVolume=WHAT__Application________nach_dimm_Volume_Time+1 ;
    static final int   WHAT__Application________nach_PlayerInGroup=WHAT__Application________nach_set_GroupVolume+1 ;
    static final int   WHAT__Application________nach_Timer_scroll=WHAT__Application________nach_PlayerInGroup+1 ;

    static final int   WHAT__Application________nach_FraameWork_Conect_with_Sonos=WHAT__Application________nach_Timer_scroll+1 ;
    static final int  WHAT__Application________nach_FraameWork_no_Conect_with_Sonos=WHAT__Application________nach_FraameWork_Conect_with_Sonos+1 ;
    static final int   WHAT__Application________nach_finish =WHAT__Application________nach_FraameWork_no_Conect_with_Sonos+1 ;

    static final int  STEP_RELATIVE_DIMMEN =5;
    static final int  COUNT_DEVICE_WITHOUT_LICENSE = 1;
}
