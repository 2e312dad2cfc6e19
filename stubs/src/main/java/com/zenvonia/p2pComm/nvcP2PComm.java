/*
 * Stand-in for the native P2P library, which can't be had here, and for the devices it reaches.
 * The devices are simulated in memory from the system property p2p.devices
 * ("UID/password/type[/setup],...", optional p2p.aps for extra Wi-Fi networks); nothing goes on
 * the network. Every answer comes from a simulated device's own state, through P2PCommCallback.
 * A device raises an alarm or rings only when a test or try acts at it as a person would:
 * moveInFront(uid) (motion or PIR detection) and pressDoorBell(uid); nothing fires on a timer.
 *
 * Recordings (recordP2PDeviceStart, the SD-card files, the ASF player) use this container, all
 * integers big-endian:
 *   file   := "NVCR" u8 version(1) i32 width i32 height record*
 *   record := u8 type (1 JPEG video frame, 2 PCM audio 8 kHz 16-bit mono little-endian)
 *             i32 time (ms from the start) i32 length, length bytes
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class nvcP2PComm {
    // Set by the app once its UI is ready; events are only delivered while it is true.
    public static boolean m_bInitOK = false;

    private static final String TAG = "nvcP2PComm";

    // Timings in ms, short so that tests run fast; an answer takes a P2P round trip, longer than a
    // screen takes to open.
    private static final int STEP_MS = 30;      // one connection step (status 1, 2, 3, 4)
    private static final int RETRY_MS = 300;    // a failed or closed connection is retried
    private static final int ANSWER_MS = 400;   // a device answers a request
    private static final int WORK_MS = 300;     // a device scans Wi-Fi or runs an e-mail/FTP test
    private static final int FORMAT_MS = 500;   // a device formats its SD card
    private static final int REBOOT_MS = 800;   // a rebooting device is off the network
    private static final int HEAR_MS = 300;     // a device in smart setup hears the credentials
    private static final int JOIN_MS = 1000;    // ... and joins the network this long after

    private static final int USER_SLOTS = 6;
    private static final int SCH_MAX = 22;
    private static final int TIMER_MAX = 8;
    private static final int SD_SIZE_MB = 7580;
    private static final int LAN_IP = 0x0100007F;  // 127.0.0.1, first octet in the low byte
    private static final int P2P_PORT = 10200;
    private static final int[][] RESOLUTIONS = {{1280, 720}, {640, 480}, {320, 240}, {160, 120}};

    // Guards all state below; callbacks are never made while holding it.
    private static final Object L = new Object();
    private static volatile int s_gen = 0;
    private static boolean s_init = false;
    private static volatile ScheduledExecutorService s_exec = null;
    private static final Map<String, Dev> s_devs = new LinkedHashMap<String, Dev>();
    private static final Map<Integer, Conn> s_conns = new HashMap<Integer, Conn>();
    private static final Map<Integer, Player> s_players = new HashMap<Integer, Player>();
    private static final List<String> s_aps = new ArrayList<String>();
    private static String[] s_server = new String[0];
    private static int s_localIp, s_h264Mode, s_decMode, s_decHandle;
    private static int s_nextHandle = 1;
    private static int s_cfgGen, s_elainGen, s_cfgStatus;
    private static String s_elainBssid;
    private static volatile byte[] s_lastPlayFrame = null;

    static {
        if ( System.getProperty("java.awt.headless") == null )
            System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    // ---------------------------------------------------------------- simulated device

    private static class Tmr {
        P2PDataSchItem itm;
        long end;
    }

    private static class Dev {
        final String uid;
        final int type;
        String pwd;
        boolean onNet, setup, apMode;
        long bootUntil = 0;
        String ssid = "", wifiPwd = "";
        long clockOffset = -5 * 60 * 1000L;     // the clock runs 5 minutes slow until synced
        final P2PDataAlarmConfig alm = new P2PDataAlarmConfig();
        final P2PDataIRLedConfig led = new P2PDataIRLedConfig();
        final P2PDataNTPCfg ntp = new P2PDataNTPCfg();
        final P2PDataEMailCfg mail = new P2PDataEMailCfg();
        final P2PDataFtpCfg ftp = new P2PDataFtpCfg();
        final P2PDataDDNSCfg ddns = new P2PDataDDNSCfg();
        final P2PDataSDCardRecCfg sdc = new P2PDataSDCardRecCfg();
        final P2PDataUserItem[] users = new P2PDataUserItem[USER_SLOTS];
        P2PDataUserItem[] newUsers = null;
        final List<P2PDataSchItem> sch = new ArrayList<P2PDataSchItem>();
        P2PDataSchItem[] newSch = null;
        final List<Tmr> timers = new ArrayList<Tmr>();
        final List<SdFile> files = new ArrayList<SdFile>();
        int w, h, maxW, fps = 10, bri = 50, con = 50, enc = 1, ptzSpeed = 2;
        int flip, pan, tilt, patrolH, patrolV;
        int talker = 0, msgId = 0;
        long talkBytes = 0;
        byte[] userData = null;
        final int[] testRes = new int[2];           // e-mail, FTP test: 0 running, 1 passed, 2 failed
        final String[] testMsg = {"", ""};
        final boolean[] testing = new boolean[2];

        Dev(String uid, String pwd, int type, boolean setup) {
            this.uid = uid;
            this.pwd = pwd;
            this.type = type;
            this.setup = setup;
            apMode = setup;
            onNet = !setup;
            if ( !setup )
                ssid = s_aps.isEmpty() ? "HomeNet" : s_aps.get(0);
            boolean cam = type == 0;

            alm.AlarmSupport = cam ? (P2PDataAlarmConfig.IPCP_ALMSUPP_IO | P2PDataAlarmConfig.IPCP_ALMSUPP_VOICE)
                    : (type == 2 ? P2PDataAlarmConfig.IPCP_ALMSUPP_PIR : 0);
            alm.MoveDetLevel = cam ? 4 : 0;
            alm.AlarmInterval = 60;
            alm.AlarmVoice = 7;
            alm.AlarmOSD = cam ? 1 : 0;
            if ( type == 2 )
                alm.SetPIRAlarmEnabled(true);

            led.LED_Support = P2PDataIRLedConfig.IPCP_LEDSUPP_CTL
                    | (cam || type == 5 ? P2PDataIRLedConfig.IPCP_LEDSUPP_PWM0 : 0);
            if ( cam ) {
                led.IRLED_Config = 1;
                led.IR_DetLow = 30;
                led.IR_DetHigh = 70;
            }
            if ( led.SupportLedPwm0() )
                led.LED_EXTCNT = 50 << 8;

            ntp.TimeZone = "GMT_000";
            ntp.TimeSev = "time.nist.gov";
            ntp.NTPInterv = 24;
            mail.Port = 25;
            ftp.Port = 21;
            ftp.Dir = "/";
            ddns.Port = 80;
            if ( cam ) {
                ddns.DDNSStatus = P2PDataDDNSCfg.IPCP_DDNSSTU_SUPPORT | P2PDataDDNSCfg.IPCP_DDNSSTU_UPNPSUPP;
                ddns.EmbDDNSURL = uid.toLowerCase(Locale.US) + ".ddns.example";
            }

            sdc.SDCardSize = cam ? SD_SIZE_MB : -1;
            sdc.nRecFrameW = 640;
            sdc.nRecFrameH = 480;
            sdc.nRecLong = 10;
            sdc.bRecVoice = 1;
            sdc.bRecLoop = 1;

            for ( int i = 0; i < USER_SLOTS; i++ )
                users[i] = new P2PDataUserItem();
            users[0].User = "admin";
            users[0].Group = P2PDataUserItem.IPCP_USERGRP_ADMIN;

            if ( cam ) {
                maxW = 1280;
                w = 640;
                h = 480;
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                for ( int i = 0; i < 3; i++ ) {
                    int start = (int)(clock() / 1000) - (3 - i) * 3600;
                    String path = "/sdcard/record/" + fmt.format(new Date(start * 1000L)) + ".rec";
                    files.add(new SdFile(this, path, start));
                }
            }
        }

        boolean cam() { return type == 0; }

        boolean reachable() { return onNet && now() >= bootUntil; }

        long clock() { return now() + clockOffset; }

        Look look(long n, long clock) {
            Look p = new Look(uid, w, h, n, clock);
            p.bri = bri;
            p.con = con;
            p.flip = flip;
            p.pan = pan;
            p.tilt = tilt;
            return p;
        }

        void patrol() {
            int step = (ptzSpeed + 1) * 2;
            if ( patrolH != 0 ) {
                pan += patrolH * step;
                if ( Math.abs(pan) >= 100 ) { pan = Math.max(-100, Math.min(100, pan)); patrolH = -patrolH; }
            }
            if ( patrolV != 0 ) {
                tilt += patrolV * step;
                if ( Math.abs(tilt) >= 100 ) { tilt = Math.max(-100, Math.min(100, tilt)); patrolV = -patrolV; }
            }
        }

        SdFile file(String path) {
            for ( SdFile f : files )
                if ( f.path.equals(path) )
                    return f;
            return null;
        }

        List<String> aps() {
            LinkedHashSet<String> s = new LinkedHashSet<String>();
            if ( ssid.length() > 0 )
                s.add(ssid);
            s.addAll(s_aps);
            return new ArrayList<String>(s);
        }

        boolean wifiConnected() { return onNet && ssid.length() > 0; }
    }

    // A recording on a device's SD card; its content is made on first use.
    private static class SdFile {
        final String path, uid;
        final int start, w, h;
        private byte[] data = null;

        SdFile(Dev d, String path, int start) {
            this.path = path;
            this.start = start;
            uid = d.uid;
            w = d.sdc.nRecFrameW;
            h = d.sdc.nRecFrameH;
        }

        synchronized byte[] data() {
            if ( data == null ) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try {
                    Rec r = new Rec(bo, w, h);
                    for ( int n = 0; n < 20; n++ ) {
                        r.write(1, n * 100, new Look(uid, w, h, n, start * 1000L + n * 100).render());
                        r.write(2, n * 100, tone(n * 800L, 800));
                    }
                    r.close();
                }
                catch ( IOException e ) { }
                data = bo.toByteArray();
            }
            return data;
        }
    }

    // ---------------------------------------------------------------- handles

    private static class Conn {
        final int h;
        String uid, pwd, usr;
        int type, status, err, gen, link = 2, live;
        boolean loggedIn, push;
        int playFps, lockW, lockH, lockBps, lastRecId, lastSevId, relaySecs;
        Media media = null;
        Rec rec = null;
        byte[] lastFrame = null;
        Player sd = null;
        int sdW, sdH, sdLen;
        final Map<String, Download> downloads = new HashMap<String, Download>();

        Conn(int h) { this.h = h; }

        Dev dev() { return s_devs.get(key(uid)); }
    }

    private interface Cb { void run(P2PCommCallback cb); }

    private static long now() { return System.currentTimeMillis(); }

    private static String key(String uid) { return uid == null ? "" : uid.trim().toUpperCase(Locale.US); }

    private static boolean empty(String s) { return s == null || s.trim().length() == 0; }

    private static void doSleep(long ms) {
        try {
            Thread.sleep(Math.max(ms, 1));
        }
        catch ( InterruptedException e ) { }
    }

    private static void post(int ms, final Runnable r) {
        final int g = s_gen;
        ScheduledExecutorService ex = s_exec;
        if ( ex == null )
            return;
        try {
            ex.schedule(() -> { if ( g == s_gen ) r.run(); }, ms, TimeUnit.MILLISECONDS);
        }
        catch ( RejectedExecutionException e ) { }
    }

    private static void emit(Cb r) {
        if ( !m_bInitOK )
            return;
        try {
            r.run(P2PCommCallback.GetInstance());
        }
        catch ( Throwable t ) {
            Log.e(TAG, "callback failed", t);
        }
    }

    private static void event(Cb r) { post(0, () -> emit(r)); }

    // Delivered after ms only if the handle is still online in the same connection.
    private static void answer(Conn c, int ms, Cb r) {
        final int g = c.gen;
        post(ms, () -> {
            synchronized (L) {
                if ( c.gen != g || c.status != 4 )
                    return;
            }
            emit(r);
        });
    }

    private static void config(Conn c, int type) { answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceConfigData(c.h, type)); }

    private static List<Conn> conns(Dev d) {
        List<Conn> l = new ArrayList<Conn>();
        for ( Conn c : s_conns.values() )
            if ( c.status == 4 && c.dev() == d )
                l.add(c);
        return l;
    }

    // The device pushes a changed block to every handle logged in to it.
    private static void announce(Dev d, int type) {
        for ( Conn c : conns(d) )
            config(c, type);
    }

    private static void mediaChanged(Dev d) {
        for ( Conn c : conns(d) )
            answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceMediaParamChanged(c.h));
    }

    private static Conn online(int h) {
        Conn c = s_conns.get(h);
        if ( c != null && c.status == 4 && c.dev() != null )
            return c;
        return null;
    }

    private static <T> T copy(Object src, T dst) {
        if ( src == null || dst == null )
            return dst;
        for ( Field f : src.getClass().getFields() ) {
            int m = f.getModifiers();
            if ( Modifier.isStatic(m) || Modifier.isFinal(m) )
                continue;
            try {
                f.set(dst, f.get(src));
            }
            catch ( IllegalAccessException e ) { }
        }
        return dst;
    }

    private static void setStatus(Conn c, int st) {
        if ( c.status == st )
            return;
        c.status = st;
        final int h = c.h;
        event(cb -> cb.Callback_OnP2PDeviceStatusChanged(h, st));
    }

    // Starts the connection again from status 1 after delay ms.
    private static void connect(Conn c, int delay) {
        stopMedia(c);
        c.gen++;
        c.err = 0;
        final int g = c.gen;
        post(delay, () -> step(c, g, 1));
    }

    private static void step(Conn c, int g, int n) {
        synchronized (L) {
            if ( c.gen != g )
                return;
            Dev d = c.dev();
            if ( n <= 2 ) {
                setStatus(c, n);
                next(c, g, n + 1, STEP_MS);
            }
            else if ( d == null || !d.reachable() ) {
                // The server knows no such UID, or the device is not on the network.
                c.err = d == null ? 1 : 4;
                setStatus(c, 2);
                next(c, g, 3, RETRY_MS);
            }
            else if ( n == 3 ) {
                setStatus(c, 3);
                next(c, g, 4, STEP_MS);
            }
            else if ( !d.pwd.equals(c.pwd) ) {
                c.err = 2;
                next(c, g, 3, RETRY_MS);
            }
            else {
                c.err = 0;
                c.loggedIn = true;
                setStatus(c, 4);
                answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceMediaParamChanged(c.h));
                for ( int t : new int[] {0, 5, 6, 7, 8, 9} )
                    config(c, t);
            }
        }
    }

    private static void next(Conn c, int g, int n, int ms) { post(ms, () -> step(c, g, n)); }

    // The device left the network: its logged-in handles lose it and retry.
    private static void dropAll(Dev d) {
        for ( Conn c : s_conns.values() )
            if ( c.status >= 3 && c.dev() == d )
                connect(c, 0);
    }

    private static void reboot(Dev d) {
        d.bootUntil = now() + REBOOT_MS;
        dropAll(d);
    }

    private static void stopMedia(Conn c) {
        c.live = 0;
        if ( c.media != null ) {
            c.media.run = false;
            c.media = null;
        }
        stopRecord(c);
        if ( c.sd != null ) {
            c.sd.run = false;
            c.sd = null;
        }
        Dev d = c.dev();
        if ( d != null && d.talker == c.h )
            d.talker = 0;
    }

    private static void stopRecord(Conn c) {
        if ( c.rec == null )
            return;
        c.rec.close();
        c.rec = null;
        final int h = c.h;
        event(cb -> cb.Callback_OnP2PDeviceRecordStatusChanged(h));
    }

    private static void forget(Conn c) {
        stopMedia(c);
        c.gen++;
        c.status = 0;
        for ( Download x : c.downloads.values() )
            x.run = false;
    }

    private static void startMedia(Conn c) {
        if ( c.media == null ) {
            c.media = new Media(c);
            c.media.start();
        }
    }

    // ---------------------------------------------------------------- pictures, sound, container

    // What a camera picture shows; taken under the lock, drawn outside it.
    private static class Look {
        String uid;
        int w, h, bri = 50, con = 50, flip, pan, tilt;
        long n, clock;

        Look(String uid, int w, int h, long n, long clock) {
            this.uid = uid;
            this.w = w;
            this.h = h;
            this.n = n;
            this.clock = clock;
        }

        byte[] render() {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            if ( (flip & 1) != 0 ) { g.translate(0, h); g.scale(1, -1); }
            if ( (flip & 2) != 0 ) { g.translate(w, 0); g.scale(-1, 1); }
            int v = clamp(30 + bri * 2);
            g.setColor(new Color(v / 3, v / 2, v));
            g.fillRect(0, 0, w, h);
            int lv = clamp(v + con * 2 - 60);
            g.setColor(new Color(lv, lv, lv));
            int cell = Math.max(h / 8, 8);
            for ( int x = Math.floorMod(-pan * cell / 10, cell); x < w; x += cell )
                g.drawLine(x, 0, x, h);
            for ( int y = Math.floorMod(-tilt * cell / 10, cell); y < h; y += cell )
                g.drawLine(0, y, w, y);
            int r = Math.max(h / 12, 4);
            g.setColor(Color.ORANGE);
            g.fillOval((int)((n * 8) % Math.max(w - 2 * r, 1)), h / 2 - r, 2 * r, 2 * r);
            try {
                int lh = Math.max(h / 16, 12);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(h / 20, 10)));
                g.drawString(uid + "  " + w + "x" + h, 8, lh);
                g.drawString("#" + n, 8, 2 * lh);
                g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(clock)), 8, h - lh / 2);
            }
            catch ( Throwable t ) {
                // no fonts on this host: the picture goes without text
            }
            g.dispose();
            return jpeg(img);
        }
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    private static byte[] jpeg(BufferedImage img) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", bo);
        }
        catch ( IOException e ) { }
        return bo.toByteArray();
    }

    // A 440 Hz tone, 8 kHz 16-bit mono little-endian, from sample first on.
    private static byte[] tone(long first, int cnt) {
        byte[] b = new byte[cnt * 2];
        for ( int i = 0; i < cnt; i++ ) {
            short s = (short)(3000 * Math.sin(2 * Math.PI * 440 * (first + i) / 8000.0));
            b[2 * i] = (byte)s;
            b[2 * i + 1] = (byte)(s >> 8);
        }
        return b;
    }

    private static class Rec {
        final DataOutputStream out;
        final int w, h;
        final long t0 = now();

        Rec(OutputStream os, int w, int h) throws IOException
        {
            this.w = w;
            this.h = h;
            out = new DataOutputStream(new BufferedOutputStream(os));
            out.writeBytes("NVCR");
            out.writeByte(1);
            out.writeInt(w);
            out.writeInt(h);
        }

        synchronized void write(int type, byte[] d) { write(type, (int)(now() - t0), d); }

        synchronized void write(int type, int tmv, byte[] d) {
            try {
                out.writeByte(type);
                out.writeInt(tmv);
                out.writeInt(d.length);
                out.write(d);
            }
            catch ( IOException e ) { }
        }

        synchronized void close() {
            try {
                out.close();
            }
            catch ( IOException e ) { }
        }
    }

    private static class Frm {
        int type, tmv;
        byte[] d;
    }

    private static class Clip {
        int w, h, len;
        final List<Frm> frms = new ArrayList<Frm>();

        int index(int ms) {
            int i = 0;
            while ( i < frms.size() && frms.get(i).tmv < ms )
                i++;
            return i;
        }
    }

    private static Clip readClip(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(is));
        try {
            byte[] mg = new byte[4];
            in.readFully(mg);
            if ( !"NVCR".equals(new String(mg, "US-ASCII")) || in.readByte() != 1 )
                throw new IOException("not a recording");
            Clip c = new Clip();
            c.w = in.readInt();
            c.h = in.readInt();
            try {
                // A recording cut short ends at its last whole record.
                for ( int t = in.read(); t >= 0; t = in.read() ) {
                    Frm f = new Frm();
                    f.type = t;
                    f.tmv = in.readInt();
                    int n = in.readInt();
                    if ( n < 0 || n > (16 << 20) )
                        break;
                    f.d = new byte[n];
                    in.readFully(f.d);
                    c.frms.add(f);
                    c.len = Math.max(c.len, f.tmv);
                }
            }
            catch ( EOFException e ) { }
            return c;
        }
        finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- threads

    // A camera's live stream for one handle: video, audio and the recording, at the device's fps.
    private static class Media extends Thread {
        final Conn c;
        volatile boolean run = true;

        Media(Conn c) {
            this.c = c;
            setDaemon(true);
            setName("nvcP2PComm-media-" + c.h);
        }

        @Override
        public void run() {
            long t0 = now(), next = t0, samples = 0;
            int n = 0;
            while ( run ) {
                int mode, fps;
                Rec rec;
                Look p;
                synchronized (L) {
                    Dev d = c.dev();
                    if ( !run || c.media != this || c.status != 4 || d == null )
                        break;
                    mode = c.live;
                    rec = c.rec;
                    if ( (mode & 3) == 0 && rec == null ) {
                        c.media = null;
                        break;
                    }
                    d.patrol();
                    p = d.look(n, d.clock());
                    // A recording keeps one frame size: a change ends it.
                    if ( rec != null && (rec.w != p.w || rec.h != p.h) ) {
                        stopRecord(c);
                        rec = null;
                    }
                    fps = d.fps;
                }
                final int tmv = (int)(now() - t0), id = n;
                if ( (mode & 1) != 0 || rec != null ) {
                    final byte[] jpg = p.render();
                    synchronized (L) {
                        if ( c.media == this )
                            c.lastFrame = jpg;
                    }
                    if ( rec != null )
                        rec.write(1, jpg);
                    if ( (mode & 1) != 0 )
                        emit(cb -> cb.Callback_OnP2PDeviceVideoData(c.h, id, tmv, p.w, p.h, 1, jpg, jpg.length, null, null));
                }
                int cnt = 8000 / fps;
                if ( (mode & 2) != 0 || rec != null ) {
                    final byte[] pcm = tone(samples, cnt);
                    if ( rec != null )
                        rec.write(2, pcm);
                    if ( (mode & 2) != 0 )
                        emit(cb -> cb.Callback_OnP2PDeviceAudioData(c.h, pcm, pcm.length));
                }
                samples += cnt;
                n++;
                next += 1000 / fps;
                if ( next < now() - 1000 )
                    next = now();
                doSleep(next - now());
            }
        }
    }

    // Plays a recording: a local file for the ASF player idx, or an SD-card file to handle c.
    private static class Player extends Thread {
        final int idx;
        final Conn c;
        final SdFile sd;
        Clip clip;
        int from;
        volatile boolean run = true, paused = false;
        volatile int seek = -1;

        // A local player has idx and clip; an SD-card player has c and sd, and reads the clip itself.
        Player(int idx, Clip clip, Conn c, SdFile sd, int from) {
            this.idx = idx;
            this.clip = clip;
            this.c = c;
            this.sd = sd;
            this.from = from;
            setDaemon(true);
            setName(c != null ? "nvcP2PComm-sdplay-" + c.h : "nvcP2PComm-player-" + idx);
        }

        @Override
        public void run() {
            if ( c != null ) {
                try {
                    clip = readClip(new ByteArrayInputStream(sd.data()));
                }
                catch ( IOException e ) {
                    clip = new Clip();
                }
                synchronized (L) {
                    if ( !run || c.sd != this || c.status != 4 )
                        return;
                    c.sdW = clip.w;
                    c.sdH = clip.h;
                    c.sdLen = clip.len;
                }
                emit(cb -> cb.Callback_OnP2PDeviceConfigData(c.h, 4));
            }
            else
                emit(cb -> cb.Callback_OnASFPlayerStatusChanged(idx, 1));

            int i = clip.index(from);
            long base = now() - from;
            while ( run ) {
                int s = seek;
                if ( s >= 0 ) {
                    seek = -1;
                    i = clip.index(s);
                    base = now() - s;
                }
                if ( paused ) {
                    long t = now();
                    doSleep(20);
                    base += now() - t;
                    continue;
                }
                if ( i >= clip.frms.size() )
                    break;
                Frm f = clip.frms.get(i);
                long wait = base + f.tmv - now();
                if ( wait > 0 ) {
                    doSleep(Math.min(wait, 20));
                    continue;
                }
                deliver(f);
                i++;
            }
            if ( !run )
                return;
            if ( c != null ) {
                // The end of an SD-card file is an empty video frame.
                emit(cb -> cb.Callback_OnSDCardPlayVideoData(c.h, clip.len, new byte[0], 0, 1, null, null, clip.w, clip.h));
                synchronized (L) {
                    if ( c.sd == this )
                        c.sd = null;
                }
            }
            else
                emit(cb -> cb.Callback_OnASFPlayerStatusChanged(idx, 0));
        }

        void deliver(Frm f) {
            if ( c != null ) {
                if ( f.type == 1 )
                    emit(cb -> cb.Callback_OnSDCardPlayVideoData(c.h, f.tmv, f.d, f.d.length, 1, null, null, clip.w, clip.h));
                else
                    emit(cb -> cb.Callback_OnSDCardPlayAudioData(c.h, f.tmv, f.d, f.d.length));
            }
            else if ( f.type == 1 ) {
                s_lastPlayFrame = f.d;
                emit(cb -> cb.Callback_OnASFPlayerVideoData(idx, f.tmv, f.d, f.d.length, 1, null, null, clip.w, clip.h));
            }
            else
                emit(cb -> cb.Callback_OnASFPlayerAudioData(idx, f.tmv, f.d, f.d.length));
        }
    }

    // Copies an SD-card file to a local path once the handle is online. Events: 1 progress, 2 done,
    // 3 error.
    private static class Download extends Thread {
        final Conn c;
        final String rmt, local;
        int pos;
        volatile boolean run = true;

        Download(Conn c, String rmt, String local, int pos) {
            this.c = c;
            this.rmt = rmt;
            this.local = local;
            this.pos = pos;
            setDaemon(true);
            setName("nvcP2PComm-download-" + c.h);
        }

        boolean waitOnline() {
            while ( run ) {
                synchronized (L) {
                    if ( c.status == 4 )
                        return true;
                }
                doSleep(100);
            }
            return false;
        }

        void send(int ev, int done, int total) {
            if ( run )
                emit(cb -> cb.Callback_OnP2PDeviceDownloadEvent(c.h, ev, rmt, done, total));
        }

        @Override
        public void run() {
            try {
                if ( !waitOnline() )
                    return;
                SdFile f;
                synchronized (L) {
                    Dev d = c.dev();
                    f = d == null ? null : d.file(rmt);
                }
                if ( f == null ) {
                    send(3, pos, 0);
                    return;
                }
                byte[] data = f.data();
                File lf = new File(local);
                if ( pos < 0 || pos > data.length || lf.length() != pos )
                    pos = 0;
                if ( lf.getParentFile() != null )
                    lf.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(lf, pos > 0);
                try {
                    while ( pos < data.length ) {
                        if ( !waitOnline() )
                            return;
                        int n = Math.min(32 * 1024, data.length - pos);
                        os.write(data, pos, n);
                        pos += n;
                        send(1, pos, data.length);
                        doSleep(20);
                    }
                }
                finally {
                    os.close();
                }
                send(2, pos, data.length);
            }
            catch ( IOException e ) {
                send(3, pos, 0);
            }
            finally {
                synchronized (L) {
                    if ( c.downloads.get(rmt) == this )
                        c.downloads.remove(rmt);
                }
            }
        }
    }

    // ---------------------------------------------------------------- calls on a handle

    private interface Op { int run(Conn c, Dev d); }

    private interface Rd<T> { T run(Conn c, Dev d); }

    // Runs op under the lock on a handle that is online (on a camera when cam); otherwise answers
    // fail.
    private static int on(int h, boolean cam, int fail, Op op) {
        synchronized (L) {
            Conn c = online(h);
            if ( c == null || (cam && !c.dev().cam()) )
                return fail;
            return op.run(c, c.dev());
        }
    }

    private static int on(int h, Op op) { return on(h, false, -1, op); }

    // Fills the app's object from an online handle's device; an offline handle leaves it as it is
    // (or answers null for a list item, when item).
    private static <T> T read(int h, T obj, boolean item, Rd<T> op) {
        synchronized (L) {
            Conn c = online(h);
            if ( c == null || obj == null )
                return item ? null : obj;
            return op.run(c, c.dev());
        }
    }

    // Runs op on any known handle, online or not.
    private static int handle(int h, Op op) {
        synchronized (L) {
            Conn c = s_conns.get(h);
            return c == null ? -1 : op.run(c, c.dev());
        }
    }

    private static int req(int h, int type) { return on(h, (c, d) -> { config(c, type); return 0; }); }

    // ---------------------------------------------------------------- misc / init

    public static int InitP2PServer(String a, String b, String c, String d, short port, int ip) {
        DestoryP2PComm();
        final List<Dev> cams = new ArrayList<Dev>();
        synchronized (L) {
            s_server = new String[] {a, b, c, d, String.valueOf(port & 0xffff)};
            s_localIp = ip;
            s_exec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "nvcP2PComm");
                t.setDaemon(true);
                return t;
            });
            for ( String s : System.getProperty("p2p.aps", "").split(",") )
                if ( s.trim().length() > 0 )
                    s_aps.add(s.trim());
            for ( String e : System.getProperty("p2p.devices", "").split(",") ) {
                String[] f = e.trim().split("/", -1);
                if ( f.length < 2 || f[0].trim().length() == 0 )
                    continue;
                int type = 0;
                try {
                    if ( f.length > 2 && f[2].trim().length() > 0 )
                        type = Integer.parseInt(f[2].trim());
                }
                catch ( NumberFormatException x ) {
                    Log.w(TAG, "bad device type in " + e);
                }
                boolean setup = f.length > 3 && f[3].trim().equalsIgnoreCase("setup");
                Dev dv = new Dev(f[0].trim(), f[1], type, setup);
                s_devs.put(key(dv.uid), dv);
                if ( dv.cam() )
                    cams.add(dv);
            }
            s_init = true;
            Log.i(TAG, "simulated devices: " + s_devs.keySet());
        }
        // The SD-card recordings are made in the background, so they are ready when asked for.
        final int g = s_gen;
        Thread t = new Thread(() -> {
            for ( Dev dv : cams )
                for ( SdFile f : new ArrayList<SdFile>(dv.files) )
                    if ( g == s_gen )
                        f.data();
        }, "nvcP2PComm-sdcard");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    public static int setH264DecoderMode(int m) {
        synchronized (L) {
            s_h264Mode = m;
        }
        return 0;
    }

    public static String getVersion() { return "1.0 (stand-in)"; }

    public static int ELAINGetProtoVersion() { return 1; }

    public static int DestoryP2PComm() {
        synchronized (L) {
            s_gen++;
            for ( Conn c : s_conns.values() )
                forget(c);
            for ( Player p : s_players.values() )
                p.run = false;
            s_conns.clear();
            s_players.clear();
            s_devs.clear();
            s_aps.clear();
            if ( s_exec != null )
                s_exec.shutdownNow();
            s_exec = null;
            s_init = false;
            s_cfgGen++;
            s_elainGen++;
            s_cfgStatus = 0;
            s_lastPlayFrame = null;
        }
        return 0;
    }

    public static int setP2PDecoderWorkMode(int a, int b) {
        synchronized (L) {
            s_decMode = a;
            s_decHandle = b;
        }
        return 0;
    }

    // ---------------------------------------------------------------- device

    public static int AddNewP2PDevice(String uid, String pwd, String usr) {
        synchronized (L) {
            if ( !s_init )
                return 0;
            Conn c = new Conn(s_nextHandle++);
            c.uid = uid == null ? "" : uid;
            c.pwd = pwd == null ? "" : pwd;
            c.usr = usr == null ? "" : usr;
            s_conns.put(c.h, c);
            connect(c, 0);
            return c.h;
        }
    }

    // Connects again when the UID, password or user changed, or when not online. A logged-in
    // session whose new password is the device's own (just changed with setDevAccessPwd) stays up,
    // so that a command sent next (the reboot after a password change) still reaches the device.
    public static int UpdateP2PDevice(int h, String uid, String pwd, String usr) {
        final String u = uid == null ? "" : uid, p = pwd == null ? "" : pwd, n = usr == null ? "" : usr;
        return handle(h, (c, d) -> {
            boolean same = key(u).equals(key(c.uid)) && n.equals(c.usr);
            boolean chd = !same || !p.equals(c.pwd);
            c.uid = u;
            c.pwd = p;
            c.usr = n;
            if ( c.status != 4 || chd && !(same && d != null && p.equals(d.pwd)) )
                connect(c, 0);
            return 0;
        });
    }

    public static int setP2PDeviceType(int h, int t) { return handle(h, (c, d) -> { c.type = t; return 0; }); }

    public static int setP2PDevLastMsgID(int h, int recid, int sevid) {
        return handle(h, (c, d) -> { c.lastRecId = recid; c.lastSevId = sevid; return 0; });
    }

    public static int DeleteP2PDevice(int h) {
        synchronized (L) {
            Conn c = s_conns.remove(h);
            if ( c == null )
                return -1;
            forget(c);
            return 0;
        }
    }

    public static int getP2PDeviceLastError(int h) { return Math.max(handle(h, (c, d) -> c.err), 0); }

    public static int getP2PDeviceStatus(int h) { return Math.max(handle(h, (c, d) -> c.status), 0); }

    public static int getP2PDeviceLinkMode(int h) { return on(h, false, 0, (c, d) -> c.link); }

    // Asks for relayed data for t seconds; answers the seconds granted (> 0).
    public static int reqP2PDeviceRelayData(int h, int t) { return on(h, (c, d) -> c.relaySecs = t > 0 ? t : 1); }

    public static int getP2PDeviceOnlineUserCnt(int h) { return on(h, false, 0, (c, d) -> conns(d).size()); }

    public static int resetP2PDevAlarm(int h, int a, int b) { return on(h, (c, d) -> 0); }

    public static int resetP2PDeviceLastError(int h) { return handle(h, (c, d) -> c.err = 0); }

    // Subscribes the handle to the device's pushed events; the device answers with its alarm and
    // IR-LED/plug blocks, the state those events are about.
    public static int setupP2PDevicePushMsg(int h, int a) {
        return on(h, (c, d) -> {
            c.push = a != 0;
            if ( c.push ) {
                config(c, 0);
                config(c, 5);
            }
            return 0;
        });
    }

    public static int reConnectDevice(int h) { return handle(h, (c, d) -> { connect(c, 0); return 0; }); }

    public static int getDevP2PVersion(int h) { return handle(h, (c, d) -> c.loggedIn ? 2 : 0) == 2 ? 2 : 0; }

    // Drops the connection (status 0); the library connects again after its retry interval.
    public static int closeDeviceConnection(int h) {
        return handle(h, (c, d) -> {
            stopMedia(c);
            setStatus(c, 0);
            connect(c, RETRY_MS);
            return 0;
        });
    }

    // Mode 0 is automatic (P2P), 1 relay, 3 LAN.
    public static int setDevP2PLinkMode(int h, int m) {
        if ( m < 0 || m > 3 )
            return -1;
        return on(h, (c, d) -> { c.link = m == 0 ? 2 : m; return 0; });
    }

    // Changes the device's access password; -2 when the old password is wrong.
    public static int setDevAccessPwd(int h, String npwd, String oldpwd, String usr) {
        if ( npwd == null )
            return -1;
        return on(h, (c, d) -> {
            if ( !d.pwd.equals(oldpwd) )
                return -2;
            d.pwd = npwd;
            return 0;
        });
    }

    public static int doDevReboot(int h) { return on(h, (c, d) -> { reboot(d); return 0; }); }

    // 0 when an admin-group user has a non-empty password.
    public static int haveDevManagePwd(int h) {
        return on(h, (c, d) -> {
            for ( P2PDataUserItem u : d.users )
                if ( isAdmin(u) && !empty(u.Pwd) )
                    return 0;
            return 1;
        });
    }

    public static int validDevManagePwd(int h, String pwd) {
        return on(h, (c, d) -> {
            for ( P2PDataUserItem u : d.users )
                if ( isAdmin(u) && (u.Pwd == null ? "" : u.Pwd).equals(pwd) )
                    return 0;
            return -1;
        });
    }

    private static boolean isAdmin(P2PDataUserItem u) {
        return u != null && !empty(u.User) && u.Group <= P2PDataUserItem.IPCP_USERGRP_ADMIN;
    }

    // The group of the account logged in: the user named at AddNewP2PDevice, "admin" when none.
    public static int getP2PDevAccoInfor(int h) {
        return on(h, (c, d) -> {
            String nm = empty(c.usr) ? "admin" : c.usr.trim();
            for ( P2PDataUserItem u : d.users ) {
                if ( u != null && u.User != null && u.User.trim().equalsIgnoreCase(nm) ) {
                    P2PDataUserItem t = copy(u, new P2PDataUserItem());
                    t.CheckGroupSet();
                    return t.Group;
                }
            }
            return empty(c.usr) ? P2PDataUserItem.IPCP_USERGRP_ADMIN : -1;
        });
    }

    // Every device on the network answers through the search event.
    public static int StartSehP2PDeviceStatus() {
        post(100, () -> {
            List<Cb> l = new ArrayList<Cb>();
            synchronized (L) {
                for ( Dev d : s_devs.values() ) {
                    final int app = d.ddns.Port;
                    if ( d.reachable() )
                        l.add(cb -> cb.Callback_OnP2PDeviceSehResult(d.uid, d.type, 0, 0, LAN_IP, swap(P2P_PORT), swap(app), 1));
                }
            }
            for ( Cb r : l )
                emit(r);
        });
        return 0;
    }

    // Ports go in network byte order, as CamSehItem.HostToNetS reads them.
    private static int swap(int p) { return ((p & 0xff) << 8) | ((p >> 8) & 0xff); }

    public static int sendP2PDeviceUserData(int h, byte[] b, int len, int t) {
        if ( b == null || len < 0 || len > b.length )
            return -1;
        return on(h, (c, d) -> {
            d.userData = new byte[len];
            System.arraycopy(b, 0, d.userData, 0, len);
            return 0;
        });
    }

    // ---------------------------------------------------------------- live

    public static P2PDevMediaType readP2PDeviceMediaParams(int h, P2PDevMediaType m) {
        return read(h, m, false, (c, d) -> {
            m.vdFrame_Width = d.w;
            m.vdFrame_Height = d.h;
            m.vdFrame_MaxWidth = d.maxW;
            m.vdFrame_PTZSpeed = d.ptzSpeed;
            m.vdFrame_Brightness = d.cam() ? d.bri : 0;
            m.vdFrame_Contrast = d.cam() ? d.con : 0;
            m.vdFrame_EncodeModeIdx = d.cam() ? d.enc : 0;
            return m;
        });
    }

    // mode: bit 1 video, bit 2 audio, 0 stops both.
    public static int reqP2PDeviceAVMedia(int h, int mode) {
        return on(h, true, -1, (c, d) -> {
            c.live = (c.live & ~3) | (mode & 3);
            if ( (c.live & 3) != 0 )
                startMedia(c);
            return 0;
        });
    }

    // Asks for the talk channel; the device grants it (live mode bit 4) or answers busy (last
    // error 6) a moment later.
    public static int reqP2PDeviceTalk(int h, int t) {
        return on(h, true, -1, (c, d) -> {
            if ( t == 0 ) {
                c.live &= ~4;
                if ( d.talker == h )
                    d.talker = 0;
                return 0;
            }
            final int g = c.gen;
            post(ANSWER_MS, () -> {
                synchronized (L) {
                    if ( c.gen != g || c.status != 4 )
                        return;
                    if ( d.talker != 0 && d.talker != h && s_conns.containsKey(d.talker) )
                        c.err = 6;
                    else {
                        d.talker = h;
                        c.live |= 4;
                    }
                }
            });
            return 0;
        });
    }

    public static int getP2PDeviceCurrLiveMode(int h) { return Math.max(handle(h, (c, d) -> c.live), 0); }

    // What the device hears while the talk channel is open.
    public static int sendP2PDeviceTalkAudioData(int h, byte[] b, int len) {
        return on(h, true, -1, (c, d) -> {
            if ( (c.live & 4) == 0 || d.talker != h )
                return -1;
            d.talkBytes += Math.max(len, 0);
            return 0;
        });
    }

    public static int setP2PDevicePlayFps(int h, int fps) { return on(h, (c, d) -> { c.playFps = fps; return 0; }); }

    public static int setVideoCodecLock(int h, int w, int hi, int bps) {
        return on(h, (c, d) -> { c.lockW = w; c.lockH = hi; c.lockBps = bps; return 0; });
    }

    // res is (width << 16) | height, enc the encode mode.
    public static int setVideoEncodeInfor(int h, int a, int b, int enc, int res, int x) {
        return on(h, true, -1, (c, d) -> {
            int[] r = resolution(d, res);
            if ( r == null )
                return -1;
            boolean chd = d.w != r[0] || d.h != r[1] || d.enc != enc;
            d.w = r[0];
            d.h = r[1];
            d.enc = enc;
            if ( chd )
                mediaChanged(d);
            return 0;
        });
    }

    private static int[] resolution(Dev d, int res) {
        int w = res >>> 16, h = res & 0xffff;
        for ( int[] r : RESOLUTIONS )
            if ( r[0] == w && r[1] == h && w <= d.maxW )
                return r;
        return null;
    }

    // cmd 4 resolution ((w << 16) | h), 5 fps, 6 brightness, 7 contrast, 8 flip (bit 1 vertical,
    // bit 2 horizontal, each toggles), 9 PTZ ((ptz & 0xffff) | (time << 16)).
    public static int sendP2PDeviceMediaCmd(int h, int cmd, int v) {
        return on(h, true, -1, (c, d) -> {
            boolean chd = false;
            if ( cmd == 4 ) {
                int[] r = resolution(d, v);
                if ( r == null )
                    return -1;
                chd = d.w != r[0] || d.h != r[1];
                d.w = r[0];
                d.h = r[1];
            }
            else if ( cmd == 5 && v >= 1 && v <= 30 )
                d.fps = v;
            else if ( (cmd == 6 || cmd == 7) && v >= 0 && v <= 100 ) {
                chd = (cmd == 6 ? d.bri : d.con) != v;
                if ( cmd == 6 )
                    d.bri = v;
                else
                    d.con = v;
            }
            else if ( cmd == 8 )
                d.flip ^= v & 3;
            else if ( cmd == 9 && ptz(d, v & 0xffff, v >>> 16) )
                chd = (v & 0xffff) == 15;
            else
                return -1;
            if ( chd )
                mediaChanged(d);
            return 0;
        });
    }

    // 1 stop, 2 up, 3 down, 4 left, 5 right (t steps), 10 vertical and 11 horizontal patrol
    // (toggle), 15 speed t (0..4).
    private static boolean ptz(Dev d, int cmd, int t) {
        int step = (d.ptzSpeed + 1) * Math.max(t, 1);
        switch ( cmd ) {
            case 1: d.patrolH = 0; d.patrolV = 0; break;
            case 2: d.tilt = Math.max(-100, d.tilt - step); break;
            case 3: d.tilt = Math.min(100, d.tilt + step); break;
            case 4: d.pan = Math.max(-100, d.pan - step); break;
            case 5: d.pan = Math.min(100, d.pan + step); break;
            case 10: d.patrolV = d.patrolV == 0 ? 1 : 0; break;
            case 11: d.patrolH = d.patrolH == 0 ? 1 : 0; break;
            case 15:
                if ( t < 0 || t > 4 )
                    return false;
                d.ptzSpeed = t;
                break;
        }
        return true;
    }

    // Records the camera's stream into fl (the container at the top of this file).
    public static int recordP2PDeviceStart(int h, String fl) {
        if ( fl == null )
            return -1;
        return on(h, true, -1, (c, d) -> {
            stopRecord(c);
            try {
                File f = new File(fl);
                if ( f.getParentFile() != null )
                    f.getParentFile().mkdirs();
                c.rec = new Rec(new FileOutputStream(f), d.w, d.h);
            }
            catch ( IOException e ) {
                Log.e(TAG, "record " + fl, e);
                return -1;
            }
            startMedia(c);
            event(cb -> cb.Callback_OnP2PDeviceRecordStatusChanged(h));
            return 0;
        });
    }

    public static int recordP2PDeviceStop(int h) { return handle(h, (c, d) -> { stopRecord(c); return 0; }); }

    public static int getRecordStatus(int h) { return handle(h, (c, d) -> c.rec != null ? 1 : 0) == 1 ? 1 : 0; }

    // The camera takes a picture and pushes it through the snapshot event.
    public static int requP2PDeviceSnapshotImg(int h) {
        return on(h, true, -1, (c, d) -> {
            final Look p = d.look(0, d.clock());
            answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceSnapshotImage(h, 1, p.render()));
            return 0;
        });
    }

    // mode 1 writes the last live frame of handle h, mode 0 the last frame of the local player.
    public static int saveP2PDevSnapshot(int h, String fl, int mode) {
        byte[] jpg;
        synchronized (L) {
            Conn c = s_conns.get(h);
            jpg = mode == 0 ? s_lastPlayFrame : (c == null ? null : c.lastFrame);
        }
        if ( jpg == null || jpg.length == 0 || fl == null )
            return -1;
        try {
            java.nio.file.Files.write(new File(fl).toPath(), jpg);
            return 0;
        }
        catch ( IOException e ) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- alarm, Wi-Fi

    public static int reqDevAlarmConfig(int h) { return req(h, 0); }

    public static P2PDataAlarmConfig readP2PDevAlarmConfigData(int h, P2PDataAlarmConfig c) {
        return read(h, c, false, (k, d) -> copy(d.alm, c));
    }

    // AlarmSupport is the device's and is kept.
    public static int setP2PDevAlarmConfig(int h, P2PDataAlarmConfig c) {
        return c == null ? -1 : on(h, (k, d) -> {
            int sup = d.alm.AlarmSupport;
            copy(c, d.alm);
            d.alm.AlarmSupport = sup;
            announce(d, 0);
            return 0;
        });
    }

    // The person at a device, for tests and tries: something moves in front of device uid. The
    // device decides from its own state: a PIR sensor raises its PIR alarm (type 6) only while
    // armed, a camera a motion alarm (type 1) only while motion detection is on (level 1..7);
    // nothing while it is off the network, and only to handles that set up push. A camera sends
    // three pictures of its current view, a device without a camera none.
    public static void moveInFront(String uid) {
        synchronized (L) {
            Dev d = s_devs.get(key(uid));
            if ( d == null || !d.reachable() )
                return;
            final int type = d.alm.isSupportPIR() && d.alm.isPIRAlarmEnabled() ? 6
                    : (d.cam() && d.alm.MoveDetLevel > 0 ? 1 : 0);
            if ( type == 0 )
                return;
            final int tmv = (int)(d.clock() / 1000), msg = ++d.msgId;
            for ( int i = 0; i < (d.cam() ? 3 : 1); i++ ) {
                final int ix = i;
                final Look p = d.cam() ? d.look(i, d.clock()) : null;
                for ( Conn c : conns(d) )
                    if ( c.push )
                        answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceAlarmImage(c.h, 1, msg, type, tmv, 0, ix,
                                p == null ? null : p.render()));
            }
        }
    }

    // The person at a device: someone presses device uid's doorbell button (a camera's). An online
    // camera sends its current picture to the handles that set up push.
    public static void pressDoorBell(String uid) {
        synchronized (L) {
            Dev d = s_devs.get(key(uid));
            if ( d == null || !d.cam() || !d.reachable() )
                return;
            final int tmv = (int)(d.clock() / 1000);
            final Look p = d.look(0, d.clock());
            for ( Conn c : conns(d) )
                if ( c.push )
                    answer(c, ANSWER_MS, cb -> cb.Callback_OnP2PDeviceDoorBellClick(c.h, tmv, 0, p.render()));
        }
    }

    public static int startP2PDevWifiScan(int h) {
        return on(h, (c, d) -> {
            answer(c, WORK_MS, cb -> cb.Callback_OnP2PDeviceConfigData(h, 1));
            return 0;
        });
    }

    public static int reqDevWifiInfor(int h) { return req(h, 1); }

    public static P2PDataWifiInfor readP2PDevWifiInforData(int h, P2PDataWifiInfor c) {
        return read(h, c, false, (k, d) -> {
            c.number = d.aps().size();
            c.WifiStatus = (d.apMode ? P2PDataWifiInfor.IPCP_WIFISTU_APMODE : 0)
                    | (d.wifiConnected() ? P2PDataWifiInfor.IPCP_WIFISTU_CONNECT : 0);
            c.IpAddr = d.wifiConnected() ? LAN_IP : 0;
            return c;
        });
    }

    public static P2PDataWifiApItem readP2PDevWifiApItem(int h, int i, P2PDataWifiApItem c) {
        return read(h, c, true, (k, d) -> {
            List<String> l = d.aps();
            if ( i < 0 || i >= l.size() )
                return null;
            c.ssid = l.get(i);
            c.Status = d.wifiConnected() && c.ssid.equals(d.ssid) ? 1 : 0;
            return c;
        });
    }

    // The device joins ssid if it sees it (otherwise it comes back on its old network) and
    // reboots.
    public static int setP2PDevWifiConnect(int h, String ssid, String pwd, int auth, int enc, int x) {
        return empty(ssid) ? -1 : on(h, (c, d) -> {
            if ( d.aps().contains(ssid) ) {
                d.ssid = ssid;
                d.wifiPwd = pwd == null ? "" : pwd;
            }
            reboot(d);
            return 0;
        });
    }

    // The device leaves its network and waits in AP mode for a smart setup.
    public static int setP2PDevWifiDisconnect(int h) {
        return on(h, (c, d) -> {
            d.onNet = false;
            d.setup = true;
            d.apMode = true;
            d.ssid = "";
            dropAll(d);
            return 0;
        });
    }

    // ---------------------------------------------------------------- SD card

    public static int reqP2PDevSDCardRecConfig(int h) { return req(h, 2); }

    // SDCardFree comes from the files on the card; nRecStatus is 1 while recording all day.
    public static P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(int h, P2PDataSDCardRecCfg c) {
        List<SdFile> fl = read(h, new ArrayList<SdFile>(), false, (k, d) -> new ArrayList<SdFile>(d.files));
        long used = 0;
        for ( SdFile f : fl )
            used += f.data().length;
        final int mb = (int)((used + (1 << 20) - 1) >> 20);
        return read(h, c, false, (k, d) -> {
            copy(d.sdc, c);
            c.SDCardFree = d.sdc.SDCardSize > 0 ? d.sdc.SDCardSize - mb : 0;
            c.nRecStatus = d.sdc.SDCardSize > 0 && d.sdc.nRecMode == 2 ? 1 : 0;
            return c;
        });
    }

    public static int setP2PDevSDCardRecCfg(int h, P2PDataSDCardRecCfg c) {
        return c == null ? -1 : on(h, (k, d) -> {
            int size = d.sdc.SDCardSize;
            copy(c, d.sdc);
            d.sdc.SDCardSize = size;
            announce(d, 2);
            return 0;
        });
    }

    // SDCardSize reads -3 while formatting; the card then has no files and all its space free.
    public static int setP2PDevSDCardFormat(int h) {
        return on(h, true, -1, (c, d) -> {
            if ( d.sdc.SDCardSize == -1 || d.sdc.SDCardSize == -3 )
                return -1;
            d.sdc.SDCardSize = -3;
            d.files.clear();
            announce(d, 2);
            post(FORMAT_MS, () -> {
                synchronized (L) {
                    d.sdc.SDCardSize = SD_SIZE_MB;
                    announce(d, 2);
                }
            });
            return 0;
        });
    }

    public static int reqP2PSDCardAllFiles(int h) { return req(h, 3); }

    public static P2PDataRecFileInfor readP2PDevRecFileData(int h, P2PDataRecFileInfor c) {
        return read(h, c, false, (k, d) -> { c.FileCnt = d.files.size(); return c; });
    }

    // Size is in KB, as the SD-card file list and the download screens read it.
    public static P2PDataRecFileItem readP2PDevRecFileItem(int h, int i, P2PDataRecFileItem c) {
        SdFile f;
        synchronized (L) {
            Conn k = online(h);
            f = k == null || c == null || i < 0 || i >= k.dev().files.size() ? null : k.dev().files.get(i);
        }
        if ( f == null )
            return null;
        c.NamePath = f.path;
        c.Size = (f.data().length + 1023) / 1024;
        c.RecStart = f.start;
        return c;
    }

    public static int delDevSDCardFile(int h, String fl) {
        return on(h, (c, d) -> d.files.remove(d.file(fl)) ? 0 : -1);
    }

    // Non-zero when no handle plays an SD-card file of this device.
    public static int isDevSDCardPlayerFree(int h) {
        return on(h, true, 0, (c, d) -> {
            for ( Conn k : conns(d) )
                if ( k.sd != null )
                    return 0;
            return 1;
        });
    }

    // Plays an SD-card file from x ms: media info (config type 4), then the SD playback events.
    // Non-zero on success.
    public static int playDevSDCardRecFile(int h, String fl, int x) {
        return on(h, true, 0, (c, d) -> {
            SdFile f = d.file(fl);
            if ( f == null )
                return 0;
            for ( Conn k : conns(d) )
                if ( k != c && k.sd != null )
                    return 0;
            if ( c.sd != null )
                c.sd.run = false;
            c.sdW = 0;
            c.sdH = 0;
            c.sdLen = 0;
            c.sd = new Player(-1, null, c, f, Math.max(x, 0));
            c.sd.start();
            return 1;
        });
    }

    public static int playDevSDCardRecFileGoto(int h, int tmv) {
        return on(h, true, 0, (c, d) -> {
            if ( c.sd == null )
                return 0;
            c.sd.seek = Math.max(tmv, 0);
            return 1;
        });
    }

    public static int stopDevSDCardRecFilePlay(int h) {
        return on(h, true, 0, (c, d) -> {
            if ( c.sd != null )
                c.sd.run = false;
            c.sd = null;
            return 1;
        });
    }

    public static P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(int h, P2PDataRecPlayMediaInfor c) {
        return read(h, c, false, (k, d) -> {
            c.FrmW = k.sdW;
            c.FrmH = k.sdH;
            c.VideoTag = k.sdLen;
            return c;
        });
    }

    // ---------------------------------------------------------------- IR LED, plug

    public static int reqDevIRLedConfig(int h) { return req(h, 5); }

    public static P2PDataIRLedConfig readP2PDevIRLedConfigData(int h, P2PDataIRLedConfig c) {
        return read(h, c, false, (k, d) -> copy(d.led, c));
    }

    // LED_Support is the device's and is kept.
    public static int setP2PDevIRLedConfig(int h, P2PDataIRLedConfig c) {
        return c == null ? -1 : on(h, (k, d) -> {
            int sup = d.led.LED_Support;
            copy(c, d.led);
            d.led.LED_Support = sup;
            announce(d, 5);
            return 0;
        });
    }

    // The IR LED of a camera, the power of a plug or light.
    public static int setDevIRLedOn(int h, int on) {
        return on(h, (c, d) -> { d.led.IRLED_Opened = on; announce(d, 5); return 0; });
    }

    // Channel 0 is the LED (as setDevIRLedOn), channel 1 the PWM0 output with value v.
    public static int setDevIRLedControl(int h, int ch, int on, int v) {
        return on(h, (c, d) -> {
            if ( ch == 0 && d.led.SupportLedCtl() )
                d.led.IRLED_Opened = on;
            else if ( ch == 1 && d.led.SupportLedPwm0() )
                d.led.LED_EXTCNT = ((v << 8) & 0xff00) | (on > 0 ? 1 : 0);
            else
                return -1;
            announce(d, 5);
            return 0;
        });
    }

    // ---------------------------------------------------------------- NTP, e-mail, FTP, DDNS

    public static int reqDevNTPConfig(int h) { return req(h, 6); }

    // TimeV is the device clock in seconds.
    public static P2PDataNTPCfg readP2PDevNTPConfigData(int h, P2PDataNTPCfg c) {
        return read(h, c, false, (k, d) -> {
            copy(d.ntp, c);
            c.TimeV = (int)(d.clock() / 1000);
            return c;
        });
    }

    public static int setP2PDevNTPConfig(int h, P2PDataNTPCfg c) {
        return c == null ? -1 : on(h, (k, d) -> { copy(c, d.ntp); announce(d, 6); return 0; });
    }

    // Sets the device clock to the app's time.
    public static int setDevNTPSyncTime(int h) {
        return on(h, (c, d) -> { d.clockOffset = 0; announce(d, 6); return 0; });
    }

    public static int reqDevEMailConfig(int h) { return req(h, 7); }

    public static P2PDataEMailCfg readP2PDevEMailConfigData(int h, P2PDataEMailCfg c) {
        return read(h, c, false, (k, d) -> copy(d.mail, c));
    }

    public static int setP2PDevEMailConfig(int h, P2PDataEMailCfg c) {
        return c == null ? -1 : on(h, (k, d) -> { copy(c, d.mail); announce(d, 7); return 0; });
    }

    public static int reqDevEMailTestRes(int h) { return test(h, 160); }

    // Starts a test of the e-mail (type 160) or FTP (161) settings unless one runs; config event
    // type tells its state, Result 0 while it runs, and again WORK_MS later with the result.
    private static int test(int h, int type) {
        final int i = type - 160;
        return on(h, (c, d) -> {
            if ( !d.testing[i] ) {
                d.testing[i] = true;
                d.testRes[i] = 0;
                d.testMsg[i] = "";
                post(WORK_MS, () -> {
                    synchronized (L) {
                        String err = i == 0 ? mailProblem(d.mail) : ftpProblem(d.ftp);
                        d.testing[i] = false;
                        d.testRes[i] = err == null ? 1 : 2;
                        d.testMsg[i] = err == null ? "" : err;
                        config(c, type);
                    }
                });
            }
            config(c, type);
            return 0;
        });
    }

    private static String mailProblem(P2PDataEMailCfg m) {
        boolean rcv = false;
        for ( String s : m.GetRecevier() )
            rcv |= !empty(s);
        if ( empty(m.Smtp) )
            return "E-mail test failed: no SMTP server";
        if ( empty(m.Sender) )
            return "E-mail test failed: no sender";
        if ( !rcv )
            return "E-mail test failed: no receiver";
        if ( m.Port < 1 || m.Port > 65535 )
            return "E-mail test failed: invalid SMTP port " + m.Port;
        return null;
    }

    private static String ftpProblem(P2PDataFtpCfg f) {
        if ( empty(f.FTPServer) )
            return "FTP test failed: no FTP server";
        if ( empty(f.User) )
            return "FTP test failed: no user";
        if ( f.Port < 1 || f.Port > 65535 )
            return "FTP test failed: invalid port " + f.Port;
        return null;
    }

    public static P2PDataEMailTestRes readP2PDevEMailTestResData(int h, P2PDataEMailTestRes c) {
        return read(h, c, false, (k, d) -> { c.Result = d.testRes[0]; c.Msg = d.testMsg[0]; return c; });
    }

    public static int reqDevFTPConfig(int h) { return req(h, 8); }

    public static P2PDataFtpCfg readP2PDevFTPConfigData(int h, P2PDataFtpCfg c) {
        return read(h, c, false, (k, d) -> copy(d.ftp, c));
    }

    public static int setP2PDevFTPConfig(int h, P2PDataFtpCfg c) {
        return c == null ? -1 : on(h, (k, d) -> { copy(c, d.ftp); announce(d, 8); return 0; });
    }

    public static int reqDevFTPTestRes(int h) { return test(h, 161); }

    public static P2PDataFTPTestRes readP2PDevFTPTestResData(int h, P2PDataFTPTestRes c) {
        return read(h, c, false, (k, d) -> { c.Result = d.testRes[1]; c.Msg = d.testMsg[1]; return c; });
    }

    public static int reqDevDDNSConfig(int h) { return req(h, 9); }

    public static P2PDataDDNSCfg readP2PDevDDNSConfigData(int h, P2PDataDDNSCfg c) {
        return read(h, c, false, (k, d) -> {
            copy(d.ddns, c);
            if ( d.ddns.isSupportDDNS() ) {
                c.EmbDDNSStatus = d.ddns.isEmbDDNSEnabled() ? "Enabled" : "Disabled";
                c.OthDDNSStatus = empty(d.ddns.OthDDNSDomain) ? "" : "Enabled";
            }
            return c;
        });
    }

    // Only the port, the embedded-DDNS switch (bit 0x02) and the other-provider account can be
    // set; the rest is the device's.
    public static int setP2PDevDDNSConfig(int h, P2PDataDDNSCfg c) {
        return c == null ? -1 : on(h, (k, d) -> {
            P2PDataDDNSCfg s = d.ddns;
            if ( !s.isSupportDDNS() )
                return -1;
            s.DDNSStatus = (s.DDNSStatus & ~P2PDataDDNSCfg.IPCP_DDNSSTU_EMBEBN) | (c.DDNSStatus & P2PDataDDNSCfg.IPCP_DDNSSTU_EMBEBN);
            s.Port = c.Port;
            s.OthDDNSType = c.OthDDNSType;
            s.OthDDNSSev = c.OthDDNSSev;
            s.OthDDNSDomain = c.OthDDNSDomain;
            s.OthDDNSUser = c.OthDDNSUser;
            s.OthDDNSPwd = c.OthDDNSPwd;
            announce(d, 9);
            return 0;
        });
    }

    // ---------------------------------------------------------------- users

    public static int reqDevUserInfor(int h) { return req(h, 10); }

    public static int readP2PDevUserItemCount(int h) { return on(h, false, 0, (c, d) -> USER_SLOTS); }

    public static P2PDataUserItem readP2PDevUserItem(int h, int i, P2PDataUserItem c) {
        return read(h, c, true, (k, d) -> i >= 0 && i < USER_SLOTS ? copy(d.users[i], c) : null);
    }

    // Starts a new user list with every slot empty; setP2PDevUserItem fills slots and
    // saveP2PDevUserInfor makes it the device's.
    public static int resetP2PDevUserInfor(int h) {
        return on(h, (c, d) -> {
            d.newUsers = new P2PDataUserItem[USER_SLOTS];
            for ( int i = 0; i < USER_SLOTS; i++ )
                d.newUsers[i] = new P2PDataUserItem();
            return 0;
        });
    }

    public static int setP2PDevUserItem(int h, int i, P2PDataUserItem c) {
        if ( c == null || i < 0 || i >= USER_SLOTS )
            return -1;
        return on(h, (k, d) -> {
            if ( d.newUsers == null ) {
                d.newUsers = new P2PDataUserItem[USER_SLOTS];
                for ( int n = 0; n < USER_SLOTS; n++ )
                    d.newUsers[n] = copy(d.users[n], new P2PDataUserItem());
            }
            d.newUsers[i] = copy(c, new P2PDataUserItem());
            return 0;
        });
    }

    public static int saveP2PDevUserInfor(int h) {
        return on(h, (c, d) -> {
            if ( d.newUsers != null )
                System.arraycopy(d.newUsers, 0, d.users, 0, USER_SLOTS);
            d.newUsers = null;
            announce(d, 10);
            return 0;
        });
    }

    // ---------------------------------------------------------------- schedule

    public static int reqDevSchInfor(int h) { return req(h, 11); }

    public static P2PDataSchInfor readP2PDevSchInfor(int h, P2PDataSchInfor c) {
        return read(h, c, false, (k, d) -> { c.SchCount = d.sch.size() + d.timers.size(); return c; });
    }

    // The non-timer items first, then the timers with SchMask the seconds they have left.
    public static P2PDataSchItem readP2PDevSchItem(int h, int i, P2PDataSchItem c) {
        return read(h, c, true, (k, d) -> {
            if ( i >= 0 && i < d.sch.size() )
                return copy(d.sch.get(i), c);
            int t = i - d.sch.size();
            if ( i < 0 || t >= d.timers.size() )
                return null;
            copy(d.timers.get(t).itm, c);
            c.SchMask = remain(d.timers.get(t));
            return c;
        });
    }

    private static int remain(Tmr t) {
        long r = (t.end - now() + 999) / 1000;
        return r < 0 ? 0 : (int)r;
    }

    public static int resetDevSchInfor(int h, int cnt) {
        if ( cnt < 0 || cnt > SCH_MAX )
            return -1;
        return on(h, (c, d) -> { d.newSch = new P2PDataSchItem[cnt]; return 0; });
    }

    public static int setDevSchItem(int h, int pos, P2PDataSchItem c) {
        return c == null ? -1 : on(h, (k, d) -> {
            if ( d.newSch == null || pos < 0 || pos >= d.newSch.length || c.isTimerSchItem() )
                return -1;
            d.newSch[pos] = copy(c, new P2PDataSchItem());
            return 0;
        });
    }

    // The items set since resetDevSchInfor replace the device's non-timer items.
    public static int saveDevSchInfor(int h, int cnt) {
        return on(h, (c, d) -> {
            if ( d.newSch == null || d.newSch.length != cnt )
                return -1;
            d.sch.clear();
            for ( P2PDataSchItem s : d.newSch )
                if ( s != null )
                    d.sch.add(s);
            d.newSch = null;
            announce(d, 11);
            return 0;
        });
    }

    // A timer runs SchMask seconds from now.
    public static int addP2PDevSchTimerItem(int h, P2PDataSchItem c) {
        return c == null || c.SchMask < 0 ? -1 : on(h, (k, d) -> {
            if ( d.timers.size() >= TIMER_MAX )
                return -1;
            Tmr t = new Tmr();
            t.itm = copy(c, new P2PDataSchItem());
            t.itm.SchType = P2PDataSchItem.P2PDEVSCH_TIMER;
            t.end = now() + c.SchMask * 1000L;
            d.timers.add(t);
            announce(d, 11);
            return 0;
        });
    }

    // The app's copy counts down on its own: a timer is matched by its set time and operation,
    // the closest in time left.
    private static Tmr findTimer(Dev d, P2PDataSchItem c) {
        Tmr best = null;
        for ( Tmr t : d.timers ) {
            P2PDataSchItem s = t.itm;
            if ( s.SchHour != c.SchHour || s.SchMinute != c.SchMinute || s.SchSec != c.SchSec || s.SchOper != c.SchOper )
                continue;
            if ( best == null || Math.abs(remain(t) - c.SchMask) < Math.abs(remain(best) - c.SchMask) )
                best = t;
        }
        return best;
    }

    public static int delP2PDevSchTimerItem(int h, P2PDataSchItem c) {
        return c == null ? -1 : on(h, (k, d) -> {
            if ( !d.timers.remove(findTimer(d, c)) )
                return -1;
            announce(d, 11);
            return 0;
        });
    }

    public static int clearP2PDevSchTimerItem(int h) {
        return on(h, (c, d) -> { d.timers.clear(); announce(d, 11); return 0; });
    }

    // Ends a timer: the plug is switched as its SchOper says (0 off, else on).
    public static int endP2PDevSchTimerItem(int h, P2PDataSchItem c) {
        return c == null ? -1 : on(h, (k, d) -> {
            Tmr t = findTimer(d, c);
            if ( t == null )
                return -1;
            d.timers.remove(t);
            d.led.IRLED_Opened = t.itm.SchOper != 0 ? 1 : 0;
            announce(d, 5);
            announce(d, 11);
            return 0;
        });
    }

    // ---------------------------------------------------------------- download

    // Copies SD-card file rmt to local from byte pos on (0 starts afresh); events as Download.
    public static int addDownloadFile(int h, String rmt, String local, int pos, int size) {
        if ( rmt == null || local == null )
            return -1;
        return handle(h, (c, d) -> {
            Download old = c.downloads.get(rmt);
            if ( old != null )
                old.run = false;
            Download x = new Download(c, rmt, local, pos);
            c.downloads.put(rmt, x);
            x.start();
            return 0;
        });
    }

    public static int delDownloadFile(int h, String rmt) {
        return handle(h, (c, d) -> {
            Download x = c.downloads.remove(rmt);
            if ( x == null )
                return -1;
            x.run = false;
            return 0;
        });
    }

    // ---------------------------------------------------------------- local player

    // Plays a recording; status events 1 playing, 2 paused, 0 at the end of the file.
    public static int ASFPlayFile(int idx, String fl) {
        Clip clip;
        try {
            clip = readClip(new FileInputStream(fl));
        }
        catch ( IOException e ) {
            Log.e(TAG, "play " + fl, e);
            return -1;
        }
        synchronized (L) {
            Player old = s_players.get(idx);
            if ( old != null )
                old.run = false;
            Player p = new Player(idx, clip, null, null, 0);
            s_players.put(idx, p);
            p.start();
        }
        return 0;
    }

    private interface POp { int run(Player p); }

    private static int player(int idx, int fail, POp op) {
        synchronized (L) {
            Player p = s_players.get(idx);
            return p == null ? fail : op.run(p);
        }
    }

    public static int ASFStopPlay(int idx) {
        return player(idx, -1, p -> {
            p.run = false;
            s_players.remove(idx);
            return 0;
        });
    }

    // play 0 pauses, else resumes.
    public static int ASFPausePlay(int idx, int play) {
        return player(idx, -1, p -> {
            boolean pause = play == 0;
            if ( !p.isAlive() )
                return -1;
            if ( p.paused != pause )
                event(cb -> cb.Callback_OnASFPlayerStatusChanged(idx, pause ? 2 : 1));
            p.paused = pause;
            return 0;
        });
    }

    public static int ASFGotoTimeV(int idx, int tmv) { return player(idx, -1, p -> { p.seek = Math.max(tmv, 0); return 0; }); }

    public static int ASFGetPlayFileTimeLong(int idx) { return player(idx, 0, p -> p.clip.len); }

    // (width << 16) | height.
    public static int ASFGetPlayFileResultion(int idx) {
        return player(idx, 0, p -> (p.clip.w << 16) | (p.clip.h & 0xffff));
    }

    public static int ASFisPlaying(int idx) { return player(idx, 0, p -> p.isAlive() && !p.paused ? 1 : 0); }

    public static int ASFisRuning(int idx) { return player(idx, 0, p -> p.isAlive() ? 1 : 0); }

    // ---------------------------------------------------------------- smart Wi-Fi setup

    // Sends the network credentials; the /setup device with this UID (any, when uid is empty)
    // hears them, then joins the network.
    public static int StartWIFIConfig(String ssid, String pwd, String uid, int a, int b, int c) {
        synchronized (L) {
            if ( !s_init )
                return -1;
            s_cfgStatus = 0;
            final int g = ++s_cfgGen;
            post(HEAR_MS, () -> hear(false, g, ssid, pwd, uid));
            return 0;
        }
    }

    // Number of devices that heard the credentials since StartWIFIConfig.
    public static int GetWIFIConfigStatus() {
        synchronized (L) {
            return s_cfgStatus;
        }
    }

    public static int StopWIFIConfig() {
        synchronized (L) {
            s_cfgGen++;
            s_cfgStatus = 0;
            return 0;
        }
    }

    public static int ELAINInitSmartConnection(String bssid, int v1, int v4) {
        synchronized (L) {
            s_elainBssid = bssid;
            return 0;
        }
    }

    public static int ELAINStartSmartConnection(String ssid, String pwd, String custom, byte auth) {
        synchronized (L) {
            if ( !s_init )
                return -1;
            final int g = ++s_elainGen;
            post(HEAR_MS, () -> hear(true, g, ssid, pwd, ""));
            return 0;
        }
    }

    public static int ELAINStopSmartConnection() {
        synchronized (L) {
            s_elainGen++;
            return 0;
        }
    }

    private static void hear(boolean elain, int g, String ssid, String pwd, String uid) {
        synchronized (L) {
            if ( g != (elain ? s_elainGen : s_cfgGen) )
                return;
            for ( final Dev d : s_devs.values() ) {
                if ( !d.setup || (!empty(uid) && !key(uid).equals(key(d.uid))) )
                    continue;
                d.setup = false;
                d.ssid = ssid == null ? "" : ssid;
                d.wifiPwd = pwd == null ? "" : pwd;
                s_cfgStatus++;
                post(JOIN_MS, () -> {
                    synchronized (L) {
                        d.apMode = false;
                        d.onNet = true;
                    }
                });
            }
        }
    }
}
