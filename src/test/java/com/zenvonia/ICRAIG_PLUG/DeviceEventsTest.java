package com.zenvonia.ICRAIG_PLUG;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's events reaching the device list and the open screens (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    Context m_ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.prepare("PL2P00001/1234/4,PL2C00002/admin/0");
        AppHost.startMain();
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    ListView list() {
        return CamListActivity.getInstance().findViewById(R.id.lstFun);
    }

    String rowStatus(int i) {
        View row = list().getAdapter().getView(i, null, list());
        return ((TextView) row.findViewById(R.id.lbItemStatus)).getText().toString();
    }

    static int imageRes(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addedDeviceGoesOnlineWithItsUserCount() {
        P2PCam pc = AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        assertTrue(pc.ISDeviceOnline());
        assertTrue(AppHost.waitFor(() -> rowStatus(0).equals(
                m_ctx.getString(R.string.str_Online) + ",1 " + m_ctx.getString(R.string.str_OLUsers)), 3000));
    }

    @Test
    public void wrongPasswordAndUnknownUIDShowTheirErrors() {
        for (String uid : new String[]{"PL2P00001", "PL2X99999"}) {
            BeanCam cam = new BeanCam();
            cam.setName(uid);
            cam.setUID(uid);
            cam.setPwd("bad");
            cam.setCamType(4);
            P2PCamMng.GetInstance().UpdateCurrCamInfor(cam);
        }
        assertTrue(AppHost.waitFor(() -> rowStatus(0).equals(m_ctx.getString(R.string.stralm_PwdError))
                && rowStatus(1).equals(m_ctx.getString(R.string.stralm_UIDInvalid)), 5000));
        assertFalse(P2PCamMng.GetInstance().GetP2PCamByIndex(0).ISDeviceOnline());
    }

    @Test
    public void settingsAnswerRefreshesTheOpenScreen() {
        P2PCam pc = AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        list().performItemClick(null, 0, 0);
        PlugMacinActivity plug = (PlugMacinActivity) AppHost.startNext();
        plug.findViewById(R.id.btn_Setup).performClick();
        CamCfgNTPActivity ntp = (CamCfgNTPActivity) AppHost.startNext();
        EditText time = ntp.findViewById(R.id.edCurrentTime);
        AppHost.idle(200);
        // the device's zone (GMT_000, England) and its own clock, 5 minutes slow
        assertEquals(17, ((Spinner) ntp.findViewById(R.id.selTimeZone)).getSelectedItemPosition());
        assertFalse(time.getText().toString().isEmpty());
        int slow = pc.m_NTPCfg.TimeV;

        ntp.findViewById(R.id.btnTimeSync).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // the device announces its synced block (type 6): the wait ends and the screen shows it
        assertTrue(AppHost.waitFor(() -> !wait.isShowing() && pc.m_NTPCfg.TimeV - slow >= 290
                && time.getText().toString().equals(BeanAlamRec.TransCTimeIntToTimeStr(pc.m_NTPCfg.TimeV)), 3000));
    }

    @Test
    public void plugToggledIsAnnouncedToListAndPlugScreen() {
        P2PCam pc = AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        list().performItemClick(null, 0, 0);
        PlugMacinActivity plug = (PlugMacinActivity) AppHost.startNext();
        AppHost.idle(200);
        assertEquals(R.drawable.plug_off, imageRes(plug.getWindow().getDecorView(), R.id.btn_Plug));
        assertEquals(R.drawable.swh_off, imageRes(list().getChildAt(0), R.id.imgRecLogo));

        assertTrue(pc.setIRLedOn(1));
        assertTrue(AppHost.waitFor(() -> imageRes(plug.getWindow().getDecorView(), R.id.btn_Plug) == R.drawable.plug_on
                && imageRes(list().getChildAt(0), R.id.imgRecLogo) == R.drawable.swh_on, 3000));
    }
}
