/*
 * Robolectric tests of the advanced settings screen for simulated devices. They cover reaching it
 * from the device menu behind the manage-password prompt, the entries it lists for device type 0
 * and type 2, rebooting, closing when the device goes offline, and settings screens opened with no
 * device. start() adds a device of the given type and waits for its extended configuration.
 * clickAdvanced() and answerPrompt() walk the menu and the password dialog. entries() and
 * clickEntry() read and press the list by entry ID, and the users test class also calls
 * clickEntry().
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvonia.p2pComm.P2PCam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 of the device settings: Advanced from the device menu, the manage password, the entries, Reboot. */
@RunWith(RobolectricTestRunner.class)
public class CamConfigFunActivityTest {
    P2PCam m_cam;

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    void start(int type) {
        // The same type number goes to both the simulated device and the stored device.
        AppHost.prepare("PL2P00001/1234/" + type);
        AppHost.startMain();
        m_cam = AppHost.addDevice("Dev1", "PL2P00001", "1234", type);
        // Start fails unless the device reports its extended configuration within 5000 ms.
        assertTrue(AppHost.waitFor(() -> m_cam.m_bHaveExtConfig, 5000));
    }

    /** Device menu (the row's more button), its Advanced entry. */
    void clickAdvanced() {
        CamListActivity ls = CamListActivity.getInstance();
        ListView lst = ls.findViewById(R.id.lstFun);
        // Presses the more button on the first row, then item index 3 of the menu that opens.
        lst.getAdapter().getView(0, null, lst).findViewById(R.id.btnCamEdit).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHost.idle(10);
    }

