/*
 * Checks MediastreamCustomTimer through a factory that counts the tasks it makes and how often
 * they run. An enabled timer runs its task at once and then every period, ignores a second start,
 * stops running after endTimer, and asks the factory for a new task when started again. A disabled
 * timer never asks the factory.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MediastreamCustomTimerTest {

    /**
     * Atomic because the timer's thread increments them while the test thread reads.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    private final AtomicInteger runs = new AtomicInteger();
    private final MediastreamICustomTaskFactory factory = () -> {
        tasks.incrementAndGet();
        return new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
    };

    @Test
    public void runsAtOnceThenEveryPeriodAndRestartsWithAFreshTask() throws Exception {
        MediastreamCustomTimer timer = new MediastreamCustomTimer(factory, true, 100);
        timer.startTimer();
        // A start while running must not make a second task, which tasks staying at 1 shows.
        timer.startTimer();
        Thread.sleep(50);
        // 50 ms in, only the immediate run has happened; the next is due at 100 ms.
        assertEquals(1, runs.get());
        Thread.sleep(300);
        timer.endTimer();
        int stopped = runs.get();
        // 350 ms in, runs at 0, 100, 200 and 300 ms give 4; the band from 3 to 5 allows for
        // scheduling delay.
        assertTrue("ran " + stopped, stopped >= 3 && stopped <= 5);
        Thread.sleep(250);
        assertEquals(stopped, runs.get());
        assertEquals(1, tasks.get());

        timer.startTimer();
        Thread.sleep(50);
        timer.endTimer();
        assertEquals(2, tasks.get());
        // The restart ran its new task once at once, and endTimer stopped it before 100 ms.
        assertEquals(stopped + 1, runs.get());
    }

    @Test
    public void disabledTimerDoesNothing() throws Exception {
        MediastreamCustomTimer timer = new MediastreamCustomTimer(factory, false, 100);
        timer.startTimer();
        Thread.sleep(150);
        timer.endTimer();
        assertEquals(0, tasks.get());
        assertEquals(0, runs.get());
    }
}
