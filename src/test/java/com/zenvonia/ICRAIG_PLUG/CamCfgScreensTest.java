/*
 * Tests of the device settings screens, each run against one simulated device. start prepares and
 * adds the device with the given type and waits until its extended configuration is read. It then
 * installs a P2PCommCallback subclass that records every status report in m_status before passing
 * it on. open goes through the settings list to the screen and waits a P2P round trip for its
 * values. A test then reads fields through the small view helpers, changes them, presses OK, and
 * reads what was saved straight from the library with the nvcP2PComm read calls on m_h. tearDown
 * clears the access-point property, the app's singletons and the installed callback.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCommCallback;
import com.zenvonia.p2pComm.P2PDataDDNSCfg;
import com.zenvonia.p2pComm.P2PDataEMailCfg;
import com.zenvonia.p2pComm.P2PDataFtpCfg;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.P2PDataSDCardRecCfg;
import com.zenvonia.p2pComm.P2PDevMediaType;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 9 of the device settings: alarm, device Wi-Fi, SD card, PTZ, IR LED, e-mail, FTP, DDNS. */
@RunWith(RobolectricTestRunner.class)
public class CamCfgScreensTest {
    /**
     * m_cam is the device added by start, and m_h is its P2P handle, used by every read-back call.
     */
    P2PCam m_cam;
    int m_h;
    /**
     * The screen under test; each open or openWithoutDevice replaces it.
     */
    Activity m_a;
    /**
     * Status values in the order the callback saw them. The Wi-Fi and DDNS tests wait for a 0 in
     * it, and one test asserts it is empty when no restart is expected.
     */
    final List<Integer> m_status = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Only the device Wi-Fi test sets p2p.aps, so clearing it gives later tests the simulated
        // device's default networks.
        System.clearProperty("p2p.aps");
        AppHost.cleanUp();
        // Drops the recording callback installed in start, so the next test's app does not report
        // into this test's list.
        ReflectionHelpers.setStaticField(P2PCommCallback.class, "m_inst", null);
    }

    void start(int type) {
        // Type 0 and type 2 lead to different layouts, as the sensor alarm and DDNS tests show.
        AppHost.prepare("PL2P00001/1234/" + type);
        AppHost.startMain();
        m_cam = AppHost.addDevice("Dev1", "PL2P00001", "1234", type);
        m_h = m_cam.getCameraP2PHandle();
        // Screens opened before the extended configuration arrives would find no settings; start
        // fails if it has not arrived after 5 s.
        assertTrue(AppHost.waitFor(() -> m_cam.m_bHaveExtConfig, 5000));
        // the library's status reports from here on, passed on to the app as before
        ReflectionHelpers.setStaticField(P2PCommCallback.class, "m_inst", new P2PCommCallback() {
            @Override
            public void Callback_OnP2PDeviceStatusChanged(int id, int st) {
                m_status.add(st);
                // The super call keeps the app's normal handling of each report.
                super.Callback_OnP2PDeviceStatusChanged(id, st);
            }
        });
    }

    /** Opens the device's settings list, as its Advanced entry does, and picks the entry fun. */
    void open(int fun) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class);
        // The device's BeanCam is passed as the "cam" extra, the same way the screens opened
        // without a device get theirs.
        CamConfigFunActivity lst = AppHost.start(CamConfigFunActivity.class, it.putExtra("cam", m_cam.getCamInfor()));
        // If no item has the ID fun, nothing is clicked, startNext returns null and m_a stays
        // null.
        for (int i = 0; i < lst.m_FunApd.getCount(); i++)
            if (((FunListItem) lst.m_FunApd.getItem(i)).m_nID == fun)
                lst.m_lstFun.performItemClick(null, i, i);
        // Starts the screen that the item click asked the app to open.
        m_a = AppHost.startNext();
        AppHost.idle(1000);             // the device's answer takes a P2P round trip
    }

    /** Opens the screen as for a device not saved yet (ID 0). */
    void openWithoutDevice(Class<? extends Activity> cls) {
        // Nothing is waited for here because there is no device to answer.
        m_a = AppHost.start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("cam", new BeanCam()));
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    String text(int id) {
        return ((TextView) m_a.findViewById(id)).getText().toString();
    }

    Spinner sp(int id) {
        return m_a.findViewById(id);
    }

    boolean on(int id) {
        // The app's toggles are EsnCheckBox, so their state is read through GetBtnChecked.
        return ((EsnCheckBox) m_a.findViewById(id)).GetBtnChecked();
    }

    int vis(int id) {
        return m_a.findViewById(id).getVisibility();
    }

    void set(int id, String t) {
        ((EditText) m_a.findViewById(id)).setText(t);
    }

    void click(int... ids) {
        for (int id : ids)
            m_a.findViewById(id).performClick();
        // One short idle after all the clicks lets posted UI work run.
        AppHost.idle(10);
    }

    /** OK is refused with the message msg. */
    void refused(String msg) {
        click(R.id.btnOK);
        // A refusal shows a toast and leaves the screen open.
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        assertFalse(m_a.isFinishing());
    }

    // 2. alarm

    static final int[] ALM_CHKS = {R.id.chkAlmOut, R.id.chkAlmWarnTone, R.id.chkAlmEMail, R.id.chkAlmFTP, R.id.chkOSD};

    @Test
    public void alarmReadsAndSavesItsSettings() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_ALARM);
        // Default settings of the simulated device: level "normal - 4", interval 60, voice
        // detection disabled and OSD on.
        assertEquals(str(R.string.str_level_normal) + " - 4", sp(R.id.selSSID).getSelectedItem());
        assertEquals("60", text(R.id.edAlmInterv));
        assertEquals(View.GONE, vis(R.id.layAlmPIRCfg));
        assertEquals(View.VISIBLE, vis(R.id.layAlmInput));
        assertEquals(str(R.string.str_level_disabled), sp(R.id.selAlmVoc).getSelectedItem());
        assertTrue(on(R.id.chkOSD));

        // Position 6 is saved as MoveDetLevel 7 and shown again as "lowest - 7".
        sp(R.id.selSSID).setSelection(6);
        set(R.id.edAlmInterv, "120");
        sp(R.id.selInpAlm).setSelection(2);
        sp(R.id.selAlmVoc).setSelection(2);
        sp(R.id.selPreset).setSelection(3);
        // Each click flips a toggle. The four that were off end up on, and OSD, which was on, ends
        // up off; this gives true, true, 1, 1 and AlarmOSD 0 in the read-back.
        click(ALM_CHKS);
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        P2PDataAlarmConfig d = nvcP2PComm.readP2PDevAlarmConfigData(m_h, new P2PDataAlarmConfig());
        // Fields in order: level, interval, input set, alarm out, voice level, warn tone, e-mail,
        // FTP, PTZ preset, OSD.
        assertEquals("7 120 2 true 2 true 1 1 3 0", d.MoveDetLevel + " " + d.AlarmInterval + " " + d.GetAlarmIOInputSet()
                + " " + d.isAlarmOutChecked() + " " + d.GetVoiceAlarmDetLevel() + " " + d.isWarnToneChecked() + " "
                + d.EmailAlarm + " " + d.FTPAlarm + " " + d.AlarmPTZCall + " " + d.AlarmOSD);

        // Reopening reads the values from the device again, so the screen shows what was saved
        // rather than what was typed.
        open(CamConfigFunActivity.FUNID_CAM_ALARM);
        assertEquals(str(R.string.str_level_lowest) + " - 7", sp(R.id.selSSID).getSelectedItem());
        assertEquals("120", text(R.id.edAlmInterv));
        assertEquals(2, sp(R.id.selInpAlm).getSelectedItemPosition());
        assertEquals(2, sp(R.id.selAlmVoc).getSelectedItemPosition());
        assertEquals(3, sp(R.id.selPreset).getSelectedItemPosition());
        for (int id : ALM_CHKS)
            assertEquals(id != R.id.chkOSD, on(id));
    }

    @Test
    public void alarmRefusesIntervalsOutside30To250AndSavesDisabledAsLevel0() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_ALARM);
        // 29 and 251 lie just outside the allowed range, and an empty field is refused the same
        // way.
        for (String t : new String[] {"29", "251", ""}) {
            set(R.id.edAlmInterv, t);
            refused(str(R.string.stralm_invalid_alarm_interval));
        }
        set(R.id.edAlmInterv, "250");
        // Position 7 is the disabled entry, and it is saved as level 0.
        sp(R.id.selSSID).setSelection(7);
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        P2PDataAlarmConfig d = nvcP2PComm.readP2PDevAlarmConfigData(m_h, new P2PDataAlarmConfig());
        assertEquals(0, d.MoveDetLevel);
        // 250 is accepted, so the upper bound is inclusive.
        assertEquals(250, d.AlarmInterval);
    }

    @Test
    public void sensorAlarmShowsOnlyPIRAndSavesIt() {
        start(2);
        open(CamConfigFunActivity.FUNID_CAM_ALARM);
        // With type 2, every layout except the PIR one is hidden.
        for (int id : new int[] {R.id.layMoveDet, R.id.layAlmInput, R.id.layAlmVoice, R.id.layAlmOutIO, R.id.layAlmPreset, R.id.layOSD})
            assertEquals(View.GONE, vis(id));
        assertEquals(View.VISIBLE, vis(R.id.layAlmPIRCfg));
        assertTrue(on(R.id.chkAlmPIR));
        // PIR starts on, so one click turns it off before OK saves it.
        click(R.id.chkAlmPIR, R.id.btnOK);
        assertFalse(nvcP2PComm.readP2PDevAlarmConfigData(m_h, new P2PDataAlarmConfig()).isPIRAlarmEnabled());
    }

    // 3. device Wi-Fi

    String asked() {
        // asked returns the message of the latest alert dialog, which is the confirmation OK
        // opens.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void devWifiShowsStatusScansAndConnectsAfterConfirmation() {
        // The simulated device scans and finds these networks and reports HomeNet as its current
        // one.
        System.setProperty("p2p.aps", "HomeNet,Office");
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_WIFI);
        assertEquals(str(R.string.str_wifi_cnnted) + "<HomeNet>\r\n" + str(R.string.str_ipAddr) + ":127.0.0.1",
                text(R.id.lbWifiStu));
        click(R.id.btnRefresh);
        // Refresh shows a progress dialog that closes when the scan result arrives.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertTrue(AppHost.waitFor(() -> !wait.isShowing(), 3000));
        Spinner ssid = sp(R.id.selSSID);
        // 3 is the two scanned networks plus the "other network" entry, which comes last.
        assertEquals(3, ssid.getCount());
        assertEquals("Office", ssid.getItemAtPosition(1));
        assertEquals(str(R.string.str_OtherNetwork), ssid.getItemAtPosition(2));

        ssid.setSelection(1);
        AppHost.idle(10);
        set(R.id.edPwd, "office12");
        click(R.id.btnOK);
        // The confirmation repeats the chosen SSID and password before anything is sent.
        assertEquals(String.format(str(R.string.strask_connect_wifi), "Office", "office12"), asked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        // After confirmation the screen shows the reboot toast and closes.
        assertEquals(str(R.string.strfun_rebootdev), ShadowToast.getTextOfLatestToast());
        assertTrue(m_a.isFinishing());
        // The device restarts, so the test waits both for a status report of 0 and for the device
        // to be online again.
        assertTrue(AppHost.waitFor(() -> m_status.contains(0) && m_cam.ISDeviceOnline(), 5000));
        // Refreshes the cached Wi-Fi info, so GetConnectedAP reports the network joined after the
        // restart.
        m_cam.readDeviceWifiInfor();
        assertEquals("Office", m_cam.GetConnectedAP().ssid);
    }

    @Test
    public void devWifiRefusesShortPasswordAndEmptyOtherNetwork() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_WIFI);
        // One and seven characters are both refused; the eight-character password in the previous
        // test passed.
        for (String p : new String[] {"1", "1234567"}) {
            set(R.id.edPwd, p);
            refused(str(R.string.stralm_WIFIPwdLenError));
        }
        // The last entry, "other network", shows the field for a typed SSID.
        sp(R.id.selSSID).setSelection(sp(R.id.selSSID).getCount() - 1);
        AppHost.idle(10);
        assertEquals(View.VISIBLE, vis(R.id.layCustomSSID));
        set(R.id.edPwd, "");
        // With that entry chosen, an empty SSID field is refused.
        refused(str(R.string.stralm_InputSSID));

        set(R.id.edSSID, "OpenNet");
        click(R.id.btnOK);
        // An open network goes through to the confirmation with an empty password.
        assertEquals(String.format(str(R.string.strask_connect_wifi), "OpenNet", ""), asked());

        // without a device OK does nothing
        openWithoutDevice(CamCfgDevWifiSetupActivity.class);
        // With an ID-0 device, OK neither refuses nor closes.
        click(R.id.btnOK);
        assertFalse(m_a.isFinishing());
    }

    // 4. SD-card recording

    @Test
    public void sdCardShowsAndSavesRecordingAndFollowsFormatToTheEnd() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_SDCARD);
        // 7580 MB is the simulated card's total.
        String total = str(R.string.str_SDTotal_Space) + ":7580 MBytes";
        assertEquals(total, text(R.id.lbSCardStatus));
        int free = nvcP2PComm.readP2PDevSDCardRecCfg(m_h, new P2PDataSDCardRecCfg()).SDCardFree;
        // Before formatting, the free space is read from the device and is below the total.
        assertTrue(free < 7580);
        assertEquals(str(R.string.str_SDFree_Space) + ":" + free + " MBytes", text(R.id.lbSDCardFree));
        assertEquals(str(R.string.str_Record_Stoped), text(R.id.lbSDRecStu));
        assertEquals(str(R.string.str_rec_none), sp(R.id.selRecord).getSelectedItem());
        assertEquals(str(R.string.str_reslu_vga), sp(R.id.selReslution).getSelectedItem());
        assertEquals(View.VISIBLE, vis(R.id.layRecReslu));
        assertEquals("10", text(R.id.edFileLen));
        assertTrue(on(R.id.chkRecVoice) && on(R.id.chkRecLoop));

        // Formatting is allowed because the card is not recording.
        assertTrue(m_a.findViewById(R.id.btnFormat).isEnabled());
        click(R.id.btnFormat);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertTrue(AppHost.waitFor(() -> !wait.isShowing(), 5000));
        assertEquals(total, text(R.id.lbSCardStatus));
        // After the format the free space equals the total.
        assertEquals(str(R.string.str_SDFree_Space) + ":7580 MBytes", text(R.id.lbSDCardFree));

        sp(R.id.selRecord).setSelection(2);
        // Resolution position 0 is saved as 1280x720.
        sp(R.id.selReslution).setSelection(0);
        set(R.id.edFileLen, "30");
        // Voice and loop both start on, so the clicks save them as 0.
        click(R.id.chkRecVoice, R.id.chkRecLoop, R.id.btnOK);
        assertTrue(m_a.isFinishing());
        P2PDataSDCardRecCfg d = nvcP2PComm.readP2PDevSDCardRecCfg(m_h, new P2PDataSDCardRecCfg());
        // Fields in order: mode, frame size, file length, voice, loop.
        assertEquals("2 1280x720 30 0 0", d.nRecMode + " " + d.nRecFrameW + "x" + d.nRecFrameH + " " + d.nRecLong + " "
                + d.bRecVoice + " " + d.bRecLoop);
    }

    @Test
    public void sdCardRefusesFileLengthOutside1To60AndNoFormatWhileRecording() {
        start(0);
        // Writes recording mode 2 on the device before the screen opens, so the screen shows it as
        // recording.
        assertTrue(m_cam.setSDCardRecConfig(2, 640, 480, 10, 1, 1));
        open(CamConfigFunActivity.FUNID_CAM_SDCARD);
        assertEquals(str(R.string.str_Recording), text(R.id.lbSDRecStu));
        // While recording, the format button is disabled.
        assertFalse(m_a.findViewById(R.id.btnFormat).isEnabled());
        // 0 and 61 lie just outside 1 to 60, and an empty field is refused the same way.
        for (String t : new String[] {"0", "61", ""}) {
            set(R.id.edFileLen, t);
            refused(str(R.string.stralm_invalid_filelen));
        }

        // without a device the format button, enabled as laid out, does nothing
        openWithoutDevice(CamCfgSDCardRecActivity.class);
        click(R.id.btnFormat);
        // With no device, the format click opens no progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    // 5. PTZ speed

    @Test
    public void ptzSpeedReadFromMediaParamsAndSaved() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_PTZCFG);
        SeekBar sk = m_a.findViewById(R.id.sekLevel);
        // Slider position 2 reads as normal, and moving it to 0 reads as highest.
        assertEquals(2, sk.getProgress());
        assertEquals(str(R.string.str_level_normal), text(R.id.lbAlarmLevel));
        sk.setProgress(0);
        assertEquals(str(R.string.str_level_highest), text(R.id.lbAlarmLevel));
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        // The slider position is saved directly as vdFrame_PTZSpeed.
        assertEquals(0, nvcP2PComm.readP2PDeviceMediaParams(m_h, new P2PDevMediaType()).vdFrame_PTZSpeed);
    }

    // 6. IR LED

    void pickTime(int btn, int h, int m) {
        // Opens the time picker from its button, sets the time and confirms with the positive
        // button.
        click(btn);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    RadioButton rd(int id) {
        return m_a.findViewById(id);
    }

    P2PDataIRLedConfig led() {
        // Reads the device's current configuration anew on every call.
        return nvcP2PComm.readP2PDevIRLedConfigData(m_h, new P2PDataIRLedConfig());
    }

    @Test
    public void irLedScheduleReadAndSaved() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_IRCFG);
        // The device defaults to automatic mode with a threshold of 30.
        assertTrue(rd(R.id.rdAuto).isChecked());
        assertEquals(30, ((SeekBar) m_a.findViewById(R.id.sekLevel)).getProgress());
        assertEquals(View.VISIBLE, vis(R.id.layIRAuto));

        rd(R.id.rdSch).setChecked(true);
        assertEquals(View.VISIBLE, vis(R.id.laySch));
        pickTime(R.id.btnStartTime, 22, 0);
        pickTime(R.id.btnEndTime, 6, 30);
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        P2PDataIRLedConfig d = led();
        // The schedule radio is saved as 2. Across the IR tests, off is 0 and automatic is 1.
        assertEquals(2, d.IRLED_Config);
        // For 22:00 to 06:30 the three schedule words must equal these exact values.
        assertArrayEquals(new int[] {0x03FFFFFF, 0, 0xFF000000}, new int[] {d.IRLED_SCH_0, d.IRLED_SCH_1, d.IRLED_SCH_2});

        open(CamConfigFunActivity.FUNID_CAM_IRCFG);
        assertTrue(rd(R.id.rdSch).isChecked());
        // The buttons show hours with two digits, so 6:30 appears as 06:30.
        assertEquals(str(R.string.str_StartTime) + " 22:00", text(R.id.btnStartTime));
        assertEquals(str(R.string.str_EndTime) + " 06:30", text(R.id.btnEndTime));
    }

    @Test
    public void irLedAutoThresholdAndOffSavedEqualTimesRefused() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_IRCFG);
        ((SeekBar) m_a.findViewById(R.id.sekLevel)).setProgress(50);
        click(R.id.btnOK);
        P2PDataIRLedConfig d = led();
        // The slider value is saved as IR_DetLow, and for 50 IR_DetHigh is 90.
        assertEquals("1 50-90", d.IRLED_Config + " " + d.IR_DetLow + "-" + d.IR_DetHigh);

        open(CamConfigFunActivity.FUNID_CAM_IRCFG);
        rd(R.id.rdSch).setChecked(true);
        pickTime(R.id.btnStartTime, 8, 15);
        pickTime(R.id.btnEndTime, 8, 15);
        // A schedule whose start equals its end is refused.
        refused(str(R.string.str_AlmIRSchTime));

        rd(R.id.rdClose).setChecked(true);
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        // The off radio saves IRLED_Config 0.
        assertEquals(0, led().IRLED_Config);
    }

    /** OK starts the device's test behind a wait dialog, which ends when the result comes. */
    void okAndWaitTest() {
        click(R.id.btnOK);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        // The device's test result must close the dialog within 5 s.
        assertTrue(AppHost.waitFor(() -> !wait.isShowing(), 5000));
    }

    /** OK runs the device's test, which fails with msg: it is shown and the screen stays. */
    void failedTest(String msg) {
        click(R.id.btnOK);
        // Waits until the result label shows msg, then checks that the same text was toasted.
        assertTrue(AppHost.waitFor(() -> msg.equals(text(R.id.lbTestRes)), 5000));
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        // Idles past any delayed close to show that a failed test keeps the screen open.
        AppHost.idle(2500);
        assertFalse(m_a.isFinishing());
    }

    // 7. e-mail

    @Test
    public void emailSavedTestedAndReadBack() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_EMAIL);
        // The port field defaults to 25.
        assertEquals("25", text(R.id.edSmtpPort));
        set(R.id.edSender, "cam@example.com");
        set(R.id.edRecv1, "a@example.com");
        set(R.id.edRecv3, "b@example.com");
        set(R.id.edSmtpSev, "smtp.example.com");
        set(R.id.edSmtpPort, "465");
        set(R.id.edSmtpUser, "cam");
        set(R.id.edSmtpPwd, "secret");
        // Position 2 is saved as the TLS value "TLS".
        sp(R.id.selTSL).setSelection(2);
        okAndWaitTest();
        assertEquals(str(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        // The screen closes after a delay once the test succeeds, so its close is waited for.
        assertTrue(AppHost.waitFor(m_a::isFinishing, 5000));
        P2PDataEMailCfg d = nvcP2PComm.readP2PDevEMailConfigData(m_h, new P2PDataEMailCfg());
        // Recv joins the filled receivers with ";", and empty receiver 2 is skipped. Tag 1 marks
        // the settings as enabled.
        assertEquals("cam@example.com|a@example.com;b@example.com|smtp.example.com|465|TLS|cam|secret|1",
                String.join("|", d.Sender, d.Recv, d.Smtp, "" + d.Port, d.TLS, d.User, d.Pwd, "" + d.Tag));

        open(CamConfigFunActivity.FUNID_CAM_EMAIL);
        assertEquals("cam@example.com", text(R.id.edSender));
        // On reading back, the second receiver moves into the second field.
        assertEquals("b@example.com", text(R.id.edRecv2));
        assertEquals("465", text(R.id.edSmtpPort));
        assertEquals(2, sp(R.id.selTSL).getSelectedItemPosition());
    }

    @Test
    public void emailRefusesBadPortShowsFailedTestAndSavesDisabledWithoutTest() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_EMAIL);
        // 0 and 32768 are out of range, and "x" is not a number.
        for (String p : new String[] {"0", "32768", "x"}) {
            set(R.id.edSmtpPort, p);
            refused(str(R.string.str_port_error));
        }
        set(R.id.edSmtpPort, "25");
        set(R.id.edSender, "cam@example.com");
        set(R.id.edRecv1, "a@example.com");
        // With a sender and a receiver but no SMTP server, the device's test fails.
        failedTest("E-mail test failed: no SMTP server");

        set(R.id.edSender, "");
        // An empty sender saves without running a test and closes at once, with Tag 0.
        click(R.id.btnOK);
        assertEquals(str(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(m_a.isFinishing());
        assertEquals(0, nvcP2PComm.readP2PDevEMailConfigData(m_h, new P2PDataEMailCfg()).Tag);

        // without a device, leaving the sender field fills nothing in
        openWithoutDevice(CamCfgEMailActivity.class);
        set(R.id.edSender, "cam@gmail.com");
        // Moving focus from the sender field to the first receiver is the "leaving" the comment
        // above means.
        m_a.findViewById(R.id.edSender).requestFocus();
        m_a.findViewById(R.id.edRecv1).requestFocus();
        assertEquals("", text(R.id.edSmtpSev));
    }

    // 8. FTP

    @Test
    public void ftpSavedTestedAndReadBack() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_FTP);
        // The defaults are port 21 and the root directory.
        assertEquals("21", text(R.id.edFTPPort));
        assertEquals("/", text(R.id.edFTPDir));
        set(R.id.edFTPSev, "ftp.example.com");
        set(R.id.edFTPPort, "2121");
        set(R.id.edFTPUser, "cam");
        set(R.id.edFTPPwd, "secret");
        set(R.id.edFTPDir, "/cam1");
        okAndWaitTest();
        assertEquals(str(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.waitFor(m_a::isFinishing, 5000));
        P2PDataFtpCfg d = nvcP2PComm.readP2PDevFTPConfigData(m_h, new P2PDataFtpCfg());
        assertEquals("ftp.example.com|2121|cam|secret|/cam1|1",
                String.join("|", d.FTPServer, "" + d.Port, d.User, d.Pwd, d.Dir, "" + d.Tag));

        open(CamConfigFunActivity.FUNID_CAM_FTP);
        assertEquals("ftp.example.com", text(R.id.edFTPSev));
        assertEquals("2121", text(R.id.edFTPPort));
        assertEquals("/cam1", text(R.id.edFTPDir));
    }

    @Test
    public void ftpRefusesBadPortShowsFailedTestAndSavesDisabledWithoutTest() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_FTP);
        for (String p : new String[] {"0", "32768", "x"}) {
            set(R.id.edFTPPort, p);
            refused(str(R.string.str_port_error));
        }
        set(R.id.edFTPPort, "21");
        set(R.id.edFTPSev, "ftp.example.com");
        // A server with no user fails the device's test.
        failedTest("FTP test failed: no user");

        set(R.id.edFTPSev, "");
        // An empty server saves without a test and with Tag 0.
        click(R.id.btnOK);
        assertEquals(str(R.string.str_oper_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(m_a.isFinishing());
        assertEquals(0, nvcP2PComm.readP2PDevFTPConfigData(m_h, new P2PDataFtpCfg()).Tag);

        // left while the test runs, the screen takes its wait dialog with it
        open(CamConfigFunActivity.FUNID_CAM_FTP);
        set(R.id.edFTPSev, "ftp.example.com");
        click(R.id.btnOK);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog is still showing while the test runs.
        assertTrue(wait.isShowing());
        // close pauses, stops and destroys the screen, which dismisses the dialog.
        AppHost.close(m_a);
        assertFalse(wait.isShowing());
    }

    // 9. DDNS

    @Test
    public void ddnsSavedAndChangedPortRebootsDevice() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_DDNS);
        EsnCheckBox emb = m_a.findViewById(R.id.chkEnableDDNS);
        // The device starts with DDNS disabled on port 80.
        assertFalse(emb.GetBtnChecked());
        assertEquals("80", text(R.id.edDDNSPort));
        // The URL label starts with the device UID in lower case.
        assertEquals("pl2p00001.ddns.example", text(R.id.lbURLDDNS));
        assertEquals("Disabled", text(R.id.lbEnbDDNSStatus));
        assertEquals("none", sp(R.id.selDDNSPrd).getSelectedItem());

        emb.performClick();
        set(R.id.edDDNSPort, "8080");
        // Position 4 is shown again as this provider on reopening and is saved as OthDDNSType.
        sp(R.id.selDDNSPrd).setSelection(4);
        set(R.id.edDDNSAccount, "me");
        set(R.id.edDDNSPwd, "pw");
        set(R.id.edDomain, "me.no-ip.com");
        click(R.id.btnOK);
        // Port 80 was changed to 8080, so the device reboots and the screen says so.
        assertEquals(str(R.string.strfun_rebootdev), ShadowToast.getTextOfLatestToast());
        assertTrue(m_a.isFinishing());
        // The reboot shows up as a status report of 0 followed by the device coming back online.
        assertTrue(AppHost.waitFor(() -> m_status.contains(0) && m_cam.ISDeviceOnline(), 5000));
        P2PDataDDNSCfg c = nvcP2PComm.readP2PDevDDNSConfigData(m_h, new P2PDataDDNSCfg());
        assertEquals("true|8080|no-ip.com|me|pw|me.no-ip.com", String.join("|", "" + c.isEmbDDNSEnabled(),
                "" + c.Port, c.OthDDNSType, c.OthDDNSUser, c.OthDDNSPwd, c.OthDDNSDomain));

        open(CamConfigFunActivity.FUNID_CAM_DDNS);
        assertEquals("Enabled", text(R.id.lbEnbDDNSStatus));
        assertEquals("no-ip.com", sp(R.id.selDDNSPrd).getSelectedItem());
    }

    @Test
    public void ddnsRefusesPortOutside1To32767AndKeepsDeviceUpOnSamePort() {
        start(0);
        open(CamConfigFunActivity.FUNID_CAM_DDNS);
        // 0 and 32768 lie outside the range, and an empty port is refused too.
        for (String p : new String[] {"0", "32768", ""}) {
            set(R.id.edDDNSPort, p);
            refused(str(R.string.str_port_error));
        }
        set(R.id.edDDNSPort, "80");
        set(R.id.edDomain, "cam.example.org");
        click(R.id.btnOK);
        assertTrue(m_a.isFinishing());
        // The port stays 80, so no restart report arrives during 1.5 s.
        AppHost.idle(1500);
        assertTrue(m_status.isEmpty());
        assertEquals("cam.example.org", nvcP2PComm.readP2PDevDDNSConfigData(m_h, new P2PDataDDNSCfg()).OthDDNSDomain);
    }

    @Test
    public void ddnsDisabledOnDeviceWithoutSupport() {
        // On a type 2 device, the DDNS screen disables every input and OK.
        start(2);
        open(CamConfigFunActivity.FUNID_CAM_DDNS);
        for (int id : new int[] {R.id.chkEnableDDNS, R.id.edDDNSPort, R.id.selDDNSPrd, R.id.edDDNSAccount,
                R.id.edDDNSPwd, R.id.edDomain, R.id.btnOK})
            assertFalse(m_a.findViewById(id).isEnabled());
    }
}
