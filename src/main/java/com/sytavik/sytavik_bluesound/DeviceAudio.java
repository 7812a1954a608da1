/*
 * Connects one audio player to a fixed table of 24 numbered communication objects; each object is
 * described by the same position in three parallel arrays of name resources, types and flags.
 * Writes from outside arrive in setObject, which converts each value and calls the matching
 * control method such as setVolume or setPlay. Player status arrives as XML through the Listener
 * registered in the constructor: parse turns closing elements into status objects, and getMetadata
 * keeps title, artist and album for display. Every outgoing value passes through sendObjectValue,
 * which cuts it to 14 characters and drops repeats, while onScroll shifts long texts one character
 * per call.
 */
package com.sytavik.sytavik_bluesound;

import android.os.Handler;
import android.os.Messenger;
import android.util.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceAudio extends DeviceMain implements IDevice {
    /**
     * Object indices run from 0 to 23. Each index is that object's position in ObjectNames,
     * ObjectTypes, ObjectFlags and lastestSendValue, so these constants and the four arrays must
     * be changed together.
     */
    private static final int INDEX_OBJECT_PLAYER_VOLUME = 0;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_REL = INDEX_OBJECT_PLAYER_VOLUME + 1;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_DIMMEN = INDEX_OBJECT_PLAYER_VOLUME_REL + 1;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_STATUS = INDEX_OBJECT_PLAYER_VOLUME_DIMMEN + 1;
    private static final int INDEX_OBJECT_PLAYER_MUTE = INDEX_OBJECT_PLAYER_VOLUME_STATUS + 1;
    private static final int INDEX_OBJECT_PLAYER_MUTE_STATUS = INDEX_OBJECT_PLAYER_MUTE + 1;

    private static final int INDEX_OBJECT_GROUP_VOLUME = INDEX_OBJECT_PLAYER_MUTE_STATUS + 1;
    private static final int INDEX_OBJECT_GROUP_VOLUME_REL = INDEX_OBJECT_GROUP_VOLUME + 1;
    private static final int INDEX_OBJECT_GROUP_VOLUME_DIMMEN = INDEX_OBJECT_GROUP_VOLUME_REL + 1;
    private static final int INDEX_OBJECT_GROUP_VOLUME_STATUS = INDEX_OBJECT_GROUP_VOLUME_DIMMEN + 1;
    private static final int INDEX_OBJECT_GROUP_MUTE = INDEX_OBJECT_GROUP_VOLUME_STATUS + 1;
    private static final int INDEX_OBJECT_GROUP_MUTE_STATUS = INDEX_OBJECT_GROUP_MUTE + 1;

    private static final int INDEX_OBJECT_PLAY = INDEX_OBJECT_GROUP_MUTE_STATUS + 1;
    private static final int INDEX_OBJECT_PLAY_STATUS = INDEX_OBJECT_PLAY + 1;
    private static final int INDEX_OBJECT_SHUFFLE = INDEX_OBJECT_PLAY_STATUS + 1;
    private static final int INDEX_OBJECT_SHUFFLE_STATUS = INDEX_OBJECT_SHUFFLE + 1;
    private static final int INDEX_OBJECT_REPEAT = INDEX_OBJECT_SHUFFLE_STATUS + 1;
    private static final int INDEX_OBJECT_REPEAT_STATUS = INDEX_OBJECT_REPEAT + 1;
    private static final int INDEX_OBJECT_SKIP = INDEX_OBJECT_REPEAT_STATUS + 1;

    private static final int INDEX_OBJECT_PRESET = INDEX_OBJECT_SKIP + 1;
    private static final int INDEX_OBJECT_PRESET_SKIP = INDEX_OBJECT_PRESET + 1;

    private static final int INDEX_OBJECT_TITLE = INDEX_OBJECT_PRESET_SKIP + 1;
    private static final int INDEX_OBJECT_ARTIST = INDEX_OBJECT_TITLE + 1;
    private static final int INDEX_OBJECT_ALBUM = INDEX_OBJECT_ARTIST + 1;

    /**
     * Last known volume in percent, -1 until first set. Both incoming writes in setObject and
     * status in parse update it, so a write equal to the reported volume is not forwarded.
     */
    private int lastVolume = -1;
    private int lastGroupVolume = -1;

    private final static int[] ObjectNames = {
            R.string.Object_PLAYER_VOLUME, R.string.Object_PLAYER_VOLUME_RELATIVE,
            R.string.Object_PLAYER_VOLUME_DIMMEN, R.string.Object_PLAYER_VOLUME_STATUS,
            R.string.Object_PLAYER_MUTE, R.string.Object_PLAYER_MUTE_STATUS,

            R.string.Object_GROUP_VOLUME, R.string.Object_GROUP_VOLUME_RELATIVE,
            R.string.Object_GROUP_VOLUME_DIMMEN, R.string.Object_GROUP_VOLUME_STATUS,
            R.string.Object_GROUP_MUTE, R.string.Object_GROUP_MUTE_STATUS,

            R.string.Object_PLAY, R.string.Object_PLAY_STATUS,
            R.string.Object_SHUFFLE, R.string.Object_SHUFFLE_STATUS,
            R.string.Object_REPEAT, R.string.Object_REPEAT_STATUS,
            R.string.Object_SKIP,
            R.string.Object_PRESET, R.string.Object_PRESET_SKIP,
            R.string.Object_TITLE, R.string.Object_ARTIST, R.string.Object_ALBUM
    };

    private final static int[] ObjectTypes = {
            ExternalConstants.OBJEKT_TYPE_DPT5, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT3, ExternalConstants.OBJEKT_TYPE_DPT5,
            ExternalConstants.OBJEKT_TYPE_DPT1, ExternalConstants.OBJEKT_TYPE_DPT1,

            ExternalConstants.OBJEKT_TYPE_DPT5, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT3, ExternalConstants.OBJEKT_TYPE_DPT5,
            ExternalConstants.OBJEKT_TYPE_DPT1, ExternalConstants.OBJEKT_TYPE_DPT1,

            ExternalConstants.OBJEKT_TYPE_DPT1, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT1, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT1, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT1,

            ExternalConstants.OBJEKT_TYPE_DPT5, ExternalConstants.OBJEKT_TYPE_DPT1,
            ExternalConstants.OBJEKT_TYPE_DPT16, ExternalConstants.OBJEKT_TYPE_DPT16,
            ExternalConstants.OBJEKT_TYPE_DPT16};
    /**
     * Every index handled by setObject carries KOMMUNIKATIONS_help_schreiben. Every index that is
     * only written through sendObjectValue carries KOMMUNIKATIONS_help_lesen.
     */
    private final static int[] ObjectFlags = {
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_schreiben,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,

            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_schreiben,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,

            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_schreiben,

            ExternalConstants.KOMMUNIKATIONS_help_schreiben, ExternalConstants.KOMMUNIKATIONS_help_schreiben,
            ExternalConstants.KOMMUNIKATIONS_help_lesen, ExternalConstants.KOMMUNIKATIONS_help_lesen,
            ExternalConstants.KOMMUNIKATIONS_help_lesen};
    private static final String EMPTY_DPT16 = "              ";
    /**
     * Maximum length of any value passed to sendValue_sytaVik, and also the width of the text
     * window used when scrolling metadata.
     */
    private static final int LEN_DPT16 = 14;
    private static final Logger Logger = LoggerFactory.getLogger(DeviceAudio.class);
    /**
     * Starts with a value distinct from the empty string, so the first image passed to
     * sendImageUrl goes out even when the player reports no image.
     */
    private String lastImage = "---";
    private final String nameWebView;
    /**
     * Set once metadata has been sent while not playing, so a stopped player's metadata goes out
     * only once until playback resumes.
     */
    private boolean onlyOne = false;
    /**
     * title, artist and album hold the full current texts. The old* fields hold the versions being
     * shown, which scrollMetadata shortens from the front and then resets to the full text.
     */
    private String title;
    private String artist;
    private String album;
    private String image;
    private String oldtitle;
    private String oldartist;
    private String oldalbum;
    /**
     * Play state seen by the previous getMetadata call; a change forces the displayed texts to
     * restart.
     */
    private boolean oldplay;
    /**
     * Last value sent per object index, which sendObjectValue uses to suppress repeats.
     */
    private final String[] lastestSendValue = new String[ObjectNames.length];

    /**
     * The metadata texts are blanked before startStatus runs, so getMetadata and scrollString
     * never meet null fields.
     */
    DeviceAudio(List<String> deviceParams, Integer deviceId, Messenger messenger, Handler handler) {
        super(deviceParams, deviceId, messenger, handler);
        nameWebView = getParameterValue(deviceParams, Constants.INDEX_Parameter_Name_WebView, "");
        Logger.info(" Konstruktor Player:" + getParameterValue(deviceParams, Constants.INDEX_PARAM_NAME_PLAYER, ""));
        title = EMPTY_DPT16;
        artist = EMPTY_DPT16;
        album = EMPTY_DPT16;
        oldtitle = EMPTY_DPT16;
        oldartist = EMPTY_DPT16;
        oldalbum = EMPTY_DPT16;
        set_DevicesChangeListener( new Listener());
        startStatus();

        // Until this fill runs the entries are null, which sendObjectValue treats as nothing sent.
        // Afterwards any first value other than "-1" differs and is sent.
        Arrays.fill(lastestSendValue, "-1");
    }

    @Override
    public int getDeviceId() {
        return super.getID();
    }
    @Override
    public int[] getObjectNames() {
        return ObjectNames;
    }

    @Override
    public int[] getObjectTypes() {
        return ObjectTypes;
    }

    @Override
    public int[] getObjectFlags() {
        return ObjectFlags;
    }

    /**
     * Does nothing when no handler is available. Otherwise it posts the finish code from Constants
     * for the handler to act on.
     */
    @Override
    public void finishDevice() {
        Handler h = getHandler();
        if (h != null) {
            h.sendEmptyMessage(Constants.WHAT__Application________nach_finish);
        }
    }

    /**
     * Dispatches an incoming write by object index. Every value is parsed as a decimal integer,
     * and the switch objects treat any value above 0 as on. Indices without a case, such as the
     * status and text objects, are only logged.
     */
    @Override
    public void setObject(final int objectIndex, final String value) {
        try {
            switch (objectIndex) {
                case INDEX_OBJECT_PLAYER_VOLUME:
                    Logger.info("change volume, index: " + objectIndex + ", volume: " + value);
                    // Scales 0..255 to percent with truncating integer division, for example 128
                    // gives 50 and 255 gives 100; lastVolume also follows the player's status.
                    int volume = ((Integer.parseInt(value) * 100) / 255);
                    // Skips the call when the percent equals the last known one; for example, a
                    // write of 128 arriving after a status of 50 percent is not forwarded.
                    if (volume != lastVolume) {
                        setVolume(volume, false);
                    }
                    lastVolume = volume;
                    break;

                case INDEX_OBJECT_PLAYER_VOLUME_REL:
                    Logger.info("change volume relative, index: " + objectIndex + ", direction: " + value);
                    setVolumeRelative(Integer.parseInt(value) > 0, false);
                    break;

                case INDEX_OBJECT_PLAYER_VOLUME_DIMMEN:
                    Logger.info("change dimmen, index: " + objectIndex + ", dimmen: " + value);
                    setVolumeDimmen(Integer.parseInt(value), false);
                    break;

                case INDEX_OBJECT_PLAYER_MUTE:
                    Logger.info("change muting, index: " + objectIndex + ", mute: " + value);
                    // Unlike the other switches, mute passes true when the value is 0 and false
                    // for any other value.
                    setMute(Integer.parseInt(value) == 0, false);
                    break;

                case INDEX_OBJECT_GROUP_VOLUME:
                    Logger.info("change volume group, index: " + objectIndex + ", volume: " + value);
                    int groupVolume = ((Integer.parseInt(value) * 100) / 255);
                    if (groupVolume != lastGroupVolume) {
                        setVolume(groupVolume, true);
                    }
                    lastGroupVolume = groupVolume;
                    break;

                case INDEX_OBJECT_GROUP_VOLUME_REL:
                    Logger.info("change volume relative group, index: " + objectIndex + ", direction: " + value);
                    setVolumeRelative(Integer.parseInt(value) > 0, true);
                    break;

                case INDEX_OBJECT_GROUP_VOLUME_DIMMEN:
                    Logger.info("change dimmen group, index: " + objectIndex + ", dimmen: " + value);
                    setVolumeDimmen(Integer.parseInt(value), true);
                    break;

                case INDEX_OBJECT_GROUP_MUTE:
                    Logger.info("change muting group, index: " + objectIndex + ", mute: " + value);
                    setMute(Integer.parseInt(value) == 0, true);
                    break;

                case INDEX_OBJECT_PLAY:
                    Logger.info("change playing, index: " + objectIndex + ", play: " + value);
                    setPlay(Integer.parseInt(value) > 0);
                    break;

                case INDEX_OBJECT_SHUFFLE:
                    Logger.info("shuffle, index: " + objectIndex + "value: " + value);
                    setShuffle(Integer.parseInt(value) > 0);
                    break;

                case INDEX_OBJECT_REPEAT:
                    Logger.info("repeat, index: " + objectIndex + ", value: " + value);
                    setRepeat(Integer.parseInt(value) > 0);
                    break;

                case INDEX_OBJECT_SKIP:
                    Logger.info("change track, index: " + objectIndex + ", direction: " + value);
                    setSkip(Integer.parseInt(value) > 0);
                    break;

                case INDEX_OBJECT_PRESET:
                    Logger.info("preset, index: " + objectIndex + ", value: " + value);
                    setPreset(Integer.parseInt(value));
                    break;

                case INDEX_OBJECT_PRESET_SKIP:
                    Logger.info("preset skip, index: " + objectIndex + ", direction: " + value);
                    setPresetSkip(Integer.parseInt(value) > 0);
                    break;

                default:
                    Logger.error("this object must not be set : " + objectIndex);
                    break;
            }
        } catch (Exception e) {
            // A non-numeric value ends here through NumberFormatException, after the case's log
            // line but before any player call.
            Logger.error("setObject index: " + objectIndex + ", e: " + e);
        }
    }

    /**
     * Walks the status XML once, remembering the latest text node and acting on each closing tag.
     * It returns the etag attribute of the status element, or an empty string when no status
     * element was seen. Only XML and I/O errors are caught here; a NumberFormatException from
     * volume, groupVolume or repeat text leaves the method.
     */
    private String parse(XmlPullParser parser) {
        int eventType;
        // END_TAG is matched on its own name and uses the most recent TEXT, which may come from
        // an earlier element.
        String tag = "";
        String revision = "";
        String title1 = null;
        String title2 = null;
        String title3 = null;
        String text = "";
        boolean play = false;
        image = "";

        try {
            eventType = parser.getEventType();
            while (eventType!= XmlPullParser.END_DOCUMENT) {
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if ( tag.equals("status")){
                            revision =  parser.getAttributeValue(null, "etag");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        switch (parser.getName()) {
                            case "volume":
                                lastVolume = Integer.parseInt(text);
                                // Converts the reported percent back to 0..255 for the status
                                // object, the reverse of the scaling in setObject; for example, 50
                                // becomes 127.
                                text =  Integer.toString(lastVolume * 255 / 100);
                                sendObjectValue(INDEX_OBJECT_PLAYER_VOLUME_STATUS, text);
                                break;
                            case "mute":
                                // The same mute text is sent to both the player and the group mute
                                // status objects.
                                sendObjectValue(INDEX_OBJECT_PLAYER_MUTE_STATUS, text);
                                sendObjectValue(INDEX_OBJECT_GROUP_MUTE_STATUS, text);
                                break;
                            case "groupVolume":
                                lastGroupVolume = Integer.parseInt(text);
                                text = Integer.toString(lastGroupVolume * 255 / 100);
                                sendObjectValue(INDEX_OBJECT_GROUP_VOLUME_STATUS, text);
                                break;
                            case "state":
                                // Either playing or streaming counts as playing. Any other state
                                // reports 0 on the play status object.
                                play = text.equals("play") || text.equals("stream");
                                changePlay(play);
                                break;
                            case "shuffle":
                                sendObjectValue(INDEX_OBJECT_SHUFFLE_STATUS, text);
                                break;
                            case "repeat":
                                // a player value of 0 means repeat is on
                                sendObjectValue(INDEX_OBJECT_REPEAT_STATUS, (Integer.parseInt(text) == 0) ? "1" : "0");
                                break;
                            case "image":
                                image = text;
                                break;
                            case "title1":
                                title1 = text;
                                break;
                            case "title2":
                                title2 = text;
                                break;
                            case "title3":
                                title3 = text;
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e){
            Logger.error("parsing file, " + e);
            // On a parse or read error, the revision seen so far is returned and the metadata
            // update below is skipped.
            return revision;
        }
        catch (IOException e){
            Logger.error("reading file, " + e);
            return revision;
        }
        // Metadata is handled only after the whole document has been read. A title1, title2 or
        // title3 that is still null here means that element was absent.
        setScroll(getMetadata(title1, title2, title3, play));
        return revision;

    }

    /**
     * Returns 1 when the title or play state changed while playing, -1 when it changed while
     * stopped, and 0 otherwise. Absent texts become the blank placeholder.
     */
    private int getMetadata (String newTitle, String newArtist, String newAlbum, boolean play) {

        int result=0;
        if (newTitle == null) {newTitle = EMPTY_DPT16;}
        if (newArtist == null) {newArtist = EMPTY_DPT16;}
        if (newAlbum == null) {newAlbum = EMPTY_DPT16;}

        // A new title or a changed play state restarts all three displayed texts from their full
        // values, not only the title.
        if ( !newTitle.equals(title)  || play != oldplay ) {
            oldtitle = title = newTitle;
            oldartist = newArtist;
            oldalbum = newAlbum;
            result = play?1:-1;
        }
        if (! newArtist.equals(artist) ) {
            oldartist = artist = newArtist;
        }
        if (! newAlbum.equals(album) ) {
            oldalbum = album = newAlbum;
        }
        oldplay = play;
        // While playing, metadata is sent on every parse. While stopped, it is sent only on the
        // first parse after stopping.
        if ( play) {
            changeMetadata(oldtitle, oldartist, oldalbum, image);
            onlyOne = false;
        }
        else {
            if (!onlyOne){
                changeMetadata(oldtitle, oldartist, oldalbum, image);
                onlyOne =true;
            }
        }
        return   result;
    }

    /**
     * Advances each displayed text by one character and puts back the full text once scrollString
     * signals the end. All three texts are then sent.
     */
    private void scrollMetadata() {
        Pair<String, Boolean> r =  scrollString(oldtitle);
        oldtitle = r.second?title:r.first;
        r = scrollString(oldartist);
        oldartist = r.second ? artist : r.first;
        r = scrollString(oldalbum);
        oldalbum = r.second ? album : r.first;
        changeMetadata(oldtitle,oldartist,oldalbum,image);
    }

    /**
     * Returns the text without its first character, together with whether the result is shorter
     * than LEN_DPT16; shorter input comes back unchanged with true. For a 16-character title the
     * shown text goes 16, 15, 14 characters and then resets, so each sent 14-character window
     * moves by one. A text of exactly 14 characters never changes.
     */
    private Pair<String, Boolean> scrollString(final String txt) {
        String rest;
        if (txt.length()<  LEN_DPT16){
            return  new Pair<String,Boolean>(txt, true);
        }
        else{
            rest = txt.substring(1);
            return new Pair<String,Boolean>(rest, ! (rest.length() >= LEN_DPT16));
        }
    }

    private void changePlay(boolean play) {
        sendObjectValue(INDEX_OBJECT_PLAY_STATUS, play ? "1" : "0");
    }

    private void changeMetadata(String _title, String _artist, String _album, String _image) {
        sendObjectValue(INDEX_OBJECT_TITLE, _title);
        sendObjectValue(INDEX_OBJECT_ARTIST, _artist);
        sendObjectValue(INDEX_OBJECT_ALBUM, _album);
        sendImageUrl(nameWebView,_image);

    }

    /**
     * The image is sent only when a web view name is configured and the URL differs from the last
     * one sent; null counts as an empty URL.
     */
    private void sendImageUrl(String nm, String img) {
        if (img == null) {
            img = "";
        }
        if (nm != null && ! nm.isEmpty() && !lastImage.equals(img)) {
            sendImageUrl_sytaVik(nm, img);
            lastImage = img;
        }
    }

    /**
     * Every status value goes through here. Texts are cut to LEN_DPT16 before the repeat check, so
     * two texts that match in their first 14 characters count as equal.
     */
    private void sendObjectValue(int ObjectNo, String Value) {

        if (Value.length()>LEN_DPT16){
            Value = Value.substring(0,LEN_DPT16);
        }
        if (lastestSendValue[ObjectNo] != null && lastestSendValue[ObjectNo].equals(Value))
            return;
        sendValue_sytaVik(ObjectNo,Value);
        lastestSendValue[ObjectNo] = Value;
    }

    /**
     * Receives the callbacks registered through set_DevicesChangeListener. Scroll requests and
     * status documents are passed to this device, and errors are ignored.
     */
    private class   Listener implements DevicesChangeListener{
        @Override
        public void onScroll() {
            scrollMetadata();
        }

        @Override
        public void onError(String err) {

        }

        @Override
        public String onParseState(XmlPullParser parser ) {
            return parse(parser);
        }
    }
}
