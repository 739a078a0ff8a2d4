/*
 * The start: runs the real MainActivity in its host here, Robolectric, as a device would start it
 * (created, started, resumed, visible; never stopped, as onStop ends the process), with Android's
 * log on the terminal and the update server's stand-in serving, then keeps the main looper running
 * in real time until interrupted. Not a test: it asserts nothing, and the test run leaves it out.
 * README: mvn test -Dtest=Launcher
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import tv.fenlebex.inetcomtv.MainActivity;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UpdateServer.start(new File("stubs/updates.example"));
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (long last = System.nanoTime(); ; ) {
            Thread.sleep(10);
            long now = System.nanoTime();
            mainLooper.idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
