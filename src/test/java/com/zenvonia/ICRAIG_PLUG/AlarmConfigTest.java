package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** An alarm configuration saved on the alarm screen is the device's and reads back the same (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AlarmConfigTest {
    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    static CamCfgAlarmActivity open(P2PCam pc) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), CamCfgAlarmActivity.class);
        it.putExtra("cam", pc.getCamInfor());
        CamCfgAlarmActivity a = AppHost.start(CamCfgAlarmActivity.class, it);
        AppHost.idle(1000);     // the device's answer to the screen's request
        return a;
    }

    static Spinner sel(Activity a, int id) { return a.findViewById(id); }

    static EsnCheckBox chk(Activity a, int id) { return a.findViewById(id); }

    @Test
    public void savedAlarmConfigReadsBackOnReopening() {
        AppHost.prepare("PL2C00002/admin/0");
        AppHost.startMain();
        P2PCam pc = AppHost.addDevice("Cam", "PL2C00002", "admin", 0);

        CamCfgAlarmActivity a = open(pc);
        sel(a, R.id.selSSID).setSelection(2);           // motion level 3
        ((EditText) a.findViewById(R.id.edAlmInterv)).setText("90");
        sel(a, R.id.selInpAlm).setSelection(2);         // normally closed
        sel(a, R.id.selAlmVoc).setSelection(4);         // voice level "5"
        sel(a, R.id.selPreset).setSelection(3);
        for (int id : new int[]{R.id.chkAlmOut, R.id.chkAlmWarnTone, R.id.chkAlmEMail, R.id.chkOSD})
            a.findViewById(id).performClick();          // out, tone, e-mail on; OSD (on) off
        a.findViewById(R.id.btnOK).performClick();
        assertTrue(a.isFinishing());

        P2PDataAlarmConfig dev = nvcP2PComm.readP2PDevAlarmConfigData(pc.getCameraP2PHandle(), new P2PDataAlarmConfig());
        assertEquals(3, dev.MoveDetLevel);
        assertEquals(90, dev.AlarmInterval);
        assertEquals(2, dev.GetAlarmIOInputSet());
        assertTrue(dev.isAlarmOutChecked());
        assertEquals(4, dev.GetVoiceAlarmDetLevel());
        assertTrue(dev.isWarnToneChecked());
        assertEquals(1, dev.EmailAlarm);
        assertEquals(0, dev.FTPAlarm);
        assertEquals(3, dev.AlarmPTZCall);
        assertFalse(dev.isSupportOSD());

        CamCfgAlarmActivity b = open(pc);
        assertEquals(2, sel(b, R.id.selSSID).getSelectedItemPosition());
        assertEquals("90", ((EditText) b.findViewById(R.id.edAlmInterv)).getText().toString());
        assertEquals(2, sel(b, R.id.selInpAlm).getSelectedItemPosition());
        assertEquals(4, sel(b, R.id.selAlmVoc).getSelectedItemPosition());
        assertEquals(3, sel(b, R.id.selPreset).getSelectedItemPosition());
        assertTrue(chk(b, R.id.chkAlmOut).GetBtnChecked());
        assertTrue(chk(b, R.id.chkAlmWarnTone).GetBtnChecked());
        assertTrue(chk(b, R.id.chkAlmEMail).GetBtnChecked());
        assertFalse(chk(b, R.id.chkAlmFTP).GetBtnChecked());
        assertFalse(chk(b, R.id.chkOSD).GetBtnChecked());
    }
}