    void answerPrompt(String pwd) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the title first, so the test fails here if some other dialog is on top.
        assertEquals(str(R.string.str_fill_admin_pwd), shadowOf(dlg).getTitle().toString());
        ((EditText) shadowOf(dlg).getView()).setText(pwd);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static List<String> entries(CamConfigFunActivity fun) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < fun.m_FunApd.getCount(); i++)
            l.add(((FunListItem) fun.m_FunApd.getItem(i)).m_strFunName);
        return l;
    }

    static void clickEntry(CamConfigFunActivity fun, int id) {
        // Rows are matched by ID rather than position because the entry list differs by device
        // type; if no row has the ID, nothing is clicked.
        for (int i = 0; i < fun.m_FunApd.getCount(); i++)
            if (((FunListItem) fun.m_FunApd.getItem(i)).m_nID == id)
                fun.m_lstFun.performItemClick(null, i, i);
        AppHost.idle(10);
    }

    @Test
    public void advancedAsksManagePasswordListsEntriesAndReboots() {
        start(0);
        // Gives the admin the password adm1, so Advanced must ask for it; the wait lets the camera
        // see the stored password.
        m_cam.readUserInfor();
        m_cam.m_UserInfor.Users[0].Pwd = "adm1";
        assertTrue(m_cam.saveCurrUserInfor());
        AppHost.waitFor(m_cam::haveManagePwd, 2000);

        clickAdvanced();
        answerPrompt("wrong");
        assertEquals(str(R.string.stralm_PwdError), ShadowToast.getTextOfLatestToast());
        // A wrong password only shows the error toast and starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        clickAdvanced();
        answerPrompt("adm1");
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("PL2P00001", ((com.zenvonia.p2pComm.bean.BeanCam) it.getSerializableExtra("cam")).getUID());
        CamConfigFunActivity fun = (CamConfigFunActivity) AppHost.startNext();
        assertEquals("Dev1", fun.m_lbTitle.getText().toString());
        // Type 0 with extended configuration lists twelve entries in this order.
        assertEquals(List.of(str(R.string.strfun_alarm), str(R.string.strfun_wifi), str(R.string.strfun_sdcardrec),
                str(R.string.strfun_ptzcfg), str(R.string.strfun_irledcfg), str(R.string.strfun_time_setting),
                str(R.string.strfun_email_cfg), str(R.string.strfun_ftp_cfg), str(R.string.strfun_ddns_cfg),
                str(R.string.strfun_user_cfg), str(R.string.strfun_accpwd), str(R.string.strfun_rebootdev)), entries(fun));

        clickEntry(fun, CamConfigFunActivity.FUNID_CAM_REBOOT);
        // Item 0 of the reboot dialog confirms it; the screen then closes, and the device drops
        // offline within 2 s and comes back within 5 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle(10);
        assertEquals(str(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(fun.isFinishing());
        assertTrue(AppHost.waitFor(() -> !m_cam.ISDeviceOnline(), 2000));
        assertTrue(AppHost.waitFor(m_cam::ISDeviceOnline, 5000));
    }

    @Test
    public void sensorGetsNoCameraEntriesExtraOnesWaitForDeviceOfflineCloses() {
        start(2);
        m_cam.m_bHaveExtConfig = false;     // as before the device has sent its e-mail, FTP and DDNS blocks
        Intent it = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class);
        CamConfigFunActivity fun = AppHost.start(CamConfigFunActivity.class, it.putExtra("cam", m_cam.getCamInfor()));
        // Type 2 lists six entries, without SD card recording, PTZ, IR LED, e-mail, FTP or DDNS.
        assertEquals(List.of(str(R.string.strfun_alarm), str(R.string.strfun_wifi), str(R.string.strfun_time_setting),
                str(R.string.strfun_user_cfg), str(R.string.strfun_accpwd), str(R.string.strfun_rebootdev)), entries(fun));

        // The device is rebooted directly, so the screen is open when it goes offline and the next
        // entry click finds it offline.
        assertTrue(m_cam.doDevReboot());
        assertTrue(AppHost.waitFor(m_cam::ISDeviceOffline, 3000));
        clickEntry(fun, CamConfigFunActivity.FUNID_CAM_ALARM);
        assertEquals(str(R.string.stralm_CameraOffLine), ShadowToast.getTextOfLatestToast());
        assertTrue(fun.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void screenOpenedWithoutDeviceAsksForOneAndItsManagePasswordOnce() {
        start(0);
        m_cam.readUserInfor();
        m_cam.m_UserInfor.Users[0].Pwd = "adm1";
        assertTrue(m_cam.saveCurrUserInfor());
        AppHost.waitFor(m_cam::haveManagePwd, 2000);

        // Opened with no intent, the screen asks for a device first; item 0 picks the one stored
        // device, and the password prompt follows.
        CamCfgIRLedActivity l = AppHost.start(CamCfgIRLedActivity.class, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerPrompt("bad");
        assertEquals(str(R.string.stralm_PwdError), ShadowToast.getTextOfLatestToast());
        assertTrue(l.isFinishing());

        // Back on the prompt answers it as Cancel does
        ShadowToast.reset();
        l = AppHost.start(CamCfgIRLedActivity.class, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppHost.idle(10);
        assertEquals(str(R.string.stralm_PwdError), ShadowToast.getTextOfLatestToast());
        assertTrue(l.isFinishing());

        l = AppHost.start(CamCfgIRLedActivity.class, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerPrompt("adm1");
        // With the right password the IR LED screen stays open and shows the device's setting,
        // Auto.
        assertFalse(l.isFinishing());
        assertTrue(((android.widget.RadioButton) l.findViewById(R.id.rdAuto)).isChecked());

        // The IR screen's dialog is kept so the next check proves that the PTZ screen shows its
        // own device choice.
        AlertDialog sel = ShadowAlertDialog.getLatestAlertDialog();
        CamCfgPTZActivity p = AppHost.start(CamCfgPTZActivity.class, null);
        assertNotSame(sel, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // After the password was given once, picking the device again brings no password prompt.
        assertNotEquals(str(R.string.str_fill_admin_pwd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(str(R.string.str_level_normal), ((android.widget.TextView) p.findViewById(R.id.lbAlarmLevel)).getText().toString());
    }
}
