/*
 * Queues playback analytics events as JSON objects and posts them in batches to a metrics endpoint
 * picked from the config's environment. The public add*Event methods build each event the same
 * way: skip when config.src is set, stamp ids and a timestamp through fillBasicData, add date,
 * account and content through addDateAndAccount, then append to eventsJsonArray. The constructor
 * starts a Timer whose CollectorTask posts track() to the player's application thread every 10
 * seconds. track() samples playing and buffering state and hands the whole queue to sendData,
 * which posts it with Volley and trims the queue only when the response succeeds. stopCollector
 * cancels the Timer, and startCollector can create it again.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.Timeline;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates event for media player.
 */

public class MediastreamPlayerCollector {

    /**
     * Set once in the constructor: DEV selects the dev host, and any other environment selects
     * production. setNewConfig does not change it.
     */
    private String TRACK_HOST = "";
    private static String TRACK_HOST_PROD = "https://metrics.vendor.example/inbound/v1/event/register/";
    private static String TRACK_HOST_DEV = "https://inbound-metrics.dev-vendor.example/inbound/v1/event/register/";

    /**
     * The value is in seconds and is multiplied by 1000 for the Timer's millisecond delay and
     * period, so the first tick comes 10000 ms after start.
     */
    private static Integer PING_INTERVAL_SECONDS = 10;

    /**
     * Null while the collector is stopped; startCollectorPing checks this so it never creates a
     * second Timer.
     */
    private Timer collectorTimer;

    /**
     * Created on the first send from the player's context and reused for every later batch.
     */
    private RequestQueue requestQueue;

    private MediastreamPlayer mdstrm;
    /**
     * Pending events in the order they were added. sendData removes them from index 0 after a
     * success, and track() replaces the whole array when tracking is disabled.
     */
    private JSONArray eventsJsonArray = new JSONArray();
    private String TAG = "SDK-Collector";

    private MediastreamPlayerConfig config;

    public MediastreamPlayerCollector(MediastreamPlayer player, MediastreamPlayerConfig config) {

        mdstrm = player;
        this.config = config;
        if (config.environment == MediastreamPlayerConfig.Environment.DEV) {
            TRACK_HOST = TRACK_HOST_DEV;
        } else {
            TRACK_HOST = TRACK_HOST_PROD;
        }
        // Pinging starts as soon as the collector is built, so no separate start call is needed.
        startCollector();
    }

    /**
     * The new config is used for source, tracking, account and content checks from the next event
     * on; the endpoint chosen in the constructor stays.
     */
    public void setNewConfig(MediastreamPlayerConfig config) {
        this.config = config;
    }

