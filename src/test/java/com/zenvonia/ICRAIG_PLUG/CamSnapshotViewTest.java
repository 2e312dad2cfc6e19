/*
 * Checks the snapshot gallery screen with two library cameras, Front and Back, under Robolectric's
 * native graphics so that snapshot files decode into real bitmaps. Snapshots come from two paths:
 * the live view's snapshot button on the first device, and a doorbell press on Back. Each path
 * adds a snapshot record to DBCamStore, which snapshotCount reads. The first test filters by
 * camera and deletes a snapshot; the second removes a snapshot's file and expects a placeholder
 * and a dropped record.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamSnapshotViewTest {
    P2PCam m_front, m_back;

    @Before
    public void setUp() {
        // The galleries follow each other's selection. Robolectric's spinner shadow calls the
        // selection listener on every setSelection, which makes them call each other for ever;
        // Android calls it only when the selection changes, as this setting makes Robolectric do.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppHost.prepare("PL2CAM0001/1234/0,PL2CAM0002/1234/0");
        AppHost.startMain();
        m_front = AppHost.addDevice("Front", "PL2CAM0001", "1234", 0);
        m_back = AppHost.addDevice("Back", "PL2CAM0002", "1234", 0);
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
        // Cleared after each test so the setting does not carry over to other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens the first device's live view from the device tab and takes a snapshot with its button. */
    static void snapshotFromLiveView() {
        // Row 0 is Front, the first device added, so this snapshot belongs to Front.
        android.widget.ListView devs = CamListActivity.getInstance().findViewById(R.id.lstFun);
        devs.performItemClick(devs.getAdapter().getView(0, null, devs), 0, 0);
        CamLiveActivity live = (CamLiveActivity) AppHost.startNext();
        // The loading dialog is captured as the screen opens, and the snapshot button is pressed
        // only once the dialog closes, within 5 s.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(() -> !loading.isShowing(), 5000));
        live.findViewById(R.id.imgLiveSnapshot).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved: "));
        live.finish();
    }

    /** A press on the back camera's doorbell, whose picture the app keeps as a snapshot. */
    void doorbell() {
        // AlarmTest.pushSetUp prepares Back for the press. The count is taken before pressing, so
        // the wait looks for exactly one new record.
        AlarmTest.pushSetUp(m_back);
        int n = snapshotCount();
        nvcP2PComm.pressDoorBell("PL2CAM0002");
        assertTrue(AppHost.waitFor(() -> snapshotCount() == n + 1, 5000));
    }

    static int snapshotCount() {
        // Counts only snapshot-type records and closes the cursor, so repeated calls inside
        // waitFor leave no cursors open.
        Cursor c = DBCamStore.getInstance().SehCameraMediaRecord(BeanMediaRec.REC_TYPE_SNAPSHOT, 0);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void galleryListsFiltersByCameraAndDeletes() {
        snapshotFromLiveView();
        doorbell();

        CamSnapshotView vw = AppHost.start(CamSnapshotView.class, null);
        AppHost.idle(50);
        Gallery show = vw.findViewById(R.id.gyShow);
        Gallery thumbs = vw.findViewById(R.id.gyList);
        TextView detail = vw.findViewById(R.id.lbImgDetail);
        // Both galleries list the two snapshots. Item 0 is the newest, Back's doorbell picture,
        // which was taken after Front's live snapshot.
        assertEquals(2, show.getAdapter().getCount());
        assertEquals(2, thumbs.getAdapter().getCount());
        BeanMediaRec newest = (BeanMediaRec) show.getAdapter().getItem(0);
        assertEquals("Back - " + newest.getMediaTime(), detail.getText().toString());
        assertTrue(((ImageView) show.getAdapter().getView(0, null, show)).getDrawable() instanceof BitmapDrawable);
        assertEquals(2, snapshotCount());

        vw.findViewById(R.id.btnReSeh).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // all devices, Front, Back
        assertEquals("Front", ((TextView) vw.findViewById(R.id.lbSehCamera)).getText().toString());
        // Filtering to Front leaves its single snapshot, and after a short idle the detail line
        // names Front.
        assertEquals(1, show.getAdapter().getCount());
        AppHost.idle(50);
        BeanMediaRec front = (BeanMediaRec) show.getAdapter().getItem(0);
        assertEquals("Front - " + front.getMediaTime(), detail.getText().toString());

        // The long-click listener is called directly at position 0 and returns true for a handled
        // press. Menu item 0 deletes the record and its file, which leaves only Back's record.
        assertTrue(show.getOnItemLongClickListener().onItemLongClick(show, show.getSelectedView(), 0, 0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);                                          // delete snapshot
        assertEquals(0, show.getAdapter().getCount());
        assertFalse(new File(front.getMediaPath()).exists());
        assertEquals(1, snapshotCount());
    }

    @Test
    public void snapshotWhoseFileIsGoneShowsPlaceholderAndLeavesTheList() {
        doorbell();
        // The first snapshot record is the doorbell's. Deleting its file leaves the record
        // pointing at a path that no longer exists.
        Cursor c = DBCamStore.getInstance().SehCameraMediaRecord(BeanMediaRec.REC_TYPE_SNAPSHOT, 0);
        c.moveToFirst();
        String path = BeanMediaRec.ReadMediaRecFromDB(c).getMediaPath();
        c.close();
        assertTrue(new File(path).delete());

        CamSnapshotView vw = AppHost.start(CamSnapshotView.class, null);
        Gallery show = vw.findViewById(R.id.gyShow);
        ImageView img = (ImageView) show.getAdapter().getView(0, null, show);
        // The missing file shows the live_snp drawable, and once the view is built the record is
        // gone from the database.
        assertEquals(R.drawable.live_snp, shadowOf(img.getDrawable()).getCreatedFromResId());
        assertEquals(0, snapshotCount());
    }
}
