/*
 * Tests two player helpers. TimeFormat.format writes milliseconds as m:ss below one hour and as
 * h:mm:ss from one hour on. BlinkController runs its Runnable on the main looper every 500 ms
 * between start and stop, and a repeated start or stop changes nothing.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerUtilsTest {

    @Test
    public void timeLabelsSwitchToHoursFromOneHour() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 36125000 ms is 36125 s, which is 10 h, 2 min and 5 s.
        assertEquals("10:02:05", TimeFormat.format(36125000));
    }

    @Test
    public void blinkTicksEveryHalfSecondOnceUntilStopped() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not schedule a second chain of ticks, or the count below would be 8.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Idling the paused main looper for 2000 ms runs every tick due in that window: 2000 / 500
        // = 4.
        assertEquals(4, ticks[0]);
        blinker.stop();
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks[0]);
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Ticking resumes after a restart: 1000 ms adds two more ticks, 4 + 2 = 6.
        assertEquals(6, ticks[0]);
    }
}
