package am.mediastre.mediastreamplatformsdkandroid;

import java.util.TimerTask;

/**
 * Hands MediastreamCustomTimer a new task at each start, since a TimerTask runs on one Timer only.
 */
public interface MediastreamICustomTaskFactory {

    /**
     * Return a new task on every call: a TimerTask that was already scheduled can't be scheduled
     * again.
     */
    TimerTask getNewTask();
}
