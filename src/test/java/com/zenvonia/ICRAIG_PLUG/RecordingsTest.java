/*
 * Tests the recordings screen CamRecordView and its AsfPlayerActivity player with two cameras,
 * Front and Back. As the tests use it, the selRecSource spinner picks the source: 0 local
 * recordings, 1 the chosen camera's SD card, 2 finished downloads, 3 downloads in progress. The
 * btnReSeh chooser picks the camera. Local recordings are made through Front's live view, and SD
 * files come from the simulated camera, which lists three. Helpers build rows fresh from the
 * adapter and open long-press menus by calling the listener directly.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataRecFileInfor;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recordings screen (local, SD card, downloads) and the player it opens. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * Front is added first, so it is row 0 of the device list, the row that recordFromLiveView
     * opens.
     */
    P2PCam m_front, m_back;

    @Before
    public void setUp() {
        // Two comma-separated entries, each with the UID, password and number also passed to
        // addDevice.
        AppHost.prepare("PL2CAM0001/1234/0,PL2CAM0002/1234/0");
        AppHost.startMain();
        m_front = AppHost.addDevice("Front", "PL2CAM0001", "1234", 0);
        m_back = AppHost.addDevice("Back", "PL2CAM0002", "1234", 0);
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** Opens Front's live view from the device tab and records ms of it with the record button. */
    static void recordFromLiveView(long ms) {
        ListView devs = CamListActivity.getInstance().findViewById(R.id.lstFun);
        devs.performItemClick(devs.getAdapter().getView(0, null, devs), 0, 0);
        CamLiveActivity live = (CamLiveActivity) AppHost.startNext();
        // Right after start, the latest dialog is the loading one; the record button is pressed
        // only after it closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(() -> !loading.isShowing(), 5000));
        live.findViewById(R.id.imgLiveRec).performClick();
        // The first tap starts recording and the second, after ms milliseconds of idling, stops
        // it; finishing the live view leaves the file for CamRecordView to list.
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        AppHost.idle(ms);
        live.findViewById(R.id.imgLiveRec).performClick();
        live.finish();
    }

    /**
     * Starts the player the app asked for, as AppHost.startNext does but without drawing its
     * window: that takes a second or more under Robolectric while the player already plays, so the
     * stand-in's two-second SD files would end before the screen takes the device's first answer.
     */
    static AsfPlayerActivity openPlayer() {
        // The started activity is taken from the application's queue of started intents and must
        // be the player.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AsfPlayerActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<AsfPlayerActivity> c = Robolectric.buildActivity(AsfPlayerActivity.class, it)
                .create().start().resume();
        // Adds the controller to AppHost's list, alongside the activities that AppHost itself
        // started.
        AppHost.s_acts.add(c);
        return c.get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Same lookup over the activity's whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    static View row(ListView l, int i) {
        // Builds row i anew with no view to recycle.
        return l.getAdapter().getView(i, null, l);
    }

    static AlertDialog longPress(ListView l, int i) {
        // Calls the long-click listener directly; it must report the press as handled, and the
        // menu it opened is the latest dialog.
        assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, row(l, i), i, i));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pickCamera(CamRecordView rv, int item) {
        // btnReSeh opens the camera chooser, where item 0 is all devices and the later items are
        // the cameras in list order.
        rv.findViewById(R.id.btnReSeh).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Shows the SD-card files of the camera already chosen, once the device has answered. */
    static void showSDCard(Spinner src, ListView l, int files) {
        // Position 1 is the SD-card source; the list fills only after the device answers, hence
        // the wait.
        src.setSelection(1);
        assertTrue(AppHost.waitFor(() -> l.getAdapter().getCount() == files, 5000));
    }

    @Test
    public void listsLocalRecordingsAndSDCardFilesAndDownloadsOne() {
        recordFromLiveView(300);
        CamRecordView rv = AppHost.start(CamRecordView.class, null);
        ListView l = rv.findViewById(R.id.lstRecordRecList);
        Spinner src = rv.findViewById(R.id.selRecSource);
        // One local recording, from the 300 ms recorded above.
        assertEquals(1, l.getAdapter().getCount());
        BeanMediaRec rec = (BeanMediaRec) l.getAdapter().getItem(0);
        View r = row(l, 0);
        assertEquals("Front", text(r, R.id.lbMoveDetLevel));
        // The name is 8 digits, an underscore, 6 digits and .asf, followed by the size in MB with
        // two decimals.
        assertTrue(text(r, R.id.lbRecFile).matches("\\d{8}_\\d{6}\\.asf, \\d+\\.\\d\\dMB"));
        assertEquals(rec.getMediaTime(), text(r, R.id.lbItemStatus));
        assertTrue(new File(rec.getMediaPath() + ".jpg").exists());   // its thumbnail, shown in the row
        // The row's image must not be img_rec_spl, so it comes from the thumbnail file.
        assertNotEquals(R.drawable.img_rec_spl,
                shadowOf(((ImageView) r.findViewById(R.id.imgRecLogo)).getDrawable()).getCreatedFromResId());

        pickCamera(rv, 2);                              // all devices, Front, Back
        assertEquals("Back", text(rv, R.id.lbSehCamera));
        // Back has no local recordings; choosing all devices brings Front's one back.
        assertEquals(0, l.getAdapter().getCount());
        pickCamera(rv, 0);
        assertEquals("All devices", text(rv, R.id.lbSehCamera));
        assertEquals(1, l.getAdapter().getCount());

        src.setSelection(1);                            // the SD card needs one online camera
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Both cameras are online, so the chooser offers two.
        assertEquals(2, pick.getListView().getAdapter().getCount());
        shadowOf(pick).clickOnItem(0);
        // Front's card holds three files.
        assertTrue(AppHost.waitFor(() -> l.getAdapter().getCount() == 3, 5000));
        P2PDataRecFileItem sd = (P2PDataRecFileItem) l.getAdapter().getItem(0);
        r = row(l, 0);
        assertEquals("Front", text(r, R.id.lbMoveDetLevel));
        assertEquals(sd.NamePath, text(r, R.id.lbRecFile));
        // Size is in KB; for example, Size 2048 shows ", 2.00MB".
        assertEquals(String.format(", %.2fMB", sd.Size / 1024f), text(r, R.id.lbItemStatus));

        shadowOf(longPress(l, 0)).clickOnItem(1);       // download
        // Menu entry 1 queues a download.
        assertEquals(sd.NamePath + " Downloading", ShadowToast.getTextOfLatestToast());
        src.setSelection(3);
        // Source 3 lists downloads in progress and empties when the download ends; source 2 then
        // lists the finished file.
        assertTrue(AppHost.waitFor(() -> l.getAdapter().getCount() == 0, 8000));
        src.setSelection(2);
        assertEquals(1, l.getAdapter().getCount());
        BeanMediaRec dl = (BeanMediaRec) l.getAdapter().getItem(0);
        r = row(l, 0);
        assertEquals("Front", text(r, R.id.lbMoveDetLevel));
        // The local name drops the path's first character and turns slashes into underscores; for
        // example, "/a/b.asf" becomes "a_b.asf".
        String name = sd.NamePath.substring(1).replace('/', '_');
        assertEquals(name + String.format(", %.2fMB", new File(dl.getMediaPath()).length() / 1048576f),
                text(r, R.id.lbRecFile));
        // The file's length rounded up to whole KB equals the card's Size, so every byte arrived.
        assertEquals(sd.Size, (new File(dl.getMediaPath()).length() + 1023) / 1024);
        // The finished download is no longer held by the camera.
        assertNull(m_front.GetDownloadItem(sd.NamePath));
    }

    @Test
    public void downloadQueuedWhileCameraOfflineShowsOnceAndCanBeCancelled() {
        CamRecordView rv = AppHost.start(CamRecordView.class, null);
        ListView l = rv.findViewById(R.id.lstRecordRecList);
        Spinner src = rv.findViewById(R.id.selRecSource);
        // Chooser item 1 is Front.
        pickCamera(rv, 1);
        showSDCard(src, l, 3);
        P2PDataRecFileItem sd = (P2PDataRecFileItem) l.getAdapter().getItem(0);

        assertTrue(m_front.setDevWifiDisconnect());      // the camera leaves its network
        assertTrue(AppHost.waitFor(() -> !m_front.ISDeviceOnline(), 5000));
        // Leaving and re-choosing the SD source makes the screen ask the camera again, which is
        // refused with a toast while it is offline.
        src.setSelection(0);
        src.setSelection(1);
        assertEquals("Device is offline", ShadowToast.getTextOfLatestToast());
        assertEquals(3, l.getAdapter().getCount());     // the files read before stay listed

        // A download queued while offline is listed once; asking again only gives the
        // already-exists toast.
        shadowOf(longPress(l, 0)).clickOnItem(1);
        assertEquals(sd.NamePath + " Downloading", ShadowToast.getTextOfLatestToast());
        shadowOf(longPress(l, 0)).clickOnItem(1);
        assertEquals(sd.NamePath + " already exists", ShadowToast.getTextOfLatestToast());

        src.setSelection(3);
        assertEquals(1, l.getAdapter().getCount());
        View r = row(l, 0);
        // The pending row shows a progress bar, the card path and 0 of Size in KB.
        assertEquals(View.VISIBLE, r.findViewById(R.id.prgDownload).getVisibility());
        assertEquals(sd.NamePath, text(r, R.id.lbMoveDetLevel));
        assertEquals(String.format("0.00KB / %.2fKB", (float) sd.Size), text(r, R.id.lbRecFile));

        AlertDialog menu = longPress(l, 0);
        // The menu of a pending download holds only delete, which removes it from the list, from
        // the camera and from the stored download records.
        assertEquals(1, menu.getListView().getAdapter().getCount());   // only delete
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, l.getAdapter().getCount());
        assertNull(m_front.GetDownloadItem(sd.NamePath));
        // Queries stored records of type REC_TYPE_SDDOWNLOAD with arguments 0 and -1; none must
        // remain.
        Cursor c = DBCamStore.getInstance().SehCameraDownloadRecord(BeanMediaRec.REC_TYPE_SDDOWNLOAD, 0, -1);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deletesLocalRecordingAndSDCardFile() {
        recordFromLiveView(300);
        CamRecordView rv = AppHost.start(CamRecordView.class, null);
        ListView l = rv.findViewById(R.id.lstRecordRecList);
        BeanMediaRec rec = (BeanMediaRec) l.getAdapter().getItem(0);
        // Entry 0 deletes; both the local file and its .jpg thumbnail must go.
        shadowOf(longPress(l, 0)).clickOnItem(0);
        assertEquals(0, l.getAdapter().getCount());
        assertFalse(new File(rec.getMediaPath()).exists());
        assertFalse(new File(rec.getMediaPath() + ".jpg").exists());

        pickCamera(rv, 1);
        showSDCard((Spinner) rv.findViewById(R.id.selRecSource), l, 3);
        String gone = ((P2PDataRecFileItem) l.getAdapter().getItem(0)).NamePath;
        // Deleting the first SD file removes it from the list and from the card, as read back
        // through the library.
        shadowOf(longPress(l, 0)).clickOnItem(0);
        assertEquals(2, l.getAdapter().getCount());
        assertNotEquals(gone, ((P2PDataRecFileItem) l.getAdapter().getItem(0)).NamePath);
        P2PDataRecFileInfor on = nvcP2PComm.readP2PDevRecFileData(m_front.getCameraP2PHandle(), new P2PDataRecFileInfor());
        assertEquals(2, on.FileCnt);                   // the camera's card holds two now
    }

    @Test
    public void localRecordingPlaysPausesSeeksWhilePausedAndClosesAtTheEnd() {
        // 2500 ms of recording, so playback lasts long enough to pause, seek and reach the end.
        recordFromLiveView(2500);
        CamRecordView rv = AppHost.start(CamRecordView.class, null);
        ListView l = rv.findViewById(R.id.lstRecordRecList);
        String path = ((BeanMediaRec) l.getAdapter().getItem(0)).getMediaPath();
        assertTrue(new File(path + ".jpg").delete());              // the player makes a lost thumbnail again
        l.performItemClick(row(l, 0), 0, 0);
        AsfPlayerActivity ply = openPlayer();
        SeekBar pos = ply.findViewById(R.id.sekPlayerPos);

        ply.findViewById(R.id.liveImgView).performClick();         // a tap pauses
        // Pausing shows btnPlay, and ASFisPlaying(0) returns 0.
        assertEquals(View.VISIBLE, ply.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(0, nvcP2PComm.ASFisPlaying(0));
        assertEquals(new File(path).getName(), text(ply, R.id.lbPlayFile));
        int len = pos.getMax();
        // The bar's maximum is the file's length, above 2000 for a 2500 ms recording.
        assertTrue(len > 2000);
        AppHost.idle(100);
        int at = pos.getProgress();
        AppHost.idle(300);
        assertEquals(at, pos.getProgress());                        // paused: no frames come

        int to = len - 700;                                         // drag the bar, let go
        pos.setProgress(to);
        // onStopTrackingTouch is called directly, as releasing the bar would; play resumes from
        // there and btnPlay hides.
        ply.onStopTrackingTouch(pos);
        assertEquals(View.GONE, ply.findViewById(R.id.btnPlay).getVisibility());
        assertTrue(AppHost.waitFor(() -> pos.getProgress() != to, 3000));
        assertTrue(pos.getProgress() > to);                         // frames come from there on
        // Playback from the seek point reaches the end, and the player closes itself.
        assertTrue(AppHost.waitFor(ply::isFinishing, 8000));
        // The thumbnail deleted above has been written again.
        assertTrue(new File(path + ".jpg").length() > 0);
        AppHost.close(ply);
        // After closing, the player's task must have stopped.
        assertTrue(AppHost.stopped(ply.task));
    }

    @Test
    public void sdCardFilePlaysRemotelyAfterTheDeviceAnswers() {
        CamRecordView rv = AppHost.start(CamRecordView.class, null);
        ListView l = rv.findViewById(R.id.lstRecordRecList);
        pickCamera(rv, 1);
        showSDCard((Spinner) rv.findViewById(R.id.selRecSource), l, 3);
        String file = ((P2PDataRecFileItem) l.getAdapter().getItem(1)).NamePath;
        // Row 1, the card's second file, is opened.
        l.performItemClick(row(l, 1), 1, 1);
        AsfPlayerActivity ply = openPlayer();
        SeekBar pos = ply.findViewById(R.id.sekPlayerPos);

        // The bar's maximum is set only once the device answers with the file's length, which the
        // camera holds as getSDCardPlayFileTimeLong.
        assertTrue(AppHost.waitFor(() -> pos.getMax() == m_front.getSDCardPlayFileTimeLong() && pos.getMax() > 0, 3000));
        // The title is the file name after the last slash.
        assertEquals(file.substring(file.lastIndexOf('/') + 1), text(ply, R.id.lbPlayFile));
        assertTrue(AppHost.waitFor(() -> pos.getProgress() > 0, 3000));
        assertTrue(AppHost.waitFor(ply::isFinishing, 8000));
        // At the end, the bar stands at its maximum.
        assertEquals(pos.getMax(), pos.getProgress());
    }
}
