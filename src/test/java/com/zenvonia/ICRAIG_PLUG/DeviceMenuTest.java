/*
 * Drives the menu that a device-list row opens from its btnCamEdit button, through Robolectric,
 * and checks its edit, delete and reconnect entries end to end. Each test prepares the library's
 * devices with AppHost.prepare, starts the main screen and adds one device. It then reads the
 * outcome from row 0 of the list, the P2PCamMng registry, the DBCamStore database and the
 * nvcP2PComm library. openMenu and pick rely on Robolectric's latest shown dialog, so a menu is
 * read straight after it opens. The reconnect test installs a StepGate as the static callback
 * instance, and tearDown clears it.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PCommCallback;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static com.zenvonia.ICRAIG_PLUG.DeviceAddTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device menu of the list (its more button / long click): edit, delete, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {
    @After
    public void tearDown() {
        // Sets the static m_inst back to null, so a StepGate installed through reflection by the
        // reconnect test does not remain the callback for the next test.
        ReflectionHelpers.setStaticField(P2PCommCallback.class, "m_inst", null);
        AppHost.cleanUp();
    }

    /** Opens the menu of row 0 with its more button; returns the menu's entries. */
    static AlertDialog openMenu() {
        // The menu is read as Robolectric's latest shown AlertDialog, so it has to be fetched
        // straight after the click, before any other dialog opens.
        row(0).findViewById(R.id.btnCamEdit).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(AlertDialog menu, int idx) {
        // clickOnItem fires the dialog's item listener; the idle then lets the work posted by that
        // choice run before the caller asserts.
        shadowOf(menu).clickOnItem(idx);
        AppHost.idle(10);
    }

    @Test
    public void editStoresNameAndPasswordAndReconnectsWithThem() {
        // The library is prepared with password 5678 while the add form below uses 1234, so the
        // first login fails and the row shows "Password error".
        AppHost.prepare("PL2P00001/5678/4");
        AppHost.startMain();
        CamDetailActivity add = openAddForm();
        fill(add, "Plug", "PL2P00001", "1234");
        add.findViewById(R.id.btnCancel).performClick();
        assertTrue(AppHost.waitFor(() -> text(row(0), R.id.lbItemStatus).equals("Password error"), 5000));

        AlertDialog menu = openMenu();
        // Three entries while the device is in the password-error state; the reconnect test sees
        // four once the device is online.
        assertEquals(3, shadowOf(menu).getItems().length);
        assertEquals("Edit device", shadowOf(menu).getItems()[0].toString());
        pick(menu, 0);
        CamDetailActivity form = (CamDetailActivity) AppHost.startNext();
        assertEquals("Plug", text(form, R.id.lbSehCamera));
        assertEquals("PL2P00001", text(form, R.id.edPwd));
        fill(form, "Kitchen", "PL2P00001", "5678");
        // Submitting with the right password, 5678, closes the form at once; the new login runs
        // afterwards, hence the wait for ISDeviceOnline.
        form.findViewById(R.id.btnReSeh).performClick();
        assertTrue(form.isFinishing());

        P2PCam cam = P2PCamMng.GetInstance().GetP2PCamByCamUID("PL2P00001");
        assertTrue(AppHost.waitFor(cam::ISDeviceOnline, 5000));
        // The short idle lets the list redraw after the status change before its row is read.
        AppHost.idle(50);
        assertEquals("Kitchen", text(row(0), R.id.lbMoveDetLevel));
        assertEquals("Online,1 user(s) online", text(row(0), R.id.lbItemStatus));
        Cursor c = DBCamStore.getInstance().SehAllCamera();
        // Exactly one stored row: the edit updates the saved device rather than adding a second
        // one, and carries the new name and password.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Kitchen", c.getString(c.getColumnIndex("cam_name")));
        assertEquals("5678", c.getString(c.getColumnIndex("cam_pwd")));
        c.close();
    }

    @Test
    public void deleteRemovesFromListDatabaseAndLibrary() {
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        // The handle is kept so the library can still be asked about it after the deletion.
        int h = AppHost.addDevice("Plug", "PL2P00001", "1234", 4).getCameraP2PHandle();
        AlertDialog menu = openMenu();
        assertEquals("Delete device", shadowOf(menu).getItems()[1].toString());
        pick(menu, 1);

        ListView lst = CamListActivity.getInstance().findViewById(R.id.lstFun);
        assertEquals(0, lst.getAdapter().getCount());
        assertEquals(0, P2PCamMng.GetInstance().GetCameraCount());
        assertEquals(0, storedCount());
        // -1 from setP2PDeviceType on the old handle is how the test sees that the library no
        // longer holds the device.
        assertEquals(-1, nvcP2PComm.setP2PDeviceType(h, 4));
    }

    /** Holds the library's worker at each status announcement until the test has read the row. */
    static class StepGate extends P2PCommCallback {
        /**
         * Status values in the order the worker announced them; the test takes them out one by
         * one.
         */
        final BlockingQueue<Integer> steps = new LinkedBlockingQueue<>();
        /**
         * Starts with no permits, so each announcement blocks until the test calls release;
         * tryAcquire's 10-second limit lets the worker go on anyway if no release comes, and its
         * result is ignored.
         */
        final Semaphore go = new Semaphore(0);

        @Override
        public void Callback_OnP2PDeviceStatusChanged(int id, int st) {
            // The parent's handling runs before the value is queued and before the wait, so
            // whatever it does for this status is already done when the test wakes.
            super.Callback_OnP2PDeviceStatusChanged(id, st);
            steps.add(st);
            try {
                go.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void reconnectShowsEachConnectionStepInTheList() throws InterruptedException {
        AppHost.prepare("PL2P00001/1234/4");
        AppHost.startMain();
        AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        // Gives the add time to settle before the gate is installed.
        AppHost.idle(100);
        StepGate gate = new StepGate();
        // From here on, each status announcement holds the library's worker inside StepGate until
        // the test releases it.
        ReflectionHelpers.setStaticField(P2PCommCallback.class, "m_inst", gate);

        AlertDialog menu = openMenu();
        assertEquals(4, shadowOf(menu).getItems().length);
        assertEquals("Reconnect", shadowOf(menu).getItems()[2].toString());
        pick(menu, 2);
        String[] texts = {"Logging in", "Requesting server", "Connecting", "Online,1 user(s) online"};
        // For each status 1 to 4, the loop takes the announced value, idles the UI and checks that
        // row 0 shows texts[st - 1]; then it releases the worker to the next step. For example, st
        // = 2 expects "Requesting server". A missing announcement makes poll return null after 10
        // seconds, and the assert fails.
        for (int st = 1; st <= 4; st++) {
            assertEquals(Integer.valueOf(st), gate.steps.poll(10, TimeUnit.SECONDS));
            AppHost.idle(20);
            View r = row(0);
            assertEquals(texts[st - 1], text(r, R.id.lbItemStatus));
            gate.go.release();
        }
    }
}
