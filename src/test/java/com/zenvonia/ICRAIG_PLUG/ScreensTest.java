/*
 * Checks with Robolectric that each screen in SCREENS inflates with every view id its code looks
 * up, and that the main screen lays out its tabs and the device list. setUp gives AppHost one plug
 * entry and one camera entry, starts the main activity and empties the Wi-Fi scan results, and
 * tearDown cleans the host after each test. The first test records a short camera clip so the
 * player screen has a real file, then starts every listed activity with the camera's info and
 * checks its ids through assertViews. The second test adds both devices, waits for two list rows,
 * then checks sizes, tab texts and tab icons.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Every screen of the manifest inflates with the views its code looks up; the start draws the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    // each Activity with the ids its code looks up
    static final String[][] SCREENS = {
            {"AboutActivity", "lbVer"},
            {"AsfPlayerActivity", "lbPlayFile lbPlayTime btnPlay liveImgView layPlayerTool sekPlayerPos"},
            {"CAmCfgSetAccPwdActivity", "edOldPwd edNewPwd edCfmPwd btnOK btnCancel"},
            {"CamAddSelectAvtivity", "btnAddOnlineCam btnSetupCamWIFI"},
            {"CamAlarmView", "btnReSeh lstFun lbSehCamera"},
            {"CamCfgAlarmActivity", "btnOK btnCancel selSSID layMoveDet layAlmPIRCfg layAlmInput layAlmVoice layAlmOutIO"
                    + " layAlmPreset layOSD selInpAlm selAlmVoc chkAlmPIR chkAlmOut chkAlmWarnTone chkAlmEMail chkAlmFTP"
                    + " selPreset edAlmInterv chkOSD"},
            {"CamCfgDDNSActivity", "chkEnableDDNS edDDNSPort lbURLDDNS lbURLIP lbEnbDDNSStatus selDDNSPrd edDDNSAccount"
                    + " edDDNSPwd edDomain lbThdDDNSStatus btnOK btnCancel btnHelp"},
            {"CamCfgDevWifiSetupActivity", "selSSID edSSID edPwd chkShowPwd lbWifiStu btnOK btnCancel layCustomSSID btnRefresh"},
            {"CamCfgEMailActivity", "edSender edRecv1 edRecv2 edRecv3 edRecv4 edSmtpSev edSmtpPort edSmtpUser edSmtpPwd"
                    + " selTSL lbTestRes btnOK btnCancel btnHelp"},
            {"CamCfgFTPActivity", "edFTPSev edFTPPort edFTPUser edFTPPwd edFTPDir lbTestRes btnOK btnCancel btnHelp"},
            {"CamCfgIRLedActivity", "btnOK btnCancel sekLevel lbAlarmLevel layIRAuto laySch rdClose rdAuto rdSch"
                    + " btnStartTime btnEndTime btnHelp"},
            {"CamCfgNTPActivity", "edCurrentTime btnOK btnCancel btnTimeSync btnHelp selTimeZone selTimeSev chkDST layTimeSev"},
            {"CamCfgPTZActivity", "btnOK btnCancel sekLevel lbAlarmLevel btnHelp"},
            {"CamCfgSDCardRecActivity", "btnFormat btnOK btnCancel selReslution selRecord edFileLen chkRecVoice chkRecLoop"
                    + " layRecReslu lbSCardStatus prgSDCardSize lbSDCardFree lbSDRecStu"},
            {"CamCfgUserGrpActivity", "btnAdd btnHelp lstUsers"},
            {"CamCfgUserItemActivity", "edUser edPwd selGrp btnOK btnCancel btnHelp"},
            {"CamConfigFunActivity", "lbTitle lstFun"},
            {"CamDetailActivity", "lbSehCamera btnReSeh btnBack btnCamDetSeh btnOK btnCancel selSSID edPwd edCamPwd"
                    + " layDevType selDevType"},
            {"CamListActivity", "btnAdd btnSeh btnWin4 lstFun imgLogo"},
            {"CamLiveActivity", "lbMoveDetLevel lbLiveTime lbLiveFps liveImgView rdRecing frmLiveTool selLiveResolution"
                    + " imgLiveBrt sekLiveBrt imgLiveCst sekLiveCst imgLiveSpk imgLiveTalk imgLiveSnapshot imgLiveRec"
                    + " imgLivePTZRH imgLivePTZRV imgLiveFlipH imgLiveFlipV imgLed btnChat layLedCtl imgLedCtl sekLed"
                    + " layToolBrt layToolCst imgLiveToolBrt imgLiveToolCst imgLedToolCtl"},
            {"CamRecordView", "btnReSeh lstRecordRecList lbSehCamera selRecSource"},
            {"CamSehActivity", "btnReSeh lstFun"},
            {"CamShow4Activity", "lbWin4Title layLiveTools imgToolClose imgToolSetup imgToolDel imgWin1 imgRefresh"
                    + " camShow_Win1 camShow_Win2 camShow_Win3 camShow_Win4 layShowBG imgLive surfaceLive imgBtnInfor imgBtnAdd"},
            {"CamSnapshotView", "gyList gyShow lbSehCamera lbImgDetail btnReSeh"},
            {"CaptureActivity", "preview_view txtResult"},
            {"DevSchItemActivity", "btnOK btnCancel lbTitle rdgrpSch rdTimer rdOneTime rdDay rdWeek rdMonth layWeek layMonth"
                    + " lbPlugOper chkPlugOper btnSetTime"},
            {"PlugMacinActivity", "btnFilter btn_sch btn_Setup btn_Plug btn_Pwd lbTitle"},
            {"PulgSchActivity", "btnAdd lbTitle lstSch"},
            {"StartupActivity", ""},
            {"WIFISetupActivity", "edUID btnOK btnSetupCamWIFI selSSID edPwd chkShowPwd prgBar lbShowProg btnRefresh layUID layScan"},
    };

    /**
     * Main activity started fresh in setUp for each test; both tests use it for view lookups, and
     * the first also uses it as the Context for SDCardTool.
     */
    MainActivity m_main;

    @Before
    public void setUp() {
        // Each comma-separated entry has the same UID, password and number that the tests later
        // pass to addDevice, e.g. PL2P00001 with 1234 and 4.
        AppHost.prepare("PL2P00001/1234/4,PL2C00002/admin/0");
        m_main = AppHost.startMain();
        // the phone's last Wi-Fi scan found nothing
        shadowOf((WifiManager) m_main.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, passed or failed.
        AppHost.cleanUp();
    }

    /**
     * ids is a whitespace-separated list; a zero from getIdentifier means no id resource has that
     * name, while a null view means the id exists but is not in this activity's layout, and each
     * message names the activity and the id.
     */
    static void assertViews(Activity a, String ids) {
        for (String n : ids.trim().split("\\s+")) {
            // "".trim().split(...) yields one empty token, so this skip lets StartupActivity's
            // empty list check nothing instead of failing.
            if (n.isEmpty())
                continue;
            int id = a.getResources().getIdentifier(n, "id", a.getPackageName());
            assertNotEquals(a.getLocalClassName() + " id " + n, 0, id);
            assertNotNull(a.getLocalClassName() + " view " + n, a.findViewById(id));
        }
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        // Same UID, password and number as the camera entry given to prepare.
        P2PCam cam = AppHost.addDevice("Cam", "PL2C00002", "admin", 0);
        // A record file path is made for the camera's UID, filled from live data for 500 ms, then
        // checked to be non-empty so AsfPlayerActivity opens on real data.
        String rec = new SDCardTool(m_main).MakeCameraRecordTmvFile(cam.GetUID());
        cam.RequLiveData(true, false);
        assertTrue(cam.StartRecord(rec));
        // Lets the recording run for 500 ms before StopRecord.
        AppHost.idle(500);
        cam.StopRecord();
        assertTrue(new File(rec).length() > 0);

        // MainActivity is not in SCREENS, so its own ids are checked here.
        assertViews(m_main, "layClient layStartup rdDevice rdAbout grpRDTool");
        // Builds "btnOK chkWeek0 … chkWeek6 chkMon1 … chkMon31", 39 ids checked on
        // DevSchItemActivity only.
        StringBuilder sch = new StringBuilder("btnOK");
        for (int i = 0; i < 7; i++)
            sch.append(" chkWeek").append(i);
        for (int i = 1; i <= 31; i++)
            sch.append(" chkMon").append(i);
        for (String[] s : SCREENS) {
            // A name in SCREENS that matches no class fails here with ClassNotFoundException
            // rather than an assertion.
            Class<?> cls = Class.forName("com.zenvonia.ICRAIG_PLUG." + s[0]);
            Intent it = new Intent(RuntimeEnvironment.getApplication(), cls);
            // Every screen gets the camera's info under "cam".
            it.putExtra("cam", cam.getCamInfor());
            // Only CamCfgUserItemActivity gets an "idx" extra, set to 0.
            if (s[0].equals("CamCfgUserItemActivity"))
                it.putExtra("idx", 0);
            // The player screen gets the path of the clip recorded above.
            if (s[0].equals("AsfPlayerActivity"))
                it.putExtra("file", rec);
            // Unchecked cast, because cls comes from Class.forName as Class<?>.
            @SuppressWarnings("unchecked")
            Activity a = AppHost.start((Class<Activity>) cls, it);
            // Lets posted work run for 50 ms before the ids are looked up.
            AppHost.idle(50);
            assertViews(a, s[1]);
            if (s[0].equals("DevSchItemActivity"))
                assertViews(a, sch.toString());
        }
    }

    @Test
    public void startDrawsTabsDeviceListAndButtons() {
        // Plug first, then camera; the same UIDs as the prepare entries.
        AppHost.addDevice("Plug", "PL2P00001", "1234", 4);
        AppHost.addDevice("Cam", "PL2C00002", "admin", 0);
        // The list screen is reached through its static instance, not through m_main.
        CamListActivity ls = CamListActivity.getInstance();
        ListView lst = ls.findViewById(R.id.lstFun);
        // Waits up to 3000 ms for both added devices to show as list rows; a false result fails
        // the test.
        assertTrue(AppHost.waitFor(() -> lst.getChildCount() == 2, 3000));
        // Each of these five views must be shown and have a non-zero width and height, which shows
        // it was laid out and not only inflated.
        View[] shown = {m_main.findViewById(R.id.rdDevice), m_main.findViewById(R.id.rdAbout),
                lst, ls.findViewById(R.id.btnAdd), ls.findViewById(R.id.btnSeh)};
        for (View v : shown) {
            assertTrue(v.isShown());
            assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        }
        // Tab texts come from string resources, so they follow the active locale.
        assertEquals(m_main.getString(R.string.title_activity_cam_list), ((RadioButton) shown[0]).getText().toString());
        assertEquals(m_main.getString(R.string.str_About), ((RadioButton) shown[1]).getText().toString());
        // the selected tab's icon and the other's
        assertEquals(R.drawable.plug1, shadowOf(((RadioButton) shown[0]).getCompoundDrawables()[1]).getCreatedFromResId());
        // Index 1 of getCompoundDrawables is the top drawable (order left, top, right, bottom);
        // the About tab shows the about drawable.
        assertEquals(R.drawable.about, shadowOf(((RadioButton) shown[1]).getCompoundDrawables()[1]).getCreatedFromResId());
    }
}
