/*
 * Robolectric tests of the live view for one simulated camera. setUp adds the camera, clicks its
 * row in the list and takes the live screen that the click starts. The tests press the screen's
 * controls, then read the effect back from the P2P library (live mode bits, record status, media
 * parameters, IR LED), from the media records in DBCamStore and the files they name, and through
 * reflection from the simulated camera's fields. leave() ends the view as Back does and hands the
 * cancelled result to the list.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamLiveActivityTest {
    /**
     * The same UID names the simulated camera and is the key that dev() looks up.
     */
    static final String UID = "PL2C00001";
    P2PCam m_cam;
    int m_h;
    CamListActivity m_list;
    CamLiveActivity m_live;

    @Before
    public void setUp() {
        AppHost.prepare(UID + "/1234/0");
        AppHost.startMain();
        m_cam = AppHost.addDevice("Door", UID, "1234", 0);
        // Every nvcP2PComm query in the tests uses this handle.
        m_h = m_cam.getCameraP2PHandle();
        m_list = CamListActivity.getInstance();
        ListView lst = m_list.findViewById(R.id.lstFun);
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        m_live = (CamLiveActivity) AppHost.startNext();
        // The label with ID lbMoveDetLevel shows the camera's name.
        assertEquals("Door", ((TextView) m_live.findViewById(R.id.lbMoveDetLevel)).getText().toString());
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    @Test
    public void liveViewShowsSnapsRecordsTalksControlsCameraAndLeavesLogo() throws Exception {
        // Live mode reads as bits: 1 while viewing, the speaker raises it to 3, and talk sets bit
        // 4.
        assertEquals(1, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h));
        TextView fps = m_live.findViewById(R.id.lbLiveFps);
        // fps and KB/s over the last seconds: both count the frames that arrived
        assertTrue(fps.getText().toString(),
                AppHost.waitFor(() -> fps.getText().toString().matches("0*[1-9][0-9.]* fps, 0*[1-9].*"), 10000));
        assertEquals(640, ((GLESMyCamView) m_live.findViewById(R.id.liveImgView)).m_pRender.GetVideoW());

        click(R.id.imgLiveSnapshot);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved"));
        // media() returns a path only when exactly one snapshot record exists.
        String snap = media(BeanMediaRec.REC_TYPE_SNAPSHOT, 1);
        assertTrue(snap, snap.contains("/" + UID + "/Snapshot/"));
        assertJpeg(snap);

        click(R.id.imgLiveRec);
        // Record status turns 1 at the click, and the recording mark shows within 3 s.
        assertEquals(1, nvcP2PComm.getRecordStatus(m_h));
        assertTrue(AppHost.waitFor(() -> m_live.findViewById(R.id.rdRecing).getVisibility() == View.VISIBLE, 3000));
        AppHost.idle(500);
        click(R.id.imgLiveRec);
        assertEquals(0, nvcP2PComm.getRecordStatus(m_h));
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        String rec = media(BeanMediaRec.REC_TYPE_RECORD, 1);
        assertTrue(rec, rec.contains("/" + UID + "/Record/"));
        // The recording's header gives the 640 width, and a JPEG thumbnail is written next to it
        // as rec + ".jpg".
        assertEquals(640, recordWidth(rec));
        assertTrue(new File(rec).length() > 1000);
        assertJpeg(rec + ".jpg");

        click(R.id.imgLiveSpk);
        assertEquals(3, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h));
        click(R.id.imgLiveSpk);
        assertEquals(1, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h));

        // push-to-talk: the microphone reaches the camera while the button is held
        click(R.id.imgLiveTalk);
        View chat = m_live.findViewById(R.id.btnChat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // Pressing sets the talk bit; a one-pixel move must not release it, and bytes must reach
        // the camera within 3 s.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(4, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h) & 4);
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 6, 5, 0));
        assertTrue(AppHost.waitFor(() -> heard() > 0, 3000));
        AppHost.idle(1600);             // the finger moved a little but still holds
        assertEquals(4, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h) & 4);
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // After release the talk bit clears, and the byte count then stays the same over 300 ms,
        // so nothing more is sent.
        AppHost.idle(1700);
        assertEquals(0, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h) & 4);
        long heard = heard();
        AppHost.idle(300);
        assertEquals(heard, heard());

        ((Spinner) m_live.findViewById(R.id.selLiveResolution)).setSelection(3);
        SeekBar brt = m_live.findViewById(R.id.sekLiveBrt), cst = m_live.findViewById(R.id.sekLiveCst);
        brt.setProgress(80);
        // The listener is called directly, as the end of a drag would call it; the values are read
        // back after 100 ms.
        m_live.onStopTrackingTouch(brt);
        cst.setProgress(30);
        m_live.onStopTrackingTouch(cst);
        AppHost.idle(100);
        P2PDevMediaType mt = nvcP2PComm.readP2PDeviceMediaParams(m_h, new P2PDevMediaType());
        assertEquals(320, mt.vdFrame_Width);
        assertEquals(240, mt.vdFrame_Height);
        assertEquals(80, mt.vdFrame_Brightness);
        assertEquals(30, mt.vdFrame_Contrast);

        click(R.id.imgLiveFlipV);
        click(R.id.imgLiveFlipH);
        // Vertical and horizontal flip together read as 3 on the simulated camera.
        assertEquals(3, dev("flip"));
        // a swipe to the left on the picture turns the camera left
        View img = m_live.findViewById(R.id.liveImgView);
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        // A move of 200 px to the left within 50 ms ends the swipe.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue((Integer) dev("pan") < 0);
        click(R.id.imgLivePTZRH);
        click(R.id.imgLivePTZRV);
        assertEquals(1, dev("patrolH"));
        assertEquals(1, dev("patrolV"));
        click(R.id.imgLed);
        assertEquals(1, nvcP2PComm.readP2PDevIRLedConfigData(m_h, new P2PDataIRLedConfig()).IRLED_Opened);

        leave();
        // Leaving stops live media and clears every mode bit.
        assertFalse(m_cam.ISLiveMedia());
        assertEquals(0, nvcP2PComm.getP2PDeviceCurrLiveMode(m_h));
        // the last frame (now 320 wide) is the camera's list picture
        File logo = new File(new SDCardTool(m_list).GetCameraImageFilePath(UID));
        assertEquals(320, ImageIO.read(logo).getWidth());
        ListView lst = m_list.findViewById(R.id.lstFun);
        ImageView row = lst.getAdapter().getView(0, null, lst).findViewById(R.id.imgRecLogo);
        // The row shows the same Bitmap object that the camera holds as its logo.
        assertSame(m_cam.GetCameraLogo(), ((BitmapDrawable) row.getDrawable()).getBitmap());
        assertTrue(AppHost.stopped(m_live.task));

        // opened with no camera (ID 0), the view shows no name, lets its seconds pass and closes
        CamLiveActivity none = AppHost.start(CamLiveActivity.class,
                new Intent(m_list, CamLiveActivity.class).putExtra("cam", new BeanCam()));
        assertEquals("", ((TextView) none.findViewById(R.id.lbMoveDetLevel)).getText().toString());
        // The timer is called 26 times directly, so no real seconds have to pass.
        for (int s = 0; s < 26; s++)
            none.ProcessOnTimer();
        AppHost.close(none);
    }

    @Test
    public void recordingCutBySizeChangeRestartsAndLeavingEndsIt() throws Exception {
        // Recording starts only after the picture is 640 wide, so the first file is 640 wide.
        assertTrue(AppHost.waitFor(() -> ((GLESMyCamView) m_live.findViewById(R.id.liveImgView)).m_pRender.GetVideoW() == 640, 5000));
        click(R.id.imgLiveRec);
        assertTrue(AppHost.waitFor(() -> m_live.findViewById(R.id.rdRecing).getVisibility() == View.VISIBLE, 3000));
        ((Spinner) m_live.findViewById(R.id.selLiveResolution)).setSelection(3);
        // A size change during recording starts a second record, while recording goes on.
        assertTrue(AppHost.waitFor(() -> media(BeanMediaRec.REC_TYPE_RECORD, 2) != null, 5000));
        String rec = media(BeanMediaRec.REC_TYPE_RECORD, 2);
        assertEquals(1, nvcP2PComm.getRecordStatus(m_h));
        assertTrue(m_cam.m_bRecing);
        AppHost.idle(300);

        leave();
        assertEquals(0, nvcP2PComm.getRecordStatus(m_h));
        // The new file carries the new 320 width.
        assertEquals(320, recordWidth(rec));
        long len = new File(rec).length();
        AppHost.idle(300);
        // The length stays the same after leaving, so the file is no longer written.
        assertEquals(len, new File(rec).length());
    }

    @Test
    public void talkHeldByAnotherUserShowsBusyAndSendsNothing() {
        // A second connection to the same camera stands in for another user.
        int other = nvcP2PComm.AddNewP2PDevice(UID, "1234", "");
        assertTrue(AppHost.waitFor(() -> nvcP2PComm.getP2PDeviceStatus(other) == 4, 3000));
        nvcP2PComm.reqP2PDeviceTalk(other, 1);
        // The other user holds talk before this screen asks for it.
        assertTrue(AppHost.waitFor(() -> (nvcP2PComm.getP2PDeviceCurrLiveMode(other) & 4) != 0, 3000));

        click(R.id.imgLiveTalk);
        m_live.findViewById(R.id.btnChat).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Talk is in use by another user", ShadowToast.getTextOfLatestToast());
        // The busy toast shows, talk is not opened, and no bytes reach the camera.
        assertFalse(m_cam.ISTalkOpened());
        AppHost.idle(500);
        assertEquals(0, heard());
    }

    void click(int id) {
        assertTrue(m_live.findViewById(id).performClick());
    }

    /** Back, as the user leaves; the list gets the result, as the system hands it on. */
    void leave() {
        m_live.onBackPressed();
        assertTrue(m_live.isFinishing());
        AppHost.close(m_live);
        // The list gets RESULT_CANCELED with no data for the live screen's own intent, then time
        // advances 50 ms.
        shadowOf(m_list).receiveResult(m_live.getIntent(), Activity.RESULT_CANCELED, null);
        AppHost.idle(50);
    }

    /** The path of the n-th newest media record of the type for the camera, null if none. */
    String media(int type, int n) {
        Cursor c = DBCamStore.getInstance().SehCameraMediaRecord(type, m_cam.getCameraID());
        try {
            // A path comes back only when the count is exactly n, so a caller can wait until the
            // n-th record appears; the cursor is closed in every case.
            return c.getCount() == n && c.moveToFirst() ? BeanMediaRec.ReadMediaRecFromDB(c).getMediaPath() : null;
        } finally {
            c.close();
        }
    }

    static int recordWidth(String fl) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(fl))) {
            // The first four bytes must read "NVCR"; the fifth is skipped, and the big-endian int
            // after it is taken as the width.
            byte[] mg = new byte[5];
            in.readFully(mg);
            assertEquals("NVCR", new String(mg, 0, 4, "US-ASCII"));
            return in.readInt();
        }
    }

    static void assertJpeg(String fl) throws Exception {
        byte[] d = Files.readAllBytes(new File(fl).toPath());
        // A JPEG starts with bytes FF D8, and the file must also be over 100 bytes.
        assertTrue(fl, d.length > 100 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8);
    }

    static long heard() {
        return (Long) dev("talkBytes");
    }

    /** What the simulated camera now holds (no read call of the library gives these). */
    static Object dev(String field) {
        // Reads the simulated camera by UID from the library's private static map s_devs, then a
        // field by name; a renamed field fails only when the test runs.
        Map<String, ?> devs = ReflectionHelpers.getStaticField(nvcP2PComm.class, "s_devs");
        return ReflectionHelpers.getField(devs.get(UID), field);
    }
}
