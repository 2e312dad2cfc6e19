/*
 * Drives the four-window camera screen through Robolectric with two library cameras, Door and
 * Yard, which setUp registers before it opens the screen from the device list. Each window is a
 * LayCamShow found by its id in WINS. pick fills an empty window through its add button and the
 * camera chooser, whose items follow the order the cameras were added. The tests cover playing,
 * stopping, removal, the live and setup screens, the window layout saved under the camwin4_ config
 * keys, and the refusal of duplicate, offline and wrongly authorised cameras. Each test prepares
 * its devices again in setUp, and AppHost.cleanUp runs after it.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamShow4ActivityTest {
    /**
     * The two camera UIDs that setUp prepares and adds; both use password 1234.
     */
    static final String UID1 = "PL2C00001", UID2 = "PL2C00002";
    /**
     * Window ids in screen order. win(n) maps n from 0 to 3 onto them, while saved(n) counts from
     * 1, so win(0) is stored under camwin4_1.
     */
    static final int[] WINS = {R.id.camShow_Win1, R.id.camShow_Win2, R.id.camShow_Win3, R.id.camShow_Win4};
    P2PCam m_cam1, m_cam2;
    CamListActivity m_list;
    CamShow4Activity m_act;

    @Before
    public void setUp() {
        // Each comma-separated entry gives a UID, a password and a number, the same three values
        // that addDevice receives for the matching camera.
        AppHost.prepare(UID1 + "/1234/0," + UID2 + "/1234/0");
        AppHost.startMain();
        m_cam1 = AppHost.addDevice("Door", UID1, "1234", 0);
        m_cam2 = AppHost.addDevice("Yard", UID2, "1234", 0);
        m_list = CamListActivity.getInstance();
        m_act = open();
    }

    @After
    public void tearDown() {
        AppHost.cleanUp();
    }

    @Test
    public void windowsTakeCamerasPlayStopRemoveOpenLiveAndSetup() {
        LayCamShow w1 = win(0), w2 = win(1);
        // w2 is filled before w1, yet the saved keys follow window position and not the order of
        // picking.
        pick(w2, 1);
        assertSame(m_cam2, w2.m_Cam);
        pick(w1, 0);
        assertSame(m_cam1, w1.m_Cam);
        assertEquals(UID1, saved(1));
        assertEquals(UID2, saved(2));

        // On a window that holds a camera, the add button starts playing. Live video hides the
        // still picture within 3 s, and the render reports a frame width of 640.
        w2.m_btnAdd.performClick();
        assertTrue(m_cam2.ISLiveMedia());
        assertTrue(AppHost.waitFor(() -> w2.m_imgLive.getVisibility() == View.GONE, 3000));
        assertEquals(640, w2.m_surfaceLive.m_pRender.GetVideoW());
        // a tap on the selected window stops it; its last frame becomes the camera's picture (the
        // play loop starts a stopped window's camera again within a second, so the picture tells)
        Bitmap shown = m_cam2.GetCameraLogo();
        w2.m_surfaceLive.performClick();
        assertNotSame(shown, m_cam2.GetCameraLogo());
        assertEquals(View.VISIBLE, w2.m_imgLive.getVisibility());
        assertSame(m_cam2.GetCameraLogo(), ((BitmapDrawable) w2.m_imgLive.getDrawable()).getBitmap());

        // The info button shows this window's tool bar. Its delete asks for confirmation, and the
        // positive button empties the window, hides its info button and clears camwin4_2 to an
        // empty string.
        w2.m_btnInfor.performClick();
        View tools = m_act.findViewById(R.id.layLiveTools);
        assertEquals(View.VISIBLE, tools.getVisibility());
        m_act.findViewById(R.id.imgToolDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertNull(w2.m_Cam);
        assertEquals(View.GONE, w2.m_btnInfor.getVisibility());
        assertEquals("", saved(2));

        // Tapping w1's picture selects it, so imgWin1 opens the live screen for w1's camera, and
        // the name Door appears in lbMoveDetLevel.
        w1.m_imgLive.performClick();
        m_act.findViewById(R.id.imgWin1).performClick();
        Activity live = AppHost.startNext();
        assertTrue(live instanceof CamLiveActivity);
        assertEquals("Door", ((TextView) live.findViewById(R.id.lbMoveDetLevel)).getText().toString());
        live.finish();
        AppHost.close(live);
        // Playback stays paused while the live screen is away. Robolectric does not deliver
        // activity results, so receiveResult hands back the canceled result, which resumes play.
        assertTrue(m_act.m_bPausePlay);
        shadowOf(m_act).receiveResult(live.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(m_act.m_bPausePlay);

        // Setup asks for the admin password set on the first camera. The right one starts
        // CamConfigFunActivity, which carries the camera as a serialized BeanCam under the cam
        // extra.
        setManagePwd("9876");
        w1.m_btnInfor.performClick();
        m_act.findViewById(R.id.imgToolSetup).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter administrator password", shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("9876");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        Intent cfg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CamConfigFunActivity.class.getName(), cfg.getComponent().getClassName());
        assertEquals(UID1, ((BeanCam) cfg.getSerializableExtra("cam")).getUID());

        // reopened, the windows hold what was saved
        AppHost.close(m_act);
        assertFalse(m_cam1.ISLiveMedia());
        // After the deletion only w1 still holds a camera, so the reopened screen restores window
        // 0 alone.
        m_act = open();
        assertSame(m_cam1, win(0).m_Cam);
        for (int i = 1; i < 4; i++)
            assertNull(win(i).m_Cam);
    }

    @Test
    public void doubleClickKeepsAWindowPlayingAndAClickOnTheSelectedWindowStopsIt() throws Exception {
        LayCamShow w1 = win(0), w2 = win(1);
        pick(w1, 0);
        w1.m_btnAdd.performClick();
        assertTrue(m_cam1.ISLiveMedia());
        // w2 is empty. Tapping its picture makes it the selected window, so the first surface
        // click on w1 below selects rather than stops.
        w2.m_imgLive.performClick();
        assertSame(w2, m_act.m_curSelWin);

        // two clicks within 200 ms: the first selects the window, the second is a double click
        w1.m_surfaceLive.performClick();
        w1.m_surfaceLive.performClick();
        assertSame(w1, m_act.m_curSelWin);
        assertTrue(m_cam1.ISLiveMedia());
        // Waiting 300 ms, past the 200 ms double-click window, makes the next click a single click
        // on the already selected w1, which stops it and replaces the camera's picture.
        AppHost.idle(300);
        Bitmap shown = m_cam1.GetCameraLogo();
        w1.m_surfaceLive.performClick();
        assertNotSame(shown, m_cam1.GetCameraLogo());

        // the window takes the other camera and is closed before that camera's first frame: the
        // first camera's last frame does not become the other camera's picture
        w1.m_btnInfor.performClick();
        m_act.findViewById(R.id.imgToolDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        // After the deletion, w1 takes Yard (chooser item 1) and starts it. Closing at once checks
        // that Door's saved picture file stays non-empty and differs from Yard's.
        pick(w1, 1);
        w1.m_btnAdd.performClick();
        AppHost.close(m_act);
        assertTrue(logo(UID1).length > 0);
        assertFalse(Arrays.equals(logo(UID1), logo(UID2)));
    }

    /**
     * Reads the picture file kept for uid at the path SDCardTool gives; a missing file yields an
     * empty array. With UID1's file present, the inequality above therefore also holds when UID2
     * has no file.
     */
    byte[] logo(String uid) throws IOException {
        File f = new File(new SDCardTool(m_list).GetCameraImageFilePath(uid));
        return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    @Test
    public void windowsRefuseADuplicateAnOfflineCameraAndAWrongManagePasswordAndReopenPlayingTheOnlineOnes() {
        LayCamShow w1 = win(0), w2 = win(1), w3 = win(2);
        pick(w1, 0);
        // Door already sits in w1, so picking it again for w2 only raises the toast and leaves w2
        // empty.
        pick(w2, 0);
        assertEquals("This camera is already displayed", ShadowToast.getTextOfLatestToast());
        assertNull(w2.m_Cam);

        setManagePwd("9876");
        w1.m_btnInfor.performClick();
        m_act.findViewById(R.id.imgToolSetup).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("1111");
        // 1111 differs from the admin password 9876, so the toast appears and no activity starts.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertEquals("Password error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a camera the library can't reach (unknown UID) neither plays nor opens its setup
        BeanCam bc = new BeanCam();
        bc.setName("Gate");
        bc.setUID("PL2C00009");
        bc.setPwd("1234");
        // UpdateCurrCamInfor adds the unknown camera, which becomes the chooser's third item,
        // index 2.
        P2PCamMng.GetInstance().UpdateCurrCamInfor(bc);
        pick(w3, 2);
        assertEquals("PL2C00009", w3.m_Cam.GetUID());
        // Toasts are reset before each click so the asserted text comes from that click alone.
        ShadowToast.reset();
        w3.m_btnAdd.performClick();
        assertEquals("Device is offline", ShadowToast.getTextOfLatestToast());
        assertFalse(w3.m_Cam.ISLiveMedia());
        ShadowToast.reset();
        w3.m_btnInfor.performClick();
        m_act.findViewById(R.id.imgToolSetup).performClick();
        assertEquals("Device is offline", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // reopened with two online cameras and the offline one saved, the play loop starts the
        // online windows without a tap; the offline window keeps its picture and play button
        pick(w2, 1);
        AppHost.close(m_act);
        m_act = open();
        for (int i = 0; i < 2; i++) {
            LayCamShow w = win(i);
            // Up to 5 s for each online window to hide its picture; the lambda captures the
            // per-iteration local w.
            assertTrue(AppHost.waitFor(() -> w.m_imgLive.getVisibility() == View.GONE, 5000));
            assertTrue(w.m_Cam.ISLiveMedia());
            assertEquals(View.GONE, w.m_btnAdd.getVisibility());
        }
        LayCamShow off = win(2);
        assertFalse(off.m_Cam.ISLiveMedia());
        assertEquals(View.VISIBLE, off.m_imgLive.getVisibility());
        assertEquals(View.VISIBLE, off.m_btnAdd.getVisibility());
    }

    CamShow4Activity open() {
        // Opens the four-window screen from the list's btnWin4 and lets it run for 300 ms, so its
        // saved windows hold their cameras before a test reads them.
        m_list.findViewById(R.id.btnWin4).performClick();
        CamShow4Activity a = (CamShow4Activity) AppHost.startNext();
        AppHost.idle(300);
        return a;
    }

    /** Picks the n-th camera for an empty window through the window's add button. */
    void pick(LayCamShow w, int n) {
        w.m_btnAdd.performClick();
        // Clicks item n of the latest dialog, which is the chooser the add button opened, then
        // idles 10 ms so the window takes the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
        AppHost.idle(10);
    }

    static String saved(int n) {
        // Reads the config value stored for window n, counting from 1; an emptied window reads as
        // the empty string.
        return DBCamStore.getInstance().GetSysConfigByKey("camwin4_" + n).m_strValue;
    }

    /** The admin account gets a password, as another phone may have set it. */
    void setManagePwd(String pwd) {
        // Writes an admin entry into user slot 0 through the first camera's handle and saves it,
        // so the password applies to Door, the camera that w1 holds in the setup checks.
        P2PDataUserItem u = new P2PDataUserItem();
        u.User = "admin";
        u.Pwd = pwd;
        u.Group = P2PDataUserItem.IPCP_USERGRP_ADMIN;
        int h = m_cam1.getCameraP2PHandle();
        nvcP2PComm.setP2PDevUserItem(h, 0, u);
        nvcP2PComm.saveP2PDevUserInfor(h);
    }

    LayCamShow win(int n) {
        return m_act.findViewById(WINS[n]);
    }
}
