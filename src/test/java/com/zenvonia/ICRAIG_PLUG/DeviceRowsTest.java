/*
 * Checks what one row of the device list shows and does, for a sensor device and for a camera,
 * through Robolectric and the nvcP2PComm library. In the sensor test, the row's switch writes the
 * device's alarm config and the row's icon follows. A simulated movement then raises the alarm,
 * the row turns red, and a click on its logo clears the alarm. The snapshot test pushes a JPEG
 * through the callback and follows it to a file on the SD-card path and to the row's logo. row and
 * text come from DeviceAddTest.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCommCallback;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import static com.zenvonia.ICRAIG_PLUG.DeviceAddTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the device list's rows do and show: sensor switch and alarm, pushed snapshots. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRowsTest {
    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    static int image(View row, int id) {
        // Returns the resource id that the ImageView's drawable was created from, so rows can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean pirOnDevice(int h) {
        // Reads the alarm config straight from the library for handle h, which shows what reached
        // the device whatever the row draws.
        return nvcP2PComm.readP2PDevAlarmConfigData(h, new P2PDataAlarmConfig()).isPIRAlarmEnabled();
    }

    @Test
    public void sensorSwitchArmsAndDisarmsAndLogoResetsTheAlarm() {
        AppHost.prepare("PL2S00003/1234/2");
        AppHost.startMain();
        P2PCam cam = AppHost.addDevice("Hall", "PL2S00003", "1234", 2);
        int h = cam.getCameraP2PHandle();
        // The added device reports its alarm as enabled only after login, and the wait covers that
        // round trip.
        assertTrue(AppHost.waitFor(cam::isAlarmEnabled, 5000));
        assertEquals(R.drawable.sel_on, image(row(0), R.id.btnSwitch));

        row(0).findViewById(R.id.btnSwitch).performClick();
        // Checked without idling because the click writes to the device at once, while the row's
        // icon changes only after the UI has run.
        assertFalse(pirOnDevice(h));
        AppHost.idle(100);
        assertEquals(R.drawable.sel_off, image(row(0), R.id.btnSwitch));
        row(0).findViewById(R.id.btnSwitch).performClick();
        assertTrue(pirOnDevice(h));
        AppHost.idle(100);
        assertEquals(R.drawable.sel_on, image(row(0), R.id.btnSwitch));

        assertEquals(R.drawable.pir_normal, image(row(0), R.id.imgRecLogo));
        // moveInFront makes the simulated device for this UID detect movement, which must reach
        // the app as an active alarm.
        nvcP2PComm.moveInFront("PL2S00003");
        assertTrue(AppHost.waitFor(cam::isAlarmActived, 3000));
        AppHost.idle(50);
        // One fresh row view is taken and reused for the three alarm checks.
        View r = row(0);
        assertEquals(R.drawable.pir_alarm, image(r, R.id.imgRecLogo));
        assertEquals("Online,1 user(s) online, Alarm", text(r, R.id.lbItemStatus));
        // The status text turns to the clr_Red colour while the alarm is active.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.clr_Red),
                ((TextView) r.findViewById(R.id.lbItemStatus)).getCurrentTextColor());

        // Clicking the logo resets the alarm in the app at once; after idling, the row shows the
        // normal icon and status again.
        r.findViewById(R.id.imgRecLogo).performClick();
        assertFalse(cam.isAlarmActived());
        AppHost.idle(50);
        assertEquals(R.drawable.pir_normal, image(row(0), R.id.imgRecLogo));
        assertEquals("Online,1 user(s) online", text(row(0), R.id.lbItemStatus));
    }

    @Test
    public void pushedSnapshotBecomesTheDeviceLogo() throws IOException {
        AppHost.prepare("PL2C00002/admin/0");
        AppHost.startMain();
        P2PCam cam = AppHost.addDevice("Porch", "PL2C00002", "admin", 0);
        assertNull(cam.GetCameraLogo());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A black 320 by 240 RGB image, encoded as JPEG in memory, gives real image bytes to push.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpg);

        // Calls the callback directly, as the library would when a snapshot arrives, with the
        // device's handle and 0 as the second argument.
        P2PCommCallback.GetInstance().Callback_OnP2PDeviceSnapshotImage(cam.getCameraP2PHandle(), 0, jpg.toByteArray());
        AppHost.idle(50);
        String fl = new SDCardTool(RuntimeEnvironment.getApplication()).GetCameraImageFilePath("PL2C00002");
        // The file at the camera's image path must hold exactly the pushed bytes.
        assertArrayEquals(jpg.toByteArray(), Files.readAllBytes(Paths.get(fl)));
        assertNotNull(cam.GetCameraLogo());
        ImageView logo = row(0).findViewById(R.id.imgRecLogo);
        // The row must show the very bitmap object held as the camera's logo.
        assertSame(cam.GetCameraLogo(), ((BitmapDrawable) logo.getDrawable()).getBitmap());
    }
}
