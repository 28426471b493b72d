/*
 * Runs a task from the factory on a java.util.Timer, once at once and then every period
 * milliseconds (1000 by default), but only when the constructor's shouldSetTimer flag is true. The
 * isTiming flag makes repeated startTimer or endTimer calls do nothing. Each start builds a fresh
 * Timer and asks the factory for a new task, because a cancelled Timer cannot be scheduled again.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.Timer;

public class MediastreamCustomTimer {


    private Timer timer;
    private MediastreamICustomTaskFactory taskFactory;
    private long period = 1000;
    private boolean isTiming = false;
    private boolean shouldSetTimer;


    public MediastreamCustomTimer(MediastreamICustomTaskFactory taskFactory, boolean shouldSetTimer) {
        this.taskFactory = taskFactory;
        this.shouldSetTimer = shouldSetTimer;
    }

    public MediastreamCustomTimer(MediastreamICustomTaskFactory taskFactory, boolean shouldSetTimer, long period) {
        this(taskFactory, shouldSetTimer);
        this.period = period;
    }

    public void startTimer() {
        if (shouldSetTimer && !isTiming) {
            timer = new Timer();
            timer.schedule(taskFactory.getNewTask(), 0, period);
            isTiming = true;
        }
    }

    public void endTimer() {
        if (isTiming) {
            timer.cancel();
            timer.purge();
            isTiming = false;
        }

    }

}
