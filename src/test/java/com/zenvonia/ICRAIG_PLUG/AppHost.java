package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, for the start and the tests: storage, the host flag, starting the service that
 * the app asks for, letting time pass, and a clean app for every run (the app keeps singletons).
 */
public class AppHost {
    /**
     * Each name, under com.zenvonia., must name a class with a static m_inst. cleanUp sets it to
     * null and throws if the class cannot be found.
     */
    static final String[] SINGLETONS = {
            "ICRAIG_PLUG.AsfPlayerActivity", "ICRAIG_PLUG.CamAlarmView", "ICRAIG_PLUG.CamCfgAlarmActivity",
            "ICRAIG_PLUG.CamCfgDDNSActivity", "ICRAIG_PLUG.CamCfgDevWifiSetupActivity", "ICRAIG_PLUG.CamCfgEMailActivity",
            "ICRAIG_PLUG.CamCfgFTPActivity", "ICRAIG_PLUG.CamCfgIRLedActivity", "ICRAIG_PLUG.CamCfgNTPActivity",
            "ICRAIG_PLUG.CamCfgPTZActivity", "ICRAIG_PLUG.CamCfgSDCardRecActivity", "ICRAIG_PLUG.CamCfgUserGrpActivity",
            "ICRAIG_PLUG.CamListActivity", "ICRAIG_PLUG.CamLiveActivity", "ICRAIG_PLUG.CamRecordView",
            "ICRAIG_PLUG.CamSehActivity", "ICRAIG_PLUG.CamShow4Activity", "ICRAIG_PLUG.CamSnapshotView",
            "ICRAIG_PLUG.DevSchItemActivity", "ICRAIG_PLUG.MainActivity", "ICRAIG_PLUG.PlugMacinActivity",
            "ICRAIG_PLUG.PulgSchActivity", "ICRAIG_PLUG.WIFISetupActivity", "p2pComm.AlarmMng", "p2pComm.P2PCamMng",
            "p2pComm.P2PCommSev", "p2pComm.tools.DBCamStore"};

    /**
     * Every activity built by start, so close and cleanUp can end them.
     */
    static final List<ActivityController<?>> s_acts = new ArrayList<>();
    /**
     * One service per run. Later start requests go to the same instance as further start commands.
     */
    static ServiceController<P2PCommSev> s_sev;

    /** A fresh phone with the given simulated devices (UID/password/type entries). */
    public static void prepare(String devices) {
        // Ends the previous run first, so its activities, service and singletons cannot leak into
        // this one.
        cleanUp();
        // The simulated devices are taken from this property.
        System.setProperty("p2p.devices", devices);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fake wraps the current flags instance, so the others keep its values and only this
        // flag is forced off.
        FakeFeatureFlagsImpl f = new FakeFeatureFlagsImpl(ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
        f.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", f);
    }

    /** Launches the app and waits until its device tab shows. */
    public static MainActivity startMain() {
        MainActivity act = start(MainActivity.class, null);
        // The wait's result is ignored: after 10 s the activity is returned even without the
        // device tab.
        waitFor(() -> CamListActivity.getInstance() != null, 10000);
        return act;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent it) {
        if (it == null)
            it = new Intent(RuntimeEnvironment.getApplication(), cls);
        // setup() takes the activity through create, start and resume to visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
        s_acts.add(c);
        // Any service that the new activity asked for is started before the caller continues.
        runServices();
        return c.get();
    }

    /** Starts the next activity the app asked for (startActivity / startActivityForResult). */
    public static Activity startNext() {
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null means no start request is pending.
        if (it == null)
            return null;
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> cls = (Class<Activity>) Class.forName(it.getComponent().getClassName());
            return start(cls, it);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends a screen as the system does when it is left: paused, stopped, destroyed. */
    public static void close(Activity a) {
        // Only controllers built by start are known; any other activity is left as it is.
        for (ActivityController<?> c : s_acts)
            if (c.get() == a)
                c.pause().stop().destroy();
    }

    /** Whether a screen's timer task runs no more: no run for the next 1.2 s. */
    public static boolean stopped(TimerTask t) {
        // scheduledExecutionTime gives the time of the latest run. An unchanged value after 1.2 s
        // means no run in that span, so a task with a longer period also counts as stopped.
        long at = t.scheduledExecutionTime();
        idle(1200);
        return at == t.scheduledExecutionTime();
    }

    /** Stores a device as the add form does and waits until the library has it online. */
    public static P2PCam addDevice(String name, String uid, String pwd, int type) {
        BeanCam cam = new BeanCam();
        cam.setName(name);
        cam.setUID(uid);
        cam.setPwd(pwd);
        cam.setCamType(type);
        int id = P2PCamMng.GetInstance().UpdateCurrCamInfor(cam);
        P2PCam pc = P2PCamMng.GetInstance().GetP2PCamByCamID(id);
        // The wait's result is ignored, so the device is returned even if it is still offline
        // after 5 s.
        waitFor(pc::ISDeviceOnline, 5000);
        return pc;
    }

    /** As the system does: creates and starts the service that the app asked for. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent it;
        // Drains every pending start request. The service is created only for the first one.
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            if (s_sev == null)
                s_sev = Robolectric.buildService(P2PCommSev.class, it).create();
            s_sev.startCommand(0, 1);
        }
    }

    /** Lets the UI clock and the real clock run for ms. */
    public static void idle(long ms) {
        // Steps of 10 ms advance both the main looper and the real clock, so the library's own
        // timing moves too. idle(15) runs two steps, 20 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    /** Runs time until cond holds, at most ms; returns whether it held. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        // Checks at most ms/10 + 1 times; the last check after the loop covers the final step.
        for (long t = 0; t <= ms; t += 10) {
            if (cond.getAsBoolean())
                return true;
            idle(10);
        }
        return cond.getAsBoolean();
    }

    /** Ends what the last run built and drops the app's singletons. */
    public static void cleanUp() {
        // Activities already destroyed are skipped.
        for (ActivityController<?> c : s_acts) {
            try {
                if (!c.get().isDestroyed())
                    c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity that the app finished itself
            }
        }
        s_acts.clear();
        if (s_sev != null) {
            s_sev.destroy();
            s_sev = null;
        }
        // The library is torn down and marked uninitialized, so the next run starts it afresh.
        nvcP2PComm.DestoryP2PComm();
        nvcP2PComm.m_bInitOK = false;
        DBCamStore db = DBCamStore.getInstance();
        // The store is closed before its m_inst is dropped below.
        if (db != null)
            db.close();
        for (String n : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.zenvonia." + n), "m_inst", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reset so the next run's MainActivity does not start with the previous run's flag.
        MainActivity.m_bExitService = false;
    }
}