    /**
     * The loading time is stored as given, with no clamping, unlike the play and pause positions.
     */
    public void addPlayerLoadEvent(Long time) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);
            eventDataDetails.put("player_loading_time", time);

            eventData.put("name", "player_loaded");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addPlayEvent(Long position) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            // A negative position is reported as zero, e.g. -250 becomes 0.
            if (position < 0)
                position = 0L;
            eventDataDetails.put("position", position);

            eventData.put("name", "play");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addPauseEvent(Long position) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            if (position < 0)
                position = 0L;
            eventDataDetails.put("position", position);

            eventData.put("name", "pause");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addContentEndEvent(Long position) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            // Unlike play and pause, the position here is stored without clamping.
            eventDataDetails.put("position", position);

            eventData.put("name", "content_end");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }


    /**
     * Builds a "playing" sample for the current media type. The currentTime argument only feeds
     * relative_streamed_time, the difference from the player's stored previous time, which is then
     * replaced; e.g. previous 20000 and current 30000 give 10000. The reported position is read
     * from the player again. Nothing is queued while an ad plays.
     */
    public void addPlayingEvent(Long currentTime) {
        try {

            if (isLocalSource())
                return;

            if (mdstrm == null || mdstrm.msPlayer == null)
                return;

            if (!mdstrm.msPlayer.isPlayingAd()) {

                JSONObject eventData = new JSONObject();
                JSONObject eventDataDetails = new JSONObject();

                eventDataDetails = fillBasicData(eventDataDetails);

                // A media type other than VOD or LIVE matches neither branch, so its event carries
                // no position, only the bitrate and bandwidth.
                if (mdstrm.getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.VOD) {

                    Long position = mdstrm.getFixedCurrentTime();
                    eventDataDetails.put("position", position);

                    Long relativeTime = currentTime - mdstrm.getPreviousCurrentTime();
                    mdstrm.setPreviousCurrentTime(currentTime);
                    eventDataDetails.put("relative_streamed_time", relativeTime);

                    eventDataDetails.put("duration", mdstrm.msPlayer.getDuration());

                    eventDataDetails.put("content_resolution", mdstrm.getResolution());

                } else if (mdstrm.getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.LIVE) {

                    // Live position is measured within the window: the current position minus the
                    // period's offset in the window, e.g. 125000 - 5000 = 120000. With an empty
                    // timeline, position, relative time and resolution are left out, and the
                    // stored previous time is not updated.
                    long position = mdstrm.msPlayer.getCurrentPosition();
                    Timeline currentTimeline = mdstrm.msPlayer.getCurrentTimeline();
                    if (!currentTimeline.isEmpty()) {
                        position -= currentTimeline.getPeriod(mdstrm.msPlayer.getCurrentPeriodIndex(), mdstrm.getPeriod()).getPositionInWindowMs();
                        eventDataDetails.put("position", position);

                        Long relativeTime = currentTime - mdstrm.getPreviousCurrentTime();
                        mdstrm.setPreviousCurrentTime(currentTime);
                        eventDataDetails.put("relative_streamed_time", relativeTime);

                        eventDataDetails.put("content_resolution", mdstrm.getResolution());
                    }

                }

                // Only AUDIO uses the audio bitrate key; VIDEO and DEFAULT both report the video
                // bitrate.
                if (mdstrm.getCurrentMediaConfig().playerType == MediastreamPlayerConfig.PlayerType.AUDIO) {
                    eventDataDetails.put("content_audio_bitrate", mdstrm.getBitrate());
                } else {
                    eventDataDetails.put("content_video_bitrate", mdstrm.getBitrate());
                }

                eventDataDetails.put("bandwidth", mdstrm.getBandwidth());

                eventData.put("name", "playing");
                eventData.put("data", eventDataDetails);

                addDateAndAccount(eventData);
                eventsJsonArray.put(eventData);
            }

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addBufferingEvent(Long position, Long bufferingTime) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("position", position);
            // bufferingTime is the span since the last buffering start or the last tick, as
            // computed in track().
            eventDataDetails.put("buffering_time", bufferingTime);

            eventData.put("name", "buffering");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void addSeekEvent(Long position, Long fromPosition) {
        try {

            if (isLocalSource())
                return;

            JSONObject eventData = new JSONObject();
            JSONObject eventDataDetails = new JSONObject();

            eventDataDetails = fillBasicData(eventDataDetails);

            eventDataDetails.put("position", position);

            // The seek event keeps both ends of the jump, the new position and fromPosition.
            eventDataDetails.put("from_position", fromPosition);

            eventData.put("name", "seek");
            eventData.put("data", eventDataDetails);

            addDateAndAccount(eventData);
            eventsJsonArray.put(eventData);

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Calling this while the collector is running does nothing, because startCollectorPing only
     * creates a Timer when none exists.
     */
    public void startCollector() {
        startCollectorPing();
    }

    public void stopCollector() {
        stopCollectorPing();
    }

    /**
     * Changes the object passed in and returns that same object. If a put fails, the error is
     * logged and the partly filled object is still returned.
     */
    private JSONObject fillBasicData(JSONObject json) {
        try {
            json.put("timestamp", getFormatedCurrentDate());
            json.put("playback_id", mdstrm.getPBId());
            json.put("session_id", mdstrm.getSId());
            json.put("unique_id", mdstrm.getUId());

        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }

        return json;
    }

    /**
     * Applied to the outer event object. Account and content ids are read from the config at queue
     * time, so events queued before setNewConfig keep the old ids.
     */
    private void addDateAndAccount(JSONObject json) {
        try {
            json.put("date", getFormatedCurrentDate());
            json.put("account_id", config.accountID);
            json.put("content_id", config.id);
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    /**
     * Formats the current time in UTC with a numeric offset, e.g. 2024-01-02T03:04:05+0000, in
     * Latin digits whatever the device's language. A new formatter is built each call, since
     * SimpleDateFormat cannot be shared across threads.
     */
    String getFormatedCurrentDate() {
        Date time = Calendar.getInstance().getTime();

        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return outputFmt.format(time);
    }

    private void startCollectorPing() {
        try {
            if (collectorTimer == null) {
                collectorTimer = new Timer();
                // The first delay equals the period, so the first track() runs one full interval
                // after start, not at once.
                collectorTimer.schedule(new CollectorTask(), PING_INTERVAL_SECONDS * 1000, PING_INTERVAL_SECONDS * 1000);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopCollectorPing() {
        try {
            if (collectorTimer != null) {
                // A cancelled Timer cannot be reused, so the field is cleared to let
                // startCollectorPing build a new one later.
                collectorTimer.cancel();
                collectorTimer.purge();
                collectorTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and true only when the active network
        // reports itself connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Any non-null src counts as a direct source. Every add*Event method and track() return early
     * for it, so nothing is queued or sent.
     */
    private boolean isLocalSource() {
        if (config.src != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the Timer's own thread and needs mdstrm.msPlayer to be non-null at every tick, since
     * its application looper is taken each time.
     */
    private class CollectorTask extends TimerTask {
        @Override
        public void run() {
            // The player may only be read on its application thread, so the tick is handed to it.
            new Handler(mdstrm.msPlayer.getApplicationLooper()).post(new Runnable() {
                @Override
                public void run() {
                    track();
                }
            });
        }
    }

    /**
     * Runs on the player's application thread every interval: it records playing and buffering
     * samples, then posts everything queued. When tracking is off, nothing is sampled or sent,
     * and what was queued is dropped.
     */
    public final void track() {
        try {
            // The queue is cleared before the early return, so turning tracking off drops the
            // backlog rather than sending it once tracking is back on.
            if (!config.trackEnable)
                eventsJsonArray = new JSONArray();
            if (!config.trackEnable || isLocalSource())
                return;
            JSONObject data = new JSONObject();

            if (mdstrm != null) {
                if (mdstrm.isPlaying()) {
                    if (mdstrm.getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.VOD) {
                        // For VOD, the fixed current time becomes addPlayingEvent's currentTime,
                        // so relative_streamed_time is the content time played since the last
                        // tick.
                        addPlayingEvent(mdstrm.getFixedCurrentTime());
                    } else if (mdstrm.getCurrentMediaConfig().type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                        // The same in-window position that addPlayingEvent reports is computed
                        // here as its currentTime. With an empty timeline no playing event is
                        // queued this tick.
                        long position = mdstrm.msPlayer.getCurrentPosition();
                        Timeline currentTimeline = mdstrm.msPlayer.getCurrentTimeline();
                        if (!currentTimeline.isEmpty()) {
                            position -= currentTimeline.getPeriod(mdstrm.msPlayer.getCurrentPeriodIndex(), mdstrm.getPeriod()).getPositionInWindowMs();
                            addPlayingEvent(position);
                        }
                    }
                }

                if (mdstrm.isBuffering()) {
                    // The time since buffering started is reported, then the start is reset to
                    // now, so each tick reports only its own slice. E.g. a start at 0 with ticks
                    // at 10000 and 20000 gives 10000 both times.
                    Long bufferingTime = System.currentTimeMillis() - mdstrm.getBufferingInit();
                    addBufferingEvent(mdstrm.getCurrentPosition(), bufferingTime);
                    mdstrm.setBufferingInit(System.currentTimeMillis());
                }


            }

            // With an empty queue or no connection nothing is posted, and the events wait for a
            // later tick.
            if (eventsJsonArray.length() > 0 && isNetworkAvailable(mdstrm.getPlayerContext())) {
                data.put("data", eventsJsonArray);
                sendData(data);
            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }

    }


    private void sendData(JSONObject data) {

        try {
            // The whole payload is logged at debug level before every post.
            Log.d(TAG, "Tracking: " + data.toString());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(mdstrm.getPlayerContext());
            }
            // An example of the count: 5 events are sent, and 2 more arrive before the reply; a
            // success removes the first 5, and the 2 are left for the next batch.
            final int sent = data.getJSONArray("data").length();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    TRACK_HOST,
                    data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            // Only the sent events leave the queue, after a successful response;
                            // those added while the request was in flight stay for the next batch.
                            // After an error the events stay queued and go out again with the next
                            // batch.
                            for (int i = 0; i < sent; i++) {
                                eventsJsonArray.remove(0);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.toString());
                        }
                    });
            // Volley sends the request asynchronously, so track() returns before either listener
            // runs.
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            // Any failure while building or queueing the request is logged here and does not reach
            // track(). The events stay queued.
            Log.e(TAG, e.toString());
        }
    }
}
