/*
 * Plays content over one ExoPlayer and turns its events into app callbacks and collector events.
 * The constructor builds the player with its own bandwidth meter, attaches PlayerListener, binds
 * the optional view, creates the collector and then loads the config. Each load gets a new
 * playback id and starts a load timer, which the first READY state stops. reloadPlayer swaps in a
 * new config on the same player and posts the source-added callbacks to the main looper. The
 * getters expose positions, formats, the bandwidth estimate and the session, playback and unique
 * ids, and the collector is given this player when it is built.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the configured content in the given PlayerView over ExoPlayer, reports its events to the
 * app's callbacks and feeds them to its analytics collector.
 */
public class MediastreamPlayer {

    /**
     * Preferences file and key under which getUId keeps the per-installation id.
     */
    private static final String PREFERENCES = "mediastream_player";
    private static final String UNIQUE_ID = "unique_id";

    /**
     * Public, so callers such as the tests can read the ExoPlayer's state directly; PlayerListener
     * and the PlayerView are bound to this instance.
     */
    public SimpleExoPlayer msPlayer;

    private Context context;
    private MediastreamPlayerConfig config;
    /**
     * The same meter is given to the ExoPlayer builder, so getBandwidth reports the estimate from
     * this player's own downloads.
     */
    private final DefaultBandwidthMeter bandwidthMeter;
    /**
     * getPeriod returns this one instance on every call.
     */
    private final Timeline.Period period = new Timeline.Period();
    // Dispatch runs over a snapshot, so a callback added by another callback is not called in the
    // same round.
    final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    final MediastreamPlayerCollector collector;

