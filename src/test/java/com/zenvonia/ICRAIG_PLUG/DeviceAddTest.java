/*
 * Exercises the add-device form reached from the device list. openAddForm goes through the chooser
 * screen, fill types the three fields, and the checks read the list rows, the camera manager and
 * the camera table. The static helpers are reused by DeviceFindTest. The first test adds a device
 * and follows it online; the second submits one bad entry per message and checks that nothing new
 * is stored.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Adding a device by UID through the list's + button and the add form. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddTest {
    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /**
     * Reads a TextView by id under any view; the Activity overload searches that activity's decor
     * view.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Builds list row i afresh from the adapter, with no view to recycle, so its text reflects the
     * current data.
     */
    static View row(int i) {
        ListView lst = CamListActivity.getInstance().findViewById(R.id.lstFun);
        return lst.getAdapter().getView(i, null, lst);
    }

    /** The list's + button, then "add online device" on the chooser: the add form. */
    static CamDetailActivity openAddForm() {
        CamListActivity.getInstance().findViewById(R.id.btnAdd).performClick();
        Activity sel = AppHost.startNext();
        assertTrue(sel instanceof CamAddSelectAvtivity);
        // The online choice finishes the chooser before the form starts.
        sel.findViewById(R.id.btnAddOnlineCam).performClick();
        assertTrue(sel.isFinishing());
        return (CamDetailActivity) AppHost.startNext();
    }

    /**
     * The field ids do not match their content: the name goes into selSSID, the UID into edPwd,
     * and the device password into edCamPwd.
     */
    static void fill(Activity form, String name, String uid, String pwd) {
        ((EditText) form.findViewById(R.id.selSSID)).setText(name);
        ((EditText) form.findViewById(R.id.edPwd)).setText(uid);
        ((EditText) form.findViewById(R.id.edCamPwd)).setText(pwd);
    }

    static int storedCount() {
        Cursor c = DBCamStore.getInstance().SehAllCamera();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addByUidStoresRegistersAndGoesOnline() {
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        CamDetailActivity form = openAddForm();
        assertEquals("New device", text(form, R.id.lbSehCamera));
        fill(form, "Desk plug", "PL2P00001", "1234");
        // Here btnCancel submits, and the form finishes once the device is accepted.
        form.findViewById(R.id.btnCancel).performClick();
        assertTrue(form.isFinishing());

        P2PCam cam = P2PCamMng.GetInstance().GetP2PCamByCamUID("PL2P00001");
        assertNotNull(cam);
        // A positive handle shows the camera was registered with the library; it then reports
        // online within 5 s.
        assertTrue(cam.getCameraP2PHandle() > 0);
        assertTrue(AppHost.waitFor(cam::ISDeviceOnline, 5000));
        AppHost.idle(50);
        View r = row(0);
        assertEquals("Desk plug", text(r, R.id.lbMoveDetLevel));
        assertEquals("PL2P00001", text(r, R.id.lbRecFile));
        assertEquals("Online,1 user(s) online", text(r, R.id.lbItemStatus));
        assertEquals(1, nvcP2PComm.getP2PDeviceOnlineUserCnt(cam.getCameraP2PHandle()));

        Cursor c = DBCamStore.getInstance().SehAllCamera();
        assertTrue(c.moveToFirst());
        assertEquals("Desk plug", c.getString(c.getColumnIndex("cam_name")));
        assertEquals("PL2P00001", c.getString(c.getColumnIndex("cam_uid")));
        assertEquals("1234", c.getString(c.getColumnIndex("cam_pwd")));
        // The stored type 4 matches the third field of the prepared entry, although fill sets no
        // type.
        assertEquals(4, c.getInt(c.getColumnIndex("cam_type")));
        c.close();
    }

    @Test
    public void formRefusesEachBadEntryWithItsMessage() {
        AppHost.prepare("PL2P00001/1234/4,PL2P00002/1234/4");
        AppHost.startMain();
        AppHost.addDevice("First", "PL2P00001", "1234", 4);
        CamDetailActivity form = openAddForm();
        // Each row holds a name, a UID and the expected toast. The last UID carries a trailing
        // space yet still matches the stored PL2P00001.
        String[][] bad = {
                {"", "PL2P00002", "Please enter a device name"},
                {"Plug", " P2 ", "Please enter the device UID"},
                {"Plug", "XY2P00002", "Invalid UID"},
                {"Plug", "PL2P00001 ", "This UID already exists"}}; // pasted with a space
        for (String[] b : bad) {
            fill(form, b[0], b[1], "1234");
            // btnReSeh submits here, and each refusal leaves the form open for the next entry.
            form.findViewById(R.id.btnReSeh).performClick();
            assertEquals(b[2], ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
        // Only the device added before the form was opened remains, in both the table and the
        // manager.
        assertEquals(1, storedCount());
        assertEquals(1, P2PCamMng.GetInstance().GetCameraCount());
    }
}
