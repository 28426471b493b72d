/*
 * Holds the settings for one player load as public, mutable fields with defaults, plus enums whose
 * toString gives their string forms. The collector reads environment, src, trackEnable, accountID,
 * id, type and playerType from it. Custom ad attributes are stored in a list that is created on
 * the first add and rendered by getAdQueryString.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

public class MediastreamPlayerConfig {

    /**
     * The collector branches only on LIVE and VOD. EPISODE events get neither set of position
     * fields.
     */
    public enum VideoTypes {
        LIVE {
            @Override
            public String toString() {
                return "live-stream";
            }
        },
        VOD {
            @Override
            public String toString() {
                return "video";
            }
        },
        EPISODE {
            @Override
            public String toString() {
                return "episode";
            }
        }
    }

    /**
     * toString gives a base URL. The collector only checks whether the value equals DEV, so any
     * other value selects the production metrics host.
     */
    public enum Environment {
        DEV {
            @Override
            public String toString() {
                return "http://develop.vendor.example";
            }
        },
        PRODUCTION {
            @Override
            public String toString() {
                return "https://vendor.example";
            }
        }
    }

    /**
     * MP4 and M4A both print "mp4", so their string forms are the same; only the enum constants
     * tell them apart.
     */
    public enum AudioVideoFormat {
        DASH {
            @Override
            public String toString() {
                return "mpd";
            }
        },
        MP4 {
            @Override
            public String toString() {
                return "mp4";
            }
        },
        M4A {
            @Override
            public String toString() {
                return "mp4";
            }
        },
        MP3{
            @Override
            public String toString() {
                return "mp3";
            }
        },
        DEFAULT {
            @Override
            public String toString() {
                return "hls";
            }
        },
    }

    /**
     * VIDEO and DEFAULT both print "video". The collector also treats every value but AUDIO as
     * video for bitrate.
     */
    public enum PlayerType{
        AUDIO{
            @Override
            public String toString() {
                return "audio";
            }
        },
        VIDEO{
            @Override
            public String toString() {
                return "video";
            }
        },
        DEFAULT{
            @Override
            public String toString() {
                return "video";
            }
        }
    }



    /**
     * Keeps the URL and header array exactly as passed in.
     */
    public static class DrmData {
        public String drmUrl;
        public String[] drmHeaders;

        public DrmData(String url, String[] headers){
            drmUrl = url;
            drmHeaders = headers;
        }
    }

    public String accountID;
    public String id;
    /**
     * The default of PRODUCTION selects the production metrics host.
     */
    public Environment environment = Environment.PRODUCTION;
    public Boolean autoplay = true;
    public String adURL;
    public boolean dvr = false;
    /**
     * VOD by default, so playing events carry position and duration unless the type is changed.
     */
    public VideoTypes type = VideoTypes.VOD;
    public int windowDvr = 0;
    public Boolean mute = false;
    public Float volume;
    public String customerID;
    public String analyticsCustom;
    public boolean subtitles = false;
    public String maxProfile;
    public boolean loop;
    public String referer;
    public String accessToken;
    public boolean debug = false;
    public boolean showDismissButton = false;
    public boolean initPlayerOnFullScreenMode = false;
    public PlayerType playerType = PlayerType.DEFAULT;
    public AudioVideoFormat videoFormat = AudioVideoFormat.DEFAULT;
    public boolean castAvailable = false;
    public String appName;
    public String appVersion;
    public String distributorId;
    public boolean loadNextAutomatically = false;
    /**
     * When false, each collector tick drops every queued event and sends nothing.
     */
    public boolean trackEnable = true;
    public boolean showControls = true;
    public int startAt = 0;
    public boolean needReload = false;
    public DrmData drmData;

    //Direct URL Streaming
    public String src;

    public ArrayList<AdCustomAtributte> adCustomAtributtes;

    /**
     * Starts with "?mobile=true" and appends "&key=value" for each attribute in insertion order,
     * as given, without encoding. E.g. ("a","1") then ("b","2") gives "?mobile=true&a=1&b=2". With
     * no attributes, only "?mobile=true" is returned.
     */
    public String getAdQueryString(){
        String queryString = "?mobile=true";
        if(adCustomAtributtes != null)
        {
            for (AdCustomAtributte atributte: adCustomAtributtes) {
                String key= "&";
                key = key.concat(atributte.key);
                queryString = queryString + key;
                key = "=";
                key = key.concat(atributte.value);
                queryString = queryString + key;
            }
        }
        return queryString;
    }

    /**
     * The list is created on the first call. Duplicate keys are kept, so both appear in the query
     * string.
     */
    public void addAdCustomAttribute(String key, String value){
        if (adCustomAtributtes == null) {
            adCustomAtributtes = new ArrayList<>();
        }
        adCustomAtributtes.add( new AdCustomAtributte( key,  value));
    }

    /**
     * A key and value pair used only by getAdQueryString and addAdCustomAttribute.
     */
    private class AdCustomAtributte {

        public String key,value;

        public AdCustomAtributte(String key, String value){
            this.key = key;
            this.value = value;
        }
    }
}