    /**
     * Fixed for the life of this object, while playbackId changes with every load.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private String playbackId;
    private String uniqueId;

    /**
     * Reset to 0 by reloadPlayer and set to the target of each seek; callers can also set it.
     */
    private Long previousCurrentTime = 0L;
    /**
     * 0 means not buffering; otherwise the wall-clock millisecond at which BUFFERING began.
     */
    private Long bufferingInit = 0L;
    /**
     * loading stays true from load until the first READY, so the load time is reported once per
     * load and not after a rebuffer.
     */
    private long loadStart;
    private boolean loading;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        this.context = context;
        this.config = config;

        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        msPlayer = new SimpleExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).build();
        msPlayer.addListener(new PlayerListener());

        // A null view is allowed; the player then plays without being shown.
        if (playerView != null) {
            playerView.setPlayer(msPlayer);
            playerView.setUseController(config.showControls);
        }

        // Built before load, so the listener, which calls the collector on each state change,
        // never finds it null.
        collector = new MediastreamPlayerCollector(this, config);
        load(config);
    }

    /**
     * Plays a direct src when set, else the platform content that the environment, type, id and
     * format name.
     */
    private void load(MediastreamPlayerConfig config) {
        MediaItem.Builder item = new MediaItem.Builder();
        if (config.src != null) {
            item.setUri(Uri.parse(config.src));
        } else {
            // Joins the string forms of environment, type, id and format; with id "sample" this
            // gives environment/type/sample.format.
            item.setUri(config.environment + "/" + config.type + "/" + config.id + "." + config.videoFormat);
            // DEFAULT is played as HLS and DASH as MPD; for any other format no MIME type is set
            // and ExoPlayer infers it from the URI.
            if (config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DEFAULT) {
                item.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if (config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DASH) {
                item.setMimeType(MimeTypes.APPLICATION_MPD);
            }
        }

        // A new id for each load, so reloadPlayer always gives the content a different playback
        // id.
        playbackId = UUID.randomUUID().toString();
        loadStart = System.currentTimeMillis();
        loading = true;

        // startAt is in seconds: 30 starts at 30000 ms, and zero or a negative value starts at 0.
        msPlayer.setMediaItem(item.build(), config.startAt > 0 ? config.startAt * 1000L : 0);
        msPlayer.setRepeatMode(config.loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // mute wins over volume; a null mute counts as false, and a null volume leaves the
        // player's current volume.
        if (Boolean.TRUE.equals(config.mute)) {
            msPlayer.setVolume(0f);
        } else if (config.volume != null) {
            msPlayer.setVolume(config.volume);
        }
        // A null autoplay counts as false, so the content is prepared but waits for play().
        msPlayer.setPlayWhenReady(Boolean.TRUE.equals(config.autoplay));
        msPlayer.prepare();
    }

    /**
     * Loads new content in the same player. The callbacks hear of it once this method has returned,
     * so a caller can store what goes with the new content first.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        // The config is replaced before load, so getCurrentMediaConfig already returns the new one
        // while its events arrive.
        this.config = config;
        load(config);
        collector.setNewConfig(config);
        previousCurrentTime = 0L;

        // Read from the new config now, before the post, and used later inside the posted
        // Runnable.
        final boolean local = config.src != null;
        // Posting defers the callbacks even when this is called on the main thread, so they never
        // run inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (MediastreamPlayerCallback callback : callbacks) {
                    if (local) {
                        callback.onLocalSourceAdded();
                    } else {
                        callback.onNewSourceAdded();
                    }
                }
            }
        });
    }

    /**
     * The list keeps duplicates: a callback added twice is called twice, and remove drops one
     * copy.
     */
    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void removePlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Stops the collector's ping and frees the player, which can't play after this.
     */
    public void releasePlayer() {
        // The collector is stopped first so that no later ping reads a released player.
        collector.stopCollector();
        msPlayer.release();
    }

    public void play() {
        msPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        msPlayer.setPlayWhenReady(false);
    }

    /**
     * The player holds no playlist: the app answers these with new content through reloadPlayer.
     */
    public void next() {
        // Called synchronously on the caller's thread, unlike the posted source-added callbacks of
        // reloadPlayer.
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onNext();
        }
    }

    public void previous() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPrevious();
        }
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return config;
    }

    public Context getPlayerContext() {
        return context;
    }

    /**
     * Content position leaves out inserted ads, while getCurrentPosition follows the period now
     * playing; the two differ only during an ad.
     */
    public Long getFixedCurrentTime() {
        return msPlayer.getContentPosition();
    }

    public Long getCurrentPosition() {
        return msPlayer.getCurrentPosition();
    }

    public Long getPreviousCurrentTime() {
        return previousCurrentTime;
    }

    public void setPreviousCurrentTime(Long previousCurrentTime) {
        this.previousCurrentTime = previousCurrentTime;
    }

    public Long getBufferingInit() {
        return bufferingInit;
    }

    public void setBufferingInit(Long bufferingInit) {
        this.bufferingInit = bufferingInit;
    }

    public boolean isPlaying() {
        return msPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return msPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public Timeline.Period getPeriod() {
        return period;
    }

    public String getResolution() {
        Format format = msPlayer.getVideoFormat();
        // For example "1280x720"; null while no video format is known, as with audio only.
        return format == null ? null : format.width + "x" + format.height;
    }

    public int getBitrate() {
        // An AUDIO player reads the audio track's format and any other type reads the video's; 0
        // when no format is known, and an unknown bitrate is Format.NO_VALUE, -1.
        Format format = config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO
                ? msPlayer.getAudioFormat() : msPlayer.getVideoFormat();
        return format == null ? 0 : format.bitrate;
    }

    public long getBandwidth() {
        // ExoPlayer's estimate in bits per second.
        return bandwidthMeter.getBitrateEstimate();
    }

    public String getSId() {
        return sessionId;
    }

    public String getPBId() {
        return playbackId;
    }

    /**
     * One id per installation, kept in the app's preferences.
     */
    public synchronized String getUId() {
        // Synchronized, so two threads can't each make and store a different id; the first call
        // reads preferences and later ones use the field.
        if (uniqueId == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            uniqueId = preferences.getString(UNIQUE_ID, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                // apply writes in the background; the field already holds the id, so this object
                // never reads it back.
                preferences.edit().putString(UNIQUE_ID, uniqueId).apply();
            }
        }
        return uniqueId;
    }

    private class PlayerListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            // A buffering span is timed from BUFFERING to the next state: starting at 12000 and
            // leaving at 12450 reports 450 ms at the current position, then the start is cleared.
            if (state == Player.STATE_BUFFERING) {
                bufferingInit = System.currentTimeMillis();
            } else if (bufferingInit > 0) {
                collector.addBufferingEvent(msPlayer.getCurrentPosition(), System.currentTimeMillis() - bufferingInit);
                bufferingInit = 0L;
            }

            if (state == Player.STATE_READY) {
                // Only the first READY after a load reports the load time; onReady still fires on
                // every READY, including after each rebuffer.
                if (loading) {
                    loading = false;
                    collector.addPlayerLoadEvent(System.currentTimeMillis() - loadStart);
                }
                for (MediastreamPlayerCallback callback : callbacks) {
                    callback.onReady();
                }
            } else if (state == Player.STATE_ENDED) {
                collector.addContentEndEvent(msPlayer.getCurrentPosition());
                for (MediastreamPlayerCallback callback : callbacks) {
                    callback.onEnd();
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            for (MediastreamPlayerCallback callback : callbacks) {
                if (playWhenReady) {
                    callback.onPlay();
                } else {
                    callback.onPause();
                }
            }
            if (playWhenReady) {
                collector.addPlayEvent(msPlayer.getCurrentPosition());
            } else {
                collector.addPauseEvent(msPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only seeks are recorded; other jumps, such as a repeat, leave previousCurrentTime as
            // it is.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                collector.addSeekEvent(newPosition.positionMs, oldPosition.positionMs);
                previousCurrentTime = newPosition.positionMs;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            for (MediastreamPlayerCallback callback : callbacks) {
                // The exception's message is passed as is and may be null.
                callback.onError(error.getMessage());
            }
        }
    }
}
