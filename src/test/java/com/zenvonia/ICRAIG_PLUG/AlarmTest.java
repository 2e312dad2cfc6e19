/*
 * Tests of alarms and doorbell presses, run under Robolectric against two simulated devices: a
 * sensor of type 2 and a camera of type 0. setUp starts the app, adds both devices and waits until
 * each has finished its push setup. Each test then triggers a device event through nvcP2PComm and
 * polls the app's alarm or media records, the notification shadow and the list views through
 * AppHost.waitFor. motion and image tie an alarm record to its picture files. tearDown resets the
 * app's singletons, so every test starts from an empty database.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarms and doorbell presses that simulated devices raise through the library, and the alarm log. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * These UIDs are used by AppHost.prepare, addDevice and every event trigger, so all of them
     * must match.
     */
    static final String PIR = "PL2PIR0001", CAM = "PL2CAM0001";
    P2PCam m_pir, m_cam;
    NotificationManager m_mgr;
    ShadowNotificationManager m_nm;
    SDCardTool m_sd;

    @Before
    public void setUp() {
        // Each entry is UID/password/type, and the types match the ones addDevice stores below.
        AppHost.prepare(PIR + "/1234/2," + CAM + "/1234/0");
        AppHost.startMain();
        m_pir = AppHost.addDevice("Hall", PIR, "1234", 2);
        m_cam = AppHost.addDevice("Front", CAM, "1234", 0);
        // This runs before any test raises an event, and it fails setUp if either device still
        // needs setup after 5 s.
        pushSetUp(m_pir, m_cam);
        // m_mgr is used to cancel notifications between steps, and its shadow m_nm is what latest
        // reads.
        m_mgr = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        m_nm = shadowOf(m_mgr);
        // m_sd builds the picture paths that image checks.
        m_sd = new SDCardTool(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** Waits until the device list has set up each device's push messages, as it does on showing it. */
    static void pushSetUp(P2PCam... devs) {
        // Reads the private m_bNeedsetup field by reflection and waits for it to become false on
        // every device passed in.
        for (P2PCam d : devs)
            assertTrue(AppHost.waitFor(() -> !ReflectionHelpers.<Boolean>getField(d, "m_bNeedsetup"), 5000));
    }

    static int alarmCount() {
        // The cursor is closed right after counting, so polling this inside waitFor leaves no open
        // cursors.
        Cursor c = DBCamStore.getInstance().SehAlarmRecord(-1, 0);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Something moves in front of the device; waits until the app has the n-th alarm record and returns it. */
    BeanAlamRec motion(String uid, int n) {
        nvcP2PComm.moveInFront(uid);
        // The wait is for exactly n records, so callers pass the running total (1, then 2, then
        // 3). A second record from one event would overshoot n and the wait would fail.
        assertTrue(AppHost.waitFor(() -> alarmCount() == n, 5000));
        Cursor c = DBCamStore.getInstance().SehAlarmRecord(-1, 0);
        // The first row is the newest record. In the first test motion(PIR, 2) returns the
        // sensor's record, as the camera-ID check that follows shows.
        c.moveToFirst();
        BeanAlamRec r = BeanAlamRec.ReadAlarmRecFromDB(c);
        c.close();
        return r;
    }

    File image(String uid, BeanAlamRec r, int i) {
        // The path depends on the UID, the alarm ID, the alarm time and the picture index; the
        // tests use indices 0 to 2.
        return new File(m_sd.MakeCameraAlarmImgFile(uid, r.getAlmID(), r.getAlmTime(), i));
    }

    static Notification latest(ShadowNotificationManager nm) {
        List<Notification> all = nm.getAllNotifications();
        // Returns null when no notification is shown, which the waits and assertNull depend on.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    View sensorRow() {
        // Finds the sensor's row by identity with m_pir and builds a fresh view for it, so the
        // view reflects state at the moment of the call.
        ListView l = CamListActivity.getInstance().findViewById(R.id.lstFun);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) == m_pir)
                return l.getAdapter().getView(i, null, l);
        // Reached only when no adapter item is m_pir.
        throw new AssertionError("no sensor row");
    }

    @Test
    public void alarmsAreStoredOnceWithTheirPicturesNotifiedShownOnSensorRowAndNoneWhileDisarmed() {
        // The camera's motion creates record 1.
        BeanAlamRec r = motion(CAM, 1);
        assertEquals(m_cam.getCameraID(), r.getCamID());
        for (int i = 0; i < 3; i++) {       // the camera's three pictures, all under the one record
            File f = image(CAM, r, i);
            // A file must grow past 128 bytes to count, so a file that exists but is still being
            // written is not accepted.
            assertTrue(AppHost.waitFor(() -> f.length() > 128, 3000));
        }
        // This is checked after all three pictures arrive, so picture data that came late has not
        // added a record.
        assertEquals(1, alarmCount());
        Notification n = latest(m_nm);
        assertEquals("Motion detection alarm", n.tickerText.toString());
        assertEquals("Front", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // selected, it opens the app
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        m_mgr.cancelAll();
        r = motion(PIR, 2);
        assertEquals(m_pir.getCameraID(), r.getCamID());
        assertTrue(AppHost.waitFor(() -> latest(m_nm) != null, 3000));
        assertEquals("PIR alarm", latest(m_nm).tickerText.toString());
        // Lets the list redraw with the alarm state before the row view is built.
        AppHost.idle(50);
        View row = sensorRow();
        assertEquals(R.drawable.pir_alarm,
                shadowOf(((ImageView) row.findViewById(R.id.imgRecLogo)).getDrawable()).getCreatedFromResId());
        // The status text marks the alarm with a trailing ", Alarm".
        assertTrue(((TextView) row.findViewById(R.id.lbItemStatus)).getText().toString().endsWith(", Alarm"));

        // disarmed with the list's switch, the sensor raises nothing
        row.findViewById(R.id.btnSwitch).performClick();
        m_mgr.cancelAll();
        // m_mgr is cleared again because the switch click may itself have posted something.
        AppHost.idle(1000);                 // a later second, where a new alarm would get a record of its own
        nvcP2PComm.moveInFront(PIR);
        AppHost.idle(1000);
        // Still 2: the disarmed sensor's movement added no record.
        assertEquals(2, alarmCount());
        assertNull(latest(m_nm));
    }

    @Test
    public void doorbellPressStoresItsPictureAsSnapshotAndNotifies() {
        // The doorbell creates a snapshot media record, not an alarm record.
        nvcP2PComm.pressDoorBell(CAM);
        assertTrue(AppHost.waitFor(() -> latest(m_nm) != null, 5000));
        Cursor c = DBCamStore.getInstance().SehCameraMediaRecord(BeanMediaRec.REC_TYPE_SNAPSHOT, 0);
        // Exactly one snapshot record comes from one press.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        BeanMediaRec r = BeanMediaRec.ReadMediaRecFromDB(c);
        c.close();
        assertEquals(m_cam.getCameraID(), r.getCamID());
        assertTrue(new File(r.getMediaPath()).length() > 128);
        Notification n = latest(m_nm);
        assertEquals("Front - Doorbell button pressed", n.tickerText.toString());
        // The notification title is the record's media time, so the two are compared as strings.
        assertEquals(r.getMediaTime(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The log screen's rows: message and time, and which of the three images show. */
    static String rowText(ListView l, int i) {
        View v = l.getAdapter().getView(i, null, l);
        // For example, a camera row with all three pictures gives "Front, Motion detection alarm
        // +img +img +img", and a sensor row gives its message alone.
        StringBuilder b = new StringBuilder(((TextView) v.findViewById(R.id.lbAlmMsg)).getText());
        for (int id : new int[] {R.id.imgAlmRec1, R.id.imgAlmRec2, R.id.imgAlmRec3})
            b.append(v.findViewById(id).getVisibility() == View.VISIBLE ? " +img" : "");
        return b.toString();
    }

    static void longPressAndChoose(ListView l, int row, int item) {
        // Calls the long-click listener directly, passing the row as both position and id. It then
        // picks the dialog item and idles so the list can refresh.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.idle(10);
    }

    @Test
    public void alarmLogListsFiltersAndDeletesOneAndAll() {
        // The sensor record comes first, so the camera's record is the total of 2.
        motion(PIR, 1);                     // a sensor's alarm carries no picture
        BeanAlamRec first = motion(CAM, 2);
        // Waiting for index 2, the last picture, means the log will show all three images on the
        // camera's row.
        assertTrue(AppHost.waitFor(() -> image(CAM, first, 2).exists(), 3000));

        CamAlarmView vw = AppHost.start(CamAlarmView.class, null);
        ListView l = vw.findViewById(R.id.lstFun);
        // The newest record is first: the camera is at row 0 and the sensor at row 1.
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Front, Motion detection alarm +img +img +img", rowText(l, 0));
        assertEquals("Hall, PIR alarm", rowText(l, 1));

        AppHost.idle(1000);                 // the camera's next alarm falls in a later second
        BeanAlamRec next = motion(CAM, 3);  // the open log follows new alarms
        assertTrue(AppHost.waitFor(() -> image(CAM, next, 2).exists(), 3000));
        AppHost.idle(10);
        // The open log has grown to three rows without being reopened.
        assertEquals(3, l.getAdapter().getCount());

        vw.findViewById(R.id.btnReSeh).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dlg.getListView().getAdapter().getCount());   // all devices, Hall, Front
        shadowOf(dlg).clickOnItem(2);
        assertEquals("Front", ((TextView) vw.findViewById(R.id.lbSehCamera)).getText().toString());
        // Only the camera's two records, next and first, remain after the filter.
        assertEquals(2, l.getAdapter().getCount());

        longPressAndChoose(l, 1, 0);        // delete this alarm record, with its pictures
        assertEquals(1, l.getAdapter().getCount());
        // Row 1 was the older camera record (first); next is left at row 0.
        assertEquals(next.getAlmID(), ((BeanAlamRec) l.getAdapter().getItem(0)).getAlmID());
        // The record's picture files went with it.
        assertFalse(image(CAM, first, 0).exists());

        longPressAndChoose(l, 0, 1);        // delete all: all of this device's records
        assertEquals(0, l.getAdapter().getCount());
        vw.findViewById(R.id.btnReSeh).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing all devices again shows that only the sensor's record survived the camera's
        // delete-all.
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Hall, PIR alarm", rowText(l, 0));
    }
}
