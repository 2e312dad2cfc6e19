/*
 * Checks the splash screen's timing on Robolectric's paused main looper: after 100 ms of UI time a
 * start of P2PCommSev has been queued with the application, and the splash is finishing only after
 * more than 2900 ms and by 3100 ms. One plug is prepared and the main activity is started before
 * the splash.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenvonia.p2pComm.P2PCommSev;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @After
    public void tearDown() {
        // Runs after the test whether it passed or failed.
        AppHost.cleanUp();
    }

    @Test
    public void splashAsksMainActivityToStartServiceAndClosesAfterThreeSeconds() {
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        Application app = RuntimeEnvironment.getApplication();
        StartupActivity splash = AppHost.start(StartupActivity.class, null);

        // Only the UI clock runs here, so the service start the splash asks for stays to be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Takes the queued service intent from the application's shadow; with none queued this is
        // null and the next line throws.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(P2PCommSev.class.getName(), it.getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // The clock is now at 100 + 2800 = 2900 ms and the splash is still open; 200 ms more
        // reaches 3100 ms, by which it must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
    }
}
