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
import com.zenvonia.p2pComm.P2PCommCallback;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarms and doorbell presses that devices send through the library, and the alarm log. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    static final int TMV = 1700000000;      // the device's alarm time, seconds since 1970
    P2PCam m_pir, m_cam;
    NotificationManager m_mgr;
    ShadowNotificationManager m_nm;

    @Before
    public void setUp() {
        AppHost.prepare("PL2PIR0001/1234/2,PL2CAM0001/1234/0");
        AppHost.startMain();
        m_pir = AppHost.addDevice("Hall", "PL2PIR0001", "1234", 2);
        m_cam = AppHost.addDevice("Front", "PL2CAM0001", "1234", 0);
        m_mgr = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        m_nm = shadowOf(m_mgr);
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** A small JPEG, as a device sends with an alarm or a doorbell press. */
    static byte[] jpeg() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", bo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    static void alarm(P2PCam dev, int type, int tmv, int imgidx, byte[] img) {
        P2PCommCallback.GetInstance().Callback_OnP2PDeviceAlarmImage(dev.getCameraP2PHandle(), 7, 100,
                type, tmv, 0, imgidx, img);
    }

    static Notification latest(ShadowNotificationManager nm) {
        List<Notification> all = nm.getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    View sensorRow() {
        ListView l = CamListActivity.getInstance().findViewById(R.id.lstFun);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) == m_pir)
                return l.getAdapter().getView(i, null, l);
        throw new AssertionError("no sensor row");
    }

    @Test
    public void alarmWithImagesIsStoredOnceNotifiedAndShownOnSensorRow() {
        byte[] img = jpeg();
        alarm(m_pir, 6, TMV, 0, img);
        Notification n = latest(m_nm);
        assertNotNull(n);
        assertEquals("PIR alarm", n.tickerText.toString());
        assertEquals("Hall", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        m_mgr.cancelAll();
        alarm(m_pir, 6, TMV, 1, img);        // the second image of the same alarm
        assertTrue(m_nm.getAllNotifications().isEmpty());

        Cursor c = DBCamStore.getInstance().SehAlarmRecord(-1, 0);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        BeanAlamRec r = BeanAlamRec.ReadAlarmRecFromDB(c);
        c.close();
        assertEquals(m_pir.getCameraID(), r.getCamID());
        SDCardTool sd = new SDCardTool(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++)
            assertEquals(img.length, new File(sd.MakeCameraAlarmImgFile("PL2PIR0001", r.getAlmID(), r.getAlmTime(), i)).length());

        AppHost.idle(50);
        View row = sensorRow();
        assertEquals(R.drawable.pir_alarm,
                shadowOf(((ImageView) row.findViewById(R.id.imgRecLogo)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) row.findViewById(R.id.lbItemStatus)).getText().toString().endsWith(", Alarm"));

        alarm(m_pir, 6, TMV + 60, 0, img);   // a new alarm notifies again
        assertNotNull(latest(m_nm));
    }

    @Test
    public void doorbellPressStoresItsPictureAsSnapshotAndNotifies() {
        P2PCommCallback cb = P2PCommCallback.GetInstance();
        cb.Callback_OnP2PDeviceDoorBellClick(m_cam.getCameraP2PHandle(), TMV, 0, new byte[100]);
        assertNull(latest(m_nm));           // no picture in it: nothing stored, no notification

        byte[] img = jpeg();
        cb.Callback_OnP2PDeviceDoorBellClick(m_cam.getCameraP2PHandle(), TMV, 0, img);
        Cursor c = DBCamStore.getInstance().SehCameraMediaRecord(BeanMediaRec.REC_TYPE_SNAPSHOT, 0);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        BeanMediaRec r = BeanMediaRec.ReadMediaRecFromDB(c);
        c.close();
        assertEquals(m_cam.getCameraID(), r.getCamID());
        assertEquals(img.length, new File(r.getMediaPath()).length());
        Notification n = latest(m_nm);
        assertEquals("Front - Doorbell button pressed", n.tickerText.toString());
        assertEquals(r.getMediaTime(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The log screen's rows: message and time, and which of the three images show. */
    static String rowText(ListView l, int i) {
        View v = l.getAdapter().getView(i, null, l);
        StringBuilder b = new StringBuilder(((TextView) v.findViewById(R.id.lbAlmMsg)).getText());
        for (int id : new int[] {R.id.imgAlmRec1, R.id.imgAlmRec2, R.id.imgAlmRec3})
            b.append(v.findViewById(id).getVisibility() == View.VISIBLE ? " +img" : "");
        return b.toString();
    }

    static void longPressAndChoose(ListView l, int row, int item) {
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.idle(10);
    }

    @Test
    public void alarmLogListsFiltersAndDeletesOneAndAll() {
        byte[] img = jpeg();
        alarm(m_pir, 6, TMV, 0, img);
        alarm(m_pir, 6, TMV, 1, img);
        alarm(m_pir, 6, TMV + 60, 0, img);
        alarm(m_cam, 1, TMV, 0, new byte[10]);  // a motion alarm that carries no picture
        SDCardTool sd = new SDCardTool(RuntimeEnvironment.getApplication());

        CamAlarmView vw = AppHost.start(CamAlarmView.class, null);
        ListView l = vw.findViewById(R.id.lstFun);
        assertEquals(3, l.getAdapter().getCount());
        assertEquals("Front, Motion detection alarm", rowText(l, 0));
        assertEquals("Hall, PIR alarm +img", rowText(l, 1));
        assertEquals("Hall, PIR alarm +img +img", rowText(l, 2));

        alarm(m_cam, 2, TMV + 120, 0, img);     // the open log follows new alarms
        AppHost.idle(10);
        assertEquals("Front, IO alarm +img", rowText(l, 0));

        vw.findViewById(R.id.btnReSeh).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dlg.getListView().getAdapter().getCount());   // all devices, Hall, Front
        shadowOf(dlg).clickOnItem(1);
        assertEquals("Hall", ((TextView) vw.findViewById(R.id.lbSehCamera)).getText().toString());
        assertEquals(2, l.getAdapter().getCount());

        BeanAlamRec last = (BeanAlamRec) l.getAdapter().getItem(1);
        longPressAndChoose(l, 1, 0);            // delete this alarm record
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Hall, PIR alarm +img", rowText(l, 0));
        assertFalse(new File(sd.MakeCameraAlarmImgFile("PL2PIR0001", last.getAlmID(), last.getAlmTime(), 0)).exists());

        longPressAndChoose(l, 0, 1);            // delete all: all of this device's records
        assertEquals(0, l.getAdapter().getCount());
        vw.findViewById(R.id.btnReSeh).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Front, IO alarm +img", rowText(l, 0));
    }
}
