package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Lets the player run: idles the main looper, in 100 ms steps of its clock, until done. */
final class Playback {

    /**
     * Up to 1000 rounds, 100 seconds of looper clock; the real sleep lets background threads post
     * their answers.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Fails the test if done never held.
        assertTrue(done.getAsBoolean());
    }

    /** Gives threads that answer through the main looper, such as Volley's, half a second. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
