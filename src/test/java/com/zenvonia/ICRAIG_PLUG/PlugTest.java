/*
 * Exercises a smart plug end to end under Robolectric: power switching, its schedule list, its
 * time settings and its access password. setUp prepares the plug's UID with password 1234, starts
 * the main screen and adds it as "Plug". The helpers open screens from that device-list row and
 * read the plug's own state back through nvcP2PComm by the device's handle. Each check therefore
 * compares what the app shows with what the device holds. Second logins through AddNewP2PDevice
 * act as another phone, and setPlugSch writes the plug's schedule directly, without going through
 * the app.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataIRLedConfig;
import com.zenvonia.p2pComm.P2PDataNTPCfg;
import com.zenvonia.p2pComm.P2PDataSchInfor;
import com.zenvonia.p2pComm.P2PDataSchItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlugTest {
    /**
     * UID shared by setUp, the second logins and plugTakes.
     */
    static final String UID = "PL2P00001";
    /**
     * The device added in setUp; its handle reaches the plug's data in the library.
     */
    P2PCam m_cam;
    /**
     * The device list of CamListActivity, whose row 0 is the plug.
     */
    ListView m_list;

    @Before
    public void setUp() {
        AppHost.prepare(UID + "/1234/4");
        AppHost.startMain();
        m_cam = AppHost.addDevice("Plug", UID, "1234", 4);
        m_list = CamListActivity.getInstance().findViewById(R.id.lstFun);
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    static int img(View v) {
        // Resource id that the view's drawable was created from, compared with R.drawable
        // constants; v must be an ImageView.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    View row() {
        // Builds row 0 anew from the adapter with no view to recycle, so each call reflects the
        // list's current data.
        return m_list.getAdapter().getView(0, null, m_list);
    }

    int rowImg() {
        return img(row().findViewById(R.id.imgRecLogo));
    }

    int plugOn() {
        // The plug's power state is read from the IRLED_Opened field of its IR LED config; the
        // tests expect 1 for on and 0 for off.
        return nvcP2PComm.readP2PDevIRLedConfigData(m_cam.getCameraP2PHandle(), new P2PDataIRLedConfig()).IRLED_Opened;
    }

    PlugMacinActivity openPlug() {
        // A click on row 0 opens the plug's screen; startNext returns the activity that was asked
        // to start.
        m_list.performItemClick(row(), 0, 0);
        return (PlugMacinActivity) AppHost.startNext();
    }

    @Test
    public void plugPowerFromScreenListAndAnnouncements() {
        assertEquals(R.drawable.swh_off, rowImg());
        PlugMacinActivity plg = openPlug();
        View btn = plg.findViewById(R.id.btn_Plug);
        assertEquals(R.drawable.plug_off, img(btn));

        // The screen's button changes its image at once, before the device answers; the wait
        // covers the device's state and the row's icon, which follow later.
        btn.performClick();
        assertEquals(R.drawable.plug_on, img(btn));
        assertTrue(AppHost.waitFor(() -> plugOn() == 1 && rowImg() == R.drawable.swh_on, 3000));
        btn.performClick();
        assertTrue(AppHost.waitFor(() -> plugOn() == 0 && rowImg() == R.drawable.swh_off, 3000));
        assertEquals(R.drawable.plug_off, img(btn));

        // another phone switches the plug on: the plug announces its new state
        int other = nvcP2PComm.AddNewP2PDevice(UID, "1234", "");
        // The second login must reach status 4, the value DeviceMenuTest's reconnect test pairs
        // with the Online text, before it can switch the plug.
        assertTrue(AppHost.waitFor(() -> nvcP2PComm.getP2PDeviceStatus(other) == 4, 3000));
        nvcP2PComm.setDevIRLedOn(other, 1);
        // The change made through the other login must reach both the open screen and the row
        // without any action in the app.
        assertTrue(AppHost.waitFor(() -> img(btn) == R.drawable.plug_on && rowImg() == R.drawable.swh_on, 3000));

        // the logo of the list row toggles it too
        row().findViewById(R.id.imgRecLogo).performClick();
        assertTrue(AppHost.waitFor(() -> plugOn() == 0 && img(btn) == R.drawable.plug_off
                && rowImg() == R.drawable.swh_off, 3000));

        // the plug leaves the network
        nvcP2PComm.setP2PDevWifiDisconnect(other);
        // Once the plug is off the network, the row shows swh_offline, and a click on the screen's
        // button only shows plug_disable.
        assertTrue(AppHost.waitFor(() -> rowImg() == R.drawable.swh_offline, 3000));
        btn.performClick();
        assertEquals(R.drawable.plug_disable, img(btn));
    }

    /** Opens the plug's schedule list and lets the plug's answers to both screens arrive, as the user sees them. */
    PulgSchActivity openSch() {
        // openPlug opens the plug screen, whose btn_sch starts the schedule list; the long idle
        // gives the plug's answers to both screens time to arrive.
        openPlug().findViewById(R.id.btn_sch).performClick();
        PulgSchActivity sch = (PulgSchActivity) AppHost.startNext();
        AppHost.idle(1000);
        return sch;
    }

    /** Fills the add form: type radio, time (and date for once), days, on/off; clicks OK. */
    DevSchItemActivity fillItem(PulgSchActivity sch, int rd, int h, int m, int daysFrom, boolean on, int... days) {
        sch.findViewById(R.id.btnAdd).performClick();
        DevSchItemActivity it = (DevSchItemActivity) AppHost.startNext();
        // rd 0 keeps the form's default type.
        if (rd != 0)
            it.findViewById(rd).performClick();
        // btnSetTime shows either a TimePickerDialog or a dialog with sel_date and sel_time. The
        // latter is filled with today plus daysFrom days: for example, daysFrom 1 gives tomorrow
        // and -1 gives yesterday.
        it.findViewById(R.id.btnSetTime).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        if (dlg instanceof TimePickerDialog)
            ((TimePickerDialog) dlg).updateTime(h, m);
        else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, daysFrom);
            ((DatePicker) dlg.findViewById(R.id.sel_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            TimePicker tp = dlg.findViewById(R.id.sel_time);
            tp.setHour(h);
            tp.setMinute(m);
        }
        // The dialog's OK commits the chosen time to the form, and the idle lets the form redraw.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        for (int d : days)
            ((CheckBox) it.findViewById(d)).setChecked(true);
        if (on)
            it.findViewById(R.id.chkPlugOper).performClick();
        it.findViewById(R.id.btnOK).performClick();
        return it;
    }

    /** Adds an item and waits until the form closed on the plug's answer; hands its result back. */
    void addItem(PulgSchActivity sch, int rd, int h, int m, boolean on, int... days) {
        DevSchItemActivity it = fillItem(sch, rd, h, m, 1, on, days);
        // A waiting dialog shows as soon as OK is pressed; the form finishes only when the plug
        // answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.waitFor(it::isFinishing, 3000));
        // Robolectric does not deliver the form's result by itself, so it is handed to the list
        // screen as the answer to the form's own intent.
        shadowOf(sch).receiveResult(it.getIntent(), shadowOf(it).getResultCode(), null);
    }

    String schRow(PulgSchActivity sch, int i) {
        ListView lst = sch.findViewById(R.id.lstSch);
        View v = lst.getAdapter().getView(i, null, lst);
        // Joins a schedule row's name and detail, as in "07:30:00 AM | Every day [Turn off]".
        return ((TextView) v.findViewById(R.id.lbItemName)).getText() + " | "
                + ((TextView) v.findViewById(R.id.lbItemDet)).getText();
    }

    int schCount(PulgSchActivity sch) {
        return ((ListView) sch.findViewById(R.id.lstSch)).getAdapter().getCount();
    }

    P2PDataSchItem plugSch(int i) {
        // Reads item i straight from the plug, not from the app's list.
        return nvcP2PComm.readP2PDevSchItem(m_cam.getCameraP2PHandle(), i, new P2PDataSchItem());
    }

    int plugSchCount() {
        // The number of items the plug itself holds.
        return nvcP2PComm.readP2PDevSchInfor(m_cam.getCameraP2PHandle(), new P2PDataSchInfor()).SchCount;
    }

    int timerLeft(PulgSchActivity sch) {
        // The first 8 characters of row 4 are the time left as HH:MM:SS; for example, "00:00:58"
        // gives 0*3600 + 0*60 + 58 = 58 seconds.
        String[] t = schRow(sch, 4).substring(0, 8).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    @Test
    public void plugScheduleAddDeleteAndTimer() {
        // The plug starts with one daily item of default fields, shown as midnight with [Turn
        // off].
        setPlugSch(1);
        PulgSchActivity sch = openSch();
        assertEquals(1, schCount(sch));
        assertEquals("12:00:00 AM | Every day [Turn off]", schRow(sch, 0));
        // Four items, one per type; the once item takes tomorrow's date because addItem passes
        // daysFrom 1.
        addItem(sch, R.id.rdOneTime, 9, 5, true);
        addItem(sch, R.id.rdDay, 7, 30, false);
        addItem(sch, R.id.rdWeek, 18, 0, true, R.id.chkWeek1, R.id.chkWeek3);
        addItem(sch, R.id.rdMonth, 12, 15, false, R.id.chkMon1, R.id.chkMon31);
        assertEquals(5, plugSchCount());
        assertEquals(5, schCount(sch));
        // The once row begins with its date, which changes from day to day, so only its end is
        // checked.
        assertTrue(schRow(sch, 1).endsWith(" 09:05:00 AM | Once [Turn on]"));
        assertEquals("07:30:00 AM | Every day [Turn off]", schRow(sch, 2));
        assertEquals("06:00:00 PM | Weekly: Mon Wed [Turn on]", schRow(sch, 3));
        assertEquals("12:15:00 PM | Monthly:  1 31 [Turn off]", schRow(sch, 4));
        P2PDataSchItem once = plugSch(1);
        assertEquals(P2PDataSchItem.P2PDEVSCH_ONE, once.SchType);
        // SchOper 1 is the [Turn on] shown in that row.
        assertEquals(1, once.SchOper);

        // an item opened for editing, as the list's edit entry does, has its own type checked, and
        // OK saves it as it was
        DevSchItemActivity ed = AppHost.start(DevSchItemActivity.class, new Intent(sch, DevSchItemActivity.class)
                .putExtra("cam", m_cam.getCamInfor()).putExtra("idx", 3));
        assertTrue(((RadioButton) ed.findViewById(R.id.rdWeek)).isChecked());
        ed.findViewById(R.id.btnOK).performClick();
        assertTrue(AppHost.waitFor(ed::isFinishing, 3000));
        assertEquals(5, plugSchCount());
        assertEquals(P2PDataSchItem.P2PDEVSCH_WEEK, plugSch(3).SchType);
        // 0b1010 sets bits 1 and 3 (2 + 8 = 10), matching the two boxes chkWeek1 and chkWeek3 that
        // the row shows as Mon Wed.
        assertEquals(0b1010, plugSch(3).SchMask);

        // delete the first item: the screen waits until the plug confirms
        ((ListView) sch.findViewById(R.id.lstSch)).performItemClick(null, 0, 0);
        // Menu entry 0 deletes; the latest dialog after it is the waiting one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(AppHost.waitFor(() -> !wait.isShowing(), 3000));
        assertEquals(4, plugSchCount());
        assertEquals(4, schCount(sch));
        // With the first daily item gone, the once item moves up to index 0.
        assertEquals(P2PDataSchItem.P2PDEVSCH_ONE, plugSch(0).SchType);

        // a one-minute timer that switches the plug on counts down each second
        addItem(sch, R.id.rdTimer, 0, 1, true);
        assertEquals(5, plugSchCount());
        assertTrue(schRow(sch, 4).endsWith(" / 00:01:00  | Timer [Turn on]"));
        int left = timerLeft(sch);
        // The time left must lie in 51 to 60 seconds, allowing for the time addItem took; within 5
        // seconds it must drop by at least 2.
        assertTrue(left > 50 && left <= 60);
        assertTrue(AppHost.waitFor(() -> timerLeft(sch) <= left - 2, 5000));
        // a minute later: the app's count reaches its end and ends the timer on the plug
        m_cam.m_lstSchItem.get(4).SchMask = 1;
        assertTrue(AppHost.waitFor(() -> schCount(sch) == 4, 5000));
        assertEquals(4, plugSchCount());
        assertEquals(1, plugOn());
    }

    void refused(PulgSchActivity sch, String msg, int rd, int h, int m, int daysFrom, int... days) {
        // The plug's item count before the attempt, which a refusal must leave unchanged.
        int n = plugSchCount();
        DevSchItemActivity it = fillItem(sch, rd, h, m, daysFrom, false, days);
        AppHost.idle(100);
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        assertFalse(it.isFinishing());
        assertEquals(n, plugSchCount());
        // The form stays open after a refusal, so it is closed here before the next attempt.
        it.finish();
    }

    /** The plug's own schedule becomes n daily items. */
    void setPlugSch(int n) {
        int h = m_cam.getCameraP2PHandle();
        // Resets the plug's schedule to n entries, writes the same default daily item at each
        // index and saves; n = 0 empties it.
        nvcP2PComm.resetDevSchInfor(h, n);
        P2PDataSchItem s = new P2PDataSchItem();
        s.SchType = P2PDataSchItem.P2PDEVSCH_DAY;
        for (int i = 0; i < n; i++)
            nvcP2PComm.setDevSchItem(h, i, s);
        nvcP2PComm.saveDevSchInfor(h, n);
    }

    @Test
    public void plugScheduleRefusals() {
        PulgSchActivity sch = openSch();
        // Weekly and monthly items need at least one day checked.
        refused(sch, "Please select the repeat days", R.id.rdWeek, 8, 0, 0);
        refused(sch, "Please select the repeat days", R.id.rdMonth, 8, 0, 0);
        // rd 0 at 00:00 is refused as an invalid time, as is a once item set to yesterday
        // (daysFrom -1).
        refused(sch, "Invalid time", 0, 0, 0, 0);
        refused(sch, "Invalid time", R.id.rdOneTime, 8, 0, -1);

        // the plug's list fills up: 22 items and 8 timers
        setPlugSch(22);
        P2PDataSchItem s = new P2PDataSchItem();
        s.SchMask = 600;
        for (int i = 0; i < 8; i++)
            nvcP2PComm.addP2PDevSchTimerItem(m_cam.getCameraP2PHandle(), s);
        // 22 daily items plus 8 timers of SchMask 600 make 30 rows, which the app refuses to grow
        // for both plain items and timers.
        assertTrue(AppHost.waitFor(() -> schCount(sch) == 30, 3000));
        refused(sch, "Schedule list is full", R.id.rdDay, 8, 0, 0);
        refused(sch, "Schedule list is full", R.id.rdTimer, 0, 5, 0);
    }

    /** Seconds from the phone's clock to the time that the field shows. */
    static long shownOffset(EditText ed) {
        try {
            // Parses the field with the default date-time format and subtracts the phone's clock,
            // in seconds; for example, a field 5 minutes behind gives about -300. An unreadable
            // field returns Long.MAX_VALUE, which keeps the waits on it false.
            return (DateFormat.getDateTimeInstance().parse(ed.getText().toString()).getTime() - System.currentTimeMillis()) / 1000;
        } catch (java.text.ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    P2PDataNTPCfg plugNtp() {
        // Reads the plug's time zone, server, DST flag and clock straight from the library.
        return nvcP2PComm.readP2PDevNTPConfigData(m_cam.getCameraP2PHandle(), new P2PDataNTPCfg());
    }

    @Test
    public void plugTimeSettingsReadSyncedAndSaved() {
        P2PDataNTPCfg c = plugNtp();
        c.TimeZone = "JST_009";
        c.TimeSev = "time.stdtime.gov.tw";
        c.DSTEnabled = 1;
        // The config is written to the plug before the screen opens, so the screen has to read it
        // from the plug.
        nvcP2PComm.setP2PDevNTPConfig(m_cam.getCameraP2PHandle(), c);
        // Two daily items on the plug, so the app's copy holds two once the plug screen loads
        // them.
        setPlugSch(2);
        PlugMacinActivity plg = openPlug();
        plg.findViewById(R.id.btn_Setup).performClick();
        CamCfgNTPActivity ntp = (CamCfgNTPActivity) AppHost.startNext();
        Spinner zone = ntp.findViewById(R.id.selTimeZone);
        Spinner sev = ntp.findViewById(R.id.selTimeSev);
        EsnCheckBox dst = ntp.findViewById(R.id.chkDST);
        EditText tm = ntp.findViewById(R.id.edCurrentTime);
        // the plug's clock runs 5 minutes slow
        assertTrue(AppHost.waitFor(() -> Math.abs(shownOffset(tm) + 300) < 10, 3000));
        // Positions 34 and 3 are the spinner entries that the screen picks for JST_009 and the
        // plug's time server.
        assertEquals(34, zone.getSelectedItemPosition());
        assertEquals(3, sev.getSelectedItemPosition());
        assertTrue(dst.GetBtnChecked());

        // Position 30 is saved as CST_008 and the DST click turns DST off; the sync sends these
        // together with the phone's time.
        zone.setSelection(30);
        dst.performClick();
        ntp.findViewById(R.id.btnTimeSync).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The field must now show the phone's time within 10 seconds, and the plug's TimeV must
        // match it as well.
        assertTrue(AppHost.waitFor(() -> !wait.isShowing() && Math.abs(shownOffset(tm)) < 10, 3000));
        c = plugNtp();
        assertTrue(Math.abs(c.TimeV - System.currentTimeMillis() / 1000) < 10);
        assertEquals("CST_008", c.TimeZone);
        assertEquals("time.stdtime.gov.tw", c.TimeSev);
        assertEquals(0, c.DSTEnabled);

        // the plug lost its schedule: saving sends the app's copy again
        setPlugSch(0);
        zone.setSelection(17);
        // OK saves position 17 as GMT_000 and closes at once; the plug then holds the app's two
        // items again.
        ntp.findViewById(R.id.btnOK).performClick();
        assertTrue(ntp.isFinishing());
        assertEquals("GMT_000", plugNtp().TimeZone);
        assertEquals(2, plugSchCount());
    }

    CAmCfgSetAccPwdActivity changePwd(PlugMacinActivity plg, String old, String npwd, String cfm) {
        // Opens the password screen from the plug screen, fills old, new and confirm, and presses
        // OK; the activity is returned so callers can check whether it finished.
        plg.findViewById(R.id.btn_Pwd).performClick();
        CAmCfgSetAccPwdActivity act = (CAmCfgSetAccPwdActivity) AppHost.startNext();
        ((EditText) act.findViewById(R.id.edOldPwd)).setText(old);
        ((EditText) act.findViewById(R.id.edNewPwd)).setText(npwd);
        ((EditText) act.findViewById(R.id.edCfmPwd)).setText(cfm);
        act.findViewById(R.id.btnOK).performClick();
        return act;
    }

    /** Whether the plug takes this password: another phone logs in with it. */
    boolean plugTakes(String pwd) {
        // A separate login with pwd; status 4 within 2 seconds counts as accepted, and the handle
        // is deleted either way.
        int h = nvcP2PComm.AddNewP2PDevice(UID, pwd, "");
        boolean ok = AppHost.waitFor(() -> nvcP2PComm.getP2PDeviceStatus(h) == 4, 2000);
        nvcP2PComm.DeleteP2PDevice(h);
        return ok;
    }

    @Test
    public void plugAccessPasswordChanged() {
        // The app reads two items while the plug screen opens; the plug is then emptied, so any
        // two items found after the reboot must come from the app.
        setPlugSch(2);
        PlugMacinActivity plg = openPlug();
        setPlugSch(0);
        int h = m_cam.getCameraP2PHandle();
        CAmCfgSetAccPwdActivity act = changePwd(plg, "1234", "pw5678", "pw5678");
        assertTrue(act.isFinishing());
        // A successful change closes the screen and shows this toast.
        assertEquals("Reboot device", ShadowToast.getTextOfLatestToast());
        // the plug reboots: off the network for a while, then back with the new password
        assertTrue(AppHost.waitFor(() -> nvcP2PComm.getP2PDeviceLastError(h) == 4, 3000));
        assertTrue(AppHost.waitFor(m_cam::ISDeviceOnline, 5000));
        assertEquals(2, plugSchCount());
        // The new password is kept both in the bean and in the stored camera row.
        assertEquals("pw5678", m_cam.getCamInfor().getPwd());
        try (Cursor c = DBCamStore.getInstance().SehAllCamera()) {
            assertTrue(c.moveToFirst());
            assertEquals("pw5678", c.getString(c.getColumnIndex("cam_pwd")));
        }
        // Afterwards only the new password is accepted.
        assertTrue(plugTakes("pw5678"));
        assertFalse(plugTakes("1234"));
    }

    @Test
    public void plugAccessPasswordRefusals() {
        PlugMacinActivity plg = openPlug();
        // A wrong old password and a mismatched confirmation are each refused with a toast and
        // leave the screen open.
        CAmCfgSetAccPwdActivity act = changePwd(plg, "0000", "pw5678", "pw5678");
        assertEquals("Old password is incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        act.finish();
        act = changePwd(plg, "1234", "pw5678", "pw5679");
        assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        act.finish();
        // opened for a device not saved yet (ID 0), OK changes nothing
        act = AppHost.start(CAmCfgSetAccPwdActivity.class,
                new Intent(plg, CAmCfgSetAccPwdActivity.class).putExtra("cam", new BeanCam()));
        ((EditText) act.findViewById(R.id.edNewPwd)).setText("pw5678");
        ((EditText) act.findViewById(R.id.edCfmPwd)).setText("pw5678");
        act.findViewById(R.id.btnOK).performClick();
        // The screen stays open, and the plug and the bean still use 1234.
        assertFalse(act.isFinishing());
        assertTrue(plugTakes("1234"));
        assertEquals("1234", m_cam.getCamInfor().getPwd());
    }
}
