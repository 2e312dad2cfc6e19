/*
 * Robolectric tests drive the device users screen as a user would. start() stores a camera with
 * extra users, opens the settings screen and follows its users entry. edit() fills and confirms
 * the user form and hands the form's result back to the list screen. leave() pauses and stops that
 * screen, and deviceUsers() reads the stored user slots back from the P2P layer. Every test calls
 * start() first, since the helpers read the fields it sets, and tearDown resets AppHost after each
 * test.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10 of the device settings: the device's users, listed, added, edited, deleted and saved. */
@RunWith(RobolectricTestRunner.class)
public class CamCfgUserGrpActivityTest {
    P2PCam m_cam;
    CamCfgUserGrpActivity m_grp;
    ListView m_lst;

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    /** A camera with the given extra users (name/group), and its users screen opened from the settings list. */
    void start(String... users) {
        AppHost.prepare("PL2P00001/1234/0");
        AppHost.startMain();
        m_cam = AppHost.addDevice("Dev1", "PL2P00001", "1234", 0);
        // Loads the device's user table first, so slot 0 (the admin, listed first) is kept while
        // the given users go into slots 1 onward.
        m_cam.readUserInfor();
        for (int i = 0; i < users.length; i++) {
            P2PDataUserItem u = new P2PDataUserItem();
            // "old/3" gives name "old" and group 3, which the list shows as guest; a missing or
            // non-numeric group makes parseInt throw.
            u.User = users[i].split("/")[0];
            u.Group = Integer.parseInt(users[i].split("/")[1]);
            m_cam.m_UserInfor.Users[i + 1] = u;
        }
        // The table must be stored before the screen opens, because the list is filled from the
        // device's answer.
        assertTrue(m_cam.saveCurrUserInfor());
        Intent it = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class);
        CamConfigFunActivity fun = AppHost.start(CamConfigFunActivity.class, it.putExtra("cam", m_cam.getCamInfor()));
        CamConfigFunActivityTest.clickEntry(fun, CamConfigFunActivity.FUNID_CAM_USER);
        // startNext takes the screen that the entry click started.
        m_grp = (CamCfgUserGrpActivity) AppHost.startNext();
        // Time advances by 1000 ms so the device's answer can arrive.
        AppHost.idle(1000);             // the device's answer takes a P2P round trip
        m_lst = m_grp.findViewById(R.id.lstUsers);
    }

    List<String> rows() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < m_lst.getAdapter().getCount(); i++)
            l.add(((TextView) m_lst.getAdapter().getView(i, null, m_lst).findViewById(R.id.lbItemName)).getText().toString());
        return l;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the user form (row -1: the add button, else the row's Edit), fills it and presses OK. */
    CamCfgUserItemActivity edit(int row, String name, String pwd, int grp) {
        // On an existing row, the item click opens a dialog whose first item edits the row; the
        // first test uses the second item to delete.
        if (row < 0)
            m_grp.findViewById(R.id.btnAdd).performClick();
        else {
            m_lst.performItemClick(null, row, row);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        // The request intent is peeked before startNext consumes it, because receiveResult needs
        // it to match the result to its request.
        Intent req = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        CamCfgUserItemActivity u = (CamCfgUserItemActivity) AppHost.startNext();
        ((EditText) u.findViewById(R.id.edUser)).setText(name);
        ((EditText) u.findViewById(R.id.edPwd)).setText(pwd);
        ((Spinner) u.findViewById(R.id.selGrp)).setSelection(grp);
        u.findViewById(R.id.btnOK).performClick();
        // Only a form that finished passes its result on; a refused form, such as one with a
        // duplicate name, stays open and sends nothing.
        if (u.isFinishing())
            shadowOf(m_grp).receiveResult(req, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        return u;
    }

    void leave() {
        // The list screen is paused and stopped through its controller, as leaving does; the first
        // test expects the edits on the device after this.
        for (ActivityController<?> c : AppHost.s_acts)
            if (c.get() == m_grp)
                c.pause().stop();
        AppHost.idle(300);
    }

    List<String> deviceUsers() {
        List<String> l = new ArrayList<>();
        // Six slots are read; those with an empty name are skipped, and each kept one reads as
        // "user/pwd/group".
        for (int i = 0; i < 6; i++) {
            P2PDataUserItem u = nvcP2PComm.readP2PDevUserItem(m_cam.getCameraP2PHandle(), i, new P2PDataUserItem());
            if (u.User.length() > 0)
                l.add(u.User + "/" + u.Pwd + "/" + u.Group);
        }
        return l;
    }

    @Test
    public void usersListedAddedEditedDeletedAndSavedToDevice() {
        start("old/3");
        String adm = str(R.string.str_admin), op = str(R.string.str_operator), gst = str(R.string.str_guest);
        assertEquals(List.of("admin  <" + adm + ">", "old  <" + gst + ">"), rows());

        // Adds op1 with spinner index 1, gives admin the password adm1 with index 0, then deletes
        // row 1 ("old") with the row dialog's second item.
        edit(-1, "op1", "p1", 1);
        edit(0, "admin", "adm1", 0);
        m_lst.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("admin  <" + adm + ">", "op1  <" + op + ">"), rows());

        leave();
        // Spinner index plus one is the stored group: admin index 0 is stored as 1, op1 index 1 as
        // 2.
        assertEquals(List.of("admin/adm1/1", "op1/p1/2"), deviceUsers());
        assertTrue(m_cam.haveManagePwd());

        // the form for a device that is no longer stored opens empty
        BeanCam gone = new BeanCam();
        // Only one device was added, so this ID matches no stored device.
        gone.setID(m_cam.getCameraID() + 1);
        Intent it = new Intent(m_grp, CamCfgUserItemActivity.class).putExtra("cam", gone).putExtra("idx", 0);
        CamCfgUserItemActivity u = AppHost.start(CamCfgUserItemActivity.class, it);
        assertEquals("", ((EditText) u.findViewById(R.id.edUser)).getText().toString());
    }

    @Test
    public void duplicateNameRefusedOwnNameKeptAddHiddenWhenFull() {
        // Four extra users plus the admin make five rows, one short of the six slots.
        start("u1/2", "u2/3", "u3/3", "u4/3");
        assertEquals(View.VISIBLE, m_grp.findViewById(R.id.btnAdd).getVisibility());
        // "ADMIN" is refused although the stored name is "admin", so the name check ignores case.
        Activity u = edit(-1, "ADMIN", "", 2);
        assertEquals("ADMIN " + str(R.string.str_already_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(u.isFinishing());
        u = edit(1, "u2", "", 2);
        assertEquals("u2 " + str(R.string.str_already_exists), ShadowToast.getTextOfLatestToast());
        u.findViewById(R.id.btnCancel).performClick();
        assertEquals("u1  <" + str(R.string.str_operator) + ">", rows().get(1));

        // Keeping a row's own name is accepted, so the row is not compared with itself.
        assertTrue(edit(1, "u1", "x", 2).isFinishing());
        edit(-1, "u5", "", 2);
        // The sixth user fills every slot, and Add is hidden.
        assertEquals(6, rows().size());
        assertEquals(View.GONE, m_grp.findViewById(R.id.btnAdd).getVisibility());
    }
}
