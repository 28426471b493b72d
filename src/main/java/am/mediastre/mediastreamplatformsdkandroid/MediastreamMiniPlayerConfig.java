package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the service's mini-player notification shows: texts, artwork URIs and whether next and
 * previous are enabled.
 */
public class MediastreamMiniPlayerConfig {

    public String songName;
    public String albumName;
    public String description;
    public String imageIconUrl;
    public String imageUrl;
    /**
     * False leaves that notification button without an intent, so it shows as disabled.
     */
    public boolean setStateNext;
    public boolean setStatePrev;
}
