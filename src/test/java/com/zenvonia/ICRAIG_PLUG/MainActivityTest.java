/*
 * Checks the main screen's life cycle under Robolectric. Startup brings up the P2P service and
 * library and shows the device tab inside layClient. The options menu shows the version and can
 * exit. The back key opens a three-way dialog. setUp prepares one device and starts MainActivity
 * before each test, and tearDown calls AppHost.cleanUp. The exit paths are told apart by
 * isFinishing and the static MainActivity.m_bExitService.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.nvcP2PComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity started in setUp, shared by each test below.
     */
    MainActivity m_main;

    @Before
    public void setUp() {
        AppHost.prepare("PL2P00001/1234/4");
        m_main = AppHost.startMain();
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    @Test
    public void startRunsServiceAndShowsDeviceTab() {
        assertTrue(P2PCommSev.GetInstance().isRuning());
        assertTrue(nvcP2PComm.m_bInitOK);
        assertEquals(View.GONE, m_main.findViewById(R.id.layStartup).getVisibility());
        assertTrue(((RadioButton) m_main.findViewById(R.id.rdDevice)).isChecked());
        LinearLayout client = m_main.findViewById(R.id.layClient);
        // The device tab's content is CamListActivity's decor view, placed as layClient's first
        // child; checking rdAbout must put AboutActivity's view there instead, found under the
        // name "AboutActivity" in the local activity manager.
        assertSame(CamListActivity.getInstance().getWindow().getDecorView(), client.getChildAt(0));

        ((RadioButton) m_main.findViewById(R.id.rdAbout)).setChecked(true);
        AboutActivity about = (AboutActivity) m_main.getLocalActivityManager().getActivity("AboutActivity");
        assertSame(about.getWindow().getDecorView(), client.getChildAt(0));
    }

    @Test
    public void menuShowsVersionAndExitStopsService() {
        shadowOf(m_main).clickMenuItem(R.id.act_version);
        assertEquals("Ver 1.2", ShadowToast.getTextOfLatestToast());

        shadowOf(m_main).clickMenuItem(R.id.act_Exit);
        assertTrue(m_main.isFinishing());
        // The stopped service is read only after cleanUp; tearDown then calls cleanUp a second
        // time.
        AppHost.cleanUp();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(P2PCommSev.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void backAsksToExitRunInBackgroundOrCancel() {
        // A launcher is registered for the home intent so that the neutral button's jump to the
        // home screen resolves to a known class name, launcher.Home.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        home.activityInfo.name = "launcher.Home";
        shadowOf(m_main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        // onKeyDown must report the back key as handled, and it leaves the exit dialog as the
        // latest dialog.
        assertTrue(m_main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Negative button: the dialog closes and the activity stays.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(10);
        assertFalse(m_main.isFinishing());

        m_main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Neutral button: the home screen is started, the activity stays and m_bExitService stays
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle(10);
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("launcher.Home", it.getComponent().getClassName());
        assertFalse(m_main.isFinishing());
        assertFalse(MainActivity.m_bExitService);

        m_main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Positive button: the activity finishes and m_bExitService is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertTrue(m_main.isFinishing());
        assertTrue(MainActivity.m_bExitService);
    }
}
