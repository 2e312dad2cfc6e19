/*
 * Wraps one stored device record (BeanCam) and drives that device through the native nvcP2PComm
 * library, using the library handle obtained when the device is loaded. LoadtoP2PDevice must run
 * first: it registers or updates the device, seeds the last alarm message id from the local
 * database, loads any saved logo image and resumes pending downloads. Most operations first check
 * ISDeviceOnline (cached status 4 with a nonzero handle), then issue a library call whose 0 result
 * means success. Many settings follow a req/read/save cycle: the req call asks the device, the
 * read call copies the library's buffered data into a public field, and the save call writes that
 * field back. The m_nCurrLive bit mask (1 video, 2 audio, 4 talk), the download list and the
 * schedule list hold in-memory state alongside the device.
 */
package com.zenvonia.p2pComm;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenvonia.ICRAIG_PLUG.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.ImageTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class P2PCam {

    /**
     * Shared by every instance; when true, getCamStatusMsg appends the link mode text to the
     * online status.
     */
    public static boolean          m_bShowLinkMode = false;

    /**
     * Holds the path given to the last successful StartRecord; StopRecord leaves it in place.
     */
    public String                  m_strCurrRecFile;

    /**
     * Supplies the ID, UID, credentials, device type and image path. A record with ID 0 makes
     * LoadtoP2PDevice, UpdateDevStatus and getCamStatusMsg return early.
     */
    private BeanCam                m_CamInfor = null;

    /**
     * Bitmap scaled to 160x120, replaced only when an image load succeeds.
     */
    private Bitmap                 m_bmpLogo = null;
    /**
     * Latched after a successful relay request so that CheckAndRequRelayConnect does not repeat
     * it. Cleared on every load and whenever the status leaves 4.
     */
    boolean                        m_bReqRelayOK = false;
    public boolean                 m_bHaveLastImage = false;
    public boolean                 m_bRecing = false;
    public BeanAlamRec             m_AlmRec = null;
    /**
     * Set by OnNewAlarm and cleared by ResetAlarm.
     */
    private boolean                m_bAlarmActived = false;
    /**
     * Countdown used by OnAlarmTimerTick; ResetAlarm runs when it steps from 1 to 0.
     */
    private int                    m_nAlarmTimerCnt = 0;
    /**
     * Handle returned by AddNewP2PDevice; 0 means the device is not registered, and most methods
     * then do nothing or return false.
     */
    int                            m_nLibCamID = 0;
    /**
     * Last status read by UpdateDevStatus. 4 is treated as online and 0 as not yet known.
     */
    public int                     m_nDevStatus = 0;
    /**
     * Live stream bit mask: 1 video, 2 audio, 4 talk. It is maintained locally by RequLiveData,
     * RequLiveTalk and StopAllMediaData.
     */
    int                            m_nCurrLive = 0;
    /**
     * While true, getCamStatusMsg calls setupPushMsg the next time it sees the device online. It
     * is set again on each load and each non-online status.
     */
    boolean                        m_bNeedsetup = true;

    /**
     * These buffers are passed into the library read calls, whose returned object is stored back.
     * They hold the last values read from the device or the values about to be written.
     */
    public P2PDevMediaType         m_MediaType = new P2PDevMediaType();
    public P2PDataAlarmConfig      m_AlmCfg = new P2PDataAlarmConfig();
    public P2PDataWifiInfor        m_WifiInfor = new P2PDataWifiInfor();
    /**
     * Rebuilt by readDeviceWifiInfor.
     */
    public List<P2PDataWifiApItem> m_lstWifiAp = new ArrayList<P2PDataWifiApItem>();
    public P2PDataSDCardRecCfg     m_SDCardRecCfg = new P2PDataSDCardRecCfg();
    public P2PDataRecPlayMediaInfor m_sdrecplayFileInfor = new P2PDataRecPlayMediaInfor();
    public P2PDataRecFileInfor     m_sdrecFileInfo = new P2PDataRecFileInfor();
    /**
     * Rebuilt by readDevSDCardFiles and trimmed by delSDCardrecFile.
     */
    public List<P2PDataRecFileItem> m_sdrecFileList = new ArrayList<P2PDataRecFileItem>();
    /**
     * Pending downloads; every access synchronizes on this list itself.
     */
    public List<P2PCamDowloadItm>  m_lstDownload = new ArrayList<P2PCamDowloadItm>();
    public P2PDataIRLedConfig      m_IRLedCfg = new P2PDataIRLedConfig();

    /**
     * Set by a successful validManagePwd. It is cleared on load and whenever the status leaves 4,
     * so the password must be checked again after each reconnect.
     */
    public boolean                 m_bMngPwdChkOKed = false;

    /**
     * Only stores the record; the device reaches the library when LoadtoP2PDevice is called.
     */
    P2PCam(BeanCam cm)
    {
        m_CamInfor = cm;
    }

    /**
     * Resets only the local handle, status and live mask. The library is not asked to close or
     * remove the device here.
     */
    public void Destory()
    {
        ISDeviceOnline();
        m_nLibCamID = 0;
        m_nDevStatus = 0;
        m_nCurrLive = 0;
    }

    /**
     * Registers the record with the library, or refreshes it, and prepares the per-device state
     * that the other methods rely on.
     */
    public void LoadtoP2PDevice()
    {
        // Records with ID 0 are skipped entirely, so the handle stays as it was.
        if ( m_CamInfor.getID() == 0 )
            return;

        String uid = m_CamInfor.getUID();
        String pwd = m_CamInfor.getPwd();
        String usr = m_CamInfor.getUser();
        // UIDs shorter than five characters are rejected before the library is touched. For
        // example, a four-character UID returns here and leaves m_nLibCamID at 0 on a first load.
        if ( uid.length() < 5 )
            return;

        // Resets the per-connection flags so that push setup, the management password check and
        // the relay request are all redone after re-registration.
        m_bNeedsetup = true;
        m_bMngPwdChkOKed = false;
        m_bReqRelayOK = false;
        // A first load adds the device and keeps the returned handle. Later loads, for example
        // from setCamInfor, update the credentials under the same handle.
        if ( m_nLibCamID == 0 )
            m_nLibCamID = nvcP2PComm.AddNewP2PDevice(uid, pwd, usr);
        else
            nvcP2PComm.UpdateP2PDevice(m_nLibCamID, uid, pwd, usr);
        // The device type is pushed to the library after both branches.
        nvcP2PComm.setP2PDeviceType(m_nLibCamID, m_CamInfor.getCamType());

        // Gives the library the last alarm record id and server id stored for this camera. When
        // there is no record, or its RECID is 0, both values are sent as 0.
        DBCamStore dbs = DBCamStore.getInstance(P2PCamMng.m_Context);
        BeanAlamRec  msg = dbs.GetAlarmRecCamLastRECID(m_CamInfor.getID());
        if ( msg != null && msg.getRECID() != 0 )
            nvcP2PComm.setP2PDevLastMsgID(m_nLibCamID, msg.getRECID(), msg.getSevID());
        else
            nvcP2PComm.setP2PDevLastMsgID(m_nLibCamID, 0, 0);

        // Reuses the camera image file saved for this UID as the logo, if that file exists.
        SDCardTool       sdc = new SDCardTool(P2PCamMng.m_Context);
        String           img = sdc.GetCameraImageFilePath(uid);
        if ( sdc.FileExists(img) ) {
            UpdateCameraLogo(img);
        }

        // Adds items only when the download list is empty, so repeated loads do not duplicate
        // entries.
        LoadAllDownloadItems();
    }

    /**
     * The path is stored even if loading fails. The bitmap and m_bHaveLastImage change only on
     * success, so a failed load keeps the previous logo.
     */
    public void UpdateCameraLogo(String fl)
    {
        m_CamInfor.setImagePath(fl);

        Bitmap  bm = ImageTools.LoadSDCardImageToSize(fl, 160, 120);
        if ( bm != null ) {
            m_bmpLogo = bm;
            m_bHaveLastImage = true;
        }
    }

    /**
     * Paths of length 0 or 1 are ignored.
     */
    public void RefreshCameraLogo()
    {
        String  fl = m_CamInfor.getImagePath();
        if ( fl.length() > 1 )
            UpdateCameraLogo(fl);
    }

    public Bitmap GetCameraLogo() {return m_bmpLogo;}

    public BeanCam getCamInfor() {return m_CamInfor;}

    /**
     * Replacing the record always re-registers it, so changes to the UID or credentials reach the
     * library at once.
     */
    public void setCamInfor(BeanCam cam) {
        m_CamInfor = cam;

        LoadtoP2PDevice();
    }

    public boolean isDevTypeSensor()
    {
        if ( m_CamInfor.getCamType() == BeanCam.DEVTYPE_SENSOR ) return true;
        return false;
    }

    public boolean isDevPowerSwitch()
    {
        if ( m_CamInfor.getCamType() == BeanCam.DEVTYPE_POWERSW ) return true;
        return false;
    }

    public boolean isDevTypeCamera()
    {
        if ( m_CamInfor.getCamType() == BeanCam.DEVTYPE_CAMERA ) return true;
        return false;
    }

    public boolean isDevLight()
    {
        if ( m_CamInfor.getCamType() == BeanCam.DEVTYPE_LIGHT ) return true;
        return false;
    }

    /**
     * Matches on the database ID, not the UID.
     */
    public boolean ISCamera(int vid)
    {
        if ( m_CamInfor.getID() == vid ) return true;
        return false;
    }

    /**
     * Handle 0 never matches, so unregistered instances do not answer callbacks carrying a zero
     * handle.
     */
    public boolean ISCameraHandle(int hnd)
    {
        if ( hnd != 0 && m_nLibCamID == hnd ) return true;
        return false;
    }

    /**
     * Compares UIDs without regard to case.
     */
    public boolean ISCamearUID(String uid)
    {
        if ( m_CamInfor.getUID().compareToIgnoreCase(uid) == 0 )
            return true;
        return false;
    }

    public String getCameraName() { return m_CamInfor.getName(); }
    public int getCameraID() { return m_CamInfor.getID(); }
    public int getCameraP2PHandle() { return m_nLibCamID; }
    public String GetUID() {return m_CamInfor.getUID(); }
    public int GetDevType() {return m_CamInfor.getCamType(); }

    /**
     * Uses the cached status. It changes only when UpdateDevStatus runs, whether called directly,
     * through ISDeviceOffline or through getCamStatusMsg.
     */
    public boolean ISDeviceOnline()
    {
        if ( m_nDevStatus == 4 && m_nLibCamID != 0 )
            return true;
        return false;
    }

    /**
     * Refreshes the status first. The result is true only when the status is neither 0 nor 4 and
     * the last error is exactly 4. For example, status 2 with error 4 gives true, while status 2
     * with error 3 gives false.
     */
    public boolean ISDeviceOffline()
    {
        UpdateDevStatus();

        int  lsterr = nvcP2PComm.getP2PDeviceLastError(m_nLibCamID);
        if ( m_nDevStatus != 0 && m_nDevStatus != 4 && lsterr != 0 && lsterr == 4 )
            return true;
        return false;
    }

    /**
     * Copies the media parameters into m_MediaType only while online. A null result keeps the
     * previous values.
     */
    public void UpdateLiveMediaInfor()
    {

        if ( ISDeviceOnline() ) {
            P2PDevMediaType  mt = nvcP2PComm.readP2PDeviceMediaParams(m_nLibCamID, m_MediaType);
            if ( mt != null ) {
                m_MediaType = mt;

                Log.d("P2PCam", String.format("DeviceMediaType(%d) : vdWidth %d,  vdHeight %d",
                        m_nLibCamID, m_MediaType.vdFrame_Width, m_MediaType.vdFrame_Height));
            }
        }
    }

    /**
     * Returns early without a handle or a record ID.
     */
    public void UpdateDevStatus()
    {
        if ( m_nLibCamID == 0 ) return;
        if ( m_CamInfor.getID() == 0 ) return;

        m_nDevStatus = nvcP2PComm.getP2PDeviceStatus(m_nLibCamID);
        // Any status other than 4 drops the management password check and the relay latch, so both
        // must be repeated after a reconnect.
        if ( m_nDevStatus != 4 ) {
            m_bMngPwdChkOKed = false;
            m_bReqRelayOK = false;
        }
    }

    /**
     * Returns an empty string for an unregistered device; otherwise it returns the library's text
     * for the last error code.
     */
    public String GetLastError()
    {
        if ( m_nLibCamID == 0 )
            return "";

        return P2PCommDef.getP2PDevClientErrorMsg(nvcP2PComm.getP2PDeviceLastError(m_nLibCamID));
    }

    /**
     * Builds the status line for display. It also has side effects: it can refresh the status,
     * enable push messages once per online period, and set or clear m_bNeedsetup.
     */
    public String getCamStatusMsg()
    {
        if ( m_nLibCamID == 0 || m_CamInfor.getID() == 0 )
            return "";

        String  stsmsg = "";
        // The last error is read before any status refresh.
        int lsterr = nvcP2PComm.getP2PDeviceLastError(m_nLibCamID);
        // The status is refreshed only while it is still 0. Otherwise the cached value from the
        // last UpdateDevStatus is used.
        if ( m_nDevStatus == 0 )
            UpdateDevStatus();
        // An error message takes priority when the status is neither 0 nor 4 and an error is
        // pending; setup is then marked as needed again.
        if ( m_nDevStatus != 0 && m_nDevStatus != 4 && lsterr != 0 ) {
            m_bNeedsetup = true;
            stsmsg = P2PCommDef.getP2PDevClientErrorMsg(lsterr);
        }
        else {
            stsmsg = P2PCommDef.getP2PDevClientStatusMsg(m_nDevStatus);
            if ( m_nDevStatus == 4 ) {
                // On the first online sighting after a reset, push messages are enabled. The flag
                // is cleared whatever setupPushMsg returns, so a failed setup is retried only
                // after the status drops and comes back.
                if ( m_bNeedsetup ) {
                    setupPushMsg(true);
                    m_bNeedsetup = false;
                }
                // Falls back to the literal "User" when no context is available for the localized
                // label.
                String  usr = "User";
                if ( P2PCamMng.m_Context != null )
                    usr = P2PCamMng.m_Context.getResources().getString(R.string.str_OLUsers);
                // Appends a comma, the online user count and the label. With two users, for
                // example, the text ",2 " followed by the label is added.
                stsmsg += "," + GetDevOnlineUserCount() + " " + usr;

                if ( m_bShowLinkMode )
                    stsmsg += "("+P2PCommDef.getP2PDevClientLinkModeStr(nvcP2PComm.getP2PDeviceLinkMode(m_nLibCamID))+")";

                // The alarm suffix is added only for sensor devices with an active alarm.
                if ( isDevTypeSensor() && isAlarmActived() )
                    stsmsg += ", " + P2PCamMng.m_Context.getResources().getString(R.string.str_Alarm);
            }
            else {
                // Any other status with no pending error also marks setup as needed.
                m_bNeedsetup = true;
            }
        }
        return stsmsg;
    }

    public boolean isAlarmActived()
    {
        return m_bAlarmActived;
    }

    /**
     * The local flag is cleared first. The device's alarm is reset only while online, so an
     * offline device keeps its own alarm state.
     */
    public void ResetAlarm()
    {
        m_bAlarmActived = false;
        if ( ISDeviceOnline() )
            nvcP2PComm.resetP2PDevAlarm(m_nLibCamID, 0, 0);
    }

    /**
     * Marks the alarm active for any alarm type; it stays active until ResetAlarm.
     */
    public void OnNewAlarm(int almType)
    {
        m_bAlarmActived = true;
    }

    /**
     * Counts down only from positive values. Reaching zero resets the alarm once, and a count
     * already at 0 does nothing.
     */
    public void OnAlarmTimerTick()
    {
        if ( m_nAlarmTimerCnt > 0 ) {
            m_nAlarmTimerCnt--;
            if ( m_nAlarmTimerCnt == 0 )
                ResetAlarm();
        }
    }

    /**
     * Reads the cached configuration; call refreshAlarmConfig first to reflect the device.
     */
    public boolean isAlarmEnabled()
    {
        return m_AlmCfg.isPIRAlarmEnabled();
    }

    /**
     * Changes only the PIR flag in the cached configuration, then saves the whole cached set.
     * Other fields are therefore sent as they were last read.
     */
    public boolean SetAlarmEnabled(boolean enb)
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_AlmCfg.SetPIRAlarmEnabled(enb);
        return saveCurrAlarmCfg();
    }

    public boolean ISLiveMedia()
    {
        return m_nCurrLive != 0 ? true : false;
    }

    /**
     * Returns 1 without a request when relay is already latched, or when the link mode is not 1.
     * In link mode 1 it requests relay data with the value 120 and returns the library result; a
     * positive result latches m_bReqRelayOK.
     */
    public int CheckAndRequRelayConnect()
    {
        int rs = 1;
        if ( m_bReqRelayOK )
            return rs;

        // Locks the same monitor as RequLiveData.
        synchronized (this) {
            int  lnk = nvcP2PComm.getP2PDeviceLinkMode(m_nLibCamID);
            if ( lnk == 1 ) {
                rs = nvcP2PComm.reqP2PDeviceRelayData(m_nLibCamID, 120);
                if ( rs > 0 ) {
                    m_bReqRelayOK = true;
                }
                else {
                    Log.d("P2PCam", String.format("CheckAndRequRelayConnect(%d) : Error %d",
                            m_nLibCamID, rs));
                }
            }
        }
        return rs;
    }

    /**
     * Requests video (bit 1) and/or audio (bit 2). Passing both as false requests mode 0.
     */
    public boolean RequLiveData(boolean vd, boolean ad)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false ) return rb;

        synchronized (this) {
            int  avmode = 0;
            if ( vd ) avmode |= 1;
            if ( ad ) avmode |= 2;
            int rs = nvcP2PComm.reqP2PDeviceAVMedia(m_nLibCamID, avmode);
            // On success, only the low two bits of the mask are replaced, so the talk bit
            // survives. For example, a current mask of 5 (video and talk) with an audio-only
            // request gives 5 & ~3 = 4, then 4 | 2 = 6.
            if ( rs == 0 ) {
                int lv = m_nCurrLive;
                lv = lv & ~3;
                m_nCurrLive = lv | avmode;
                {
                    // The service's audio player is attached for this handle when audio is
                    // requested and detached otherwise. This step is skipped when no service
                    // instance exists.
                    P2PCommSev  sev = P2PCommSev.GetInstance();
                    if ( sev != null ) {
                        if ( ad )
                            sev.m_ADPlayer.CameraAttachPlayer(m_nLibCamID);
                        else
                            sev.m_ADPlayer.CameraDetachPlayer(m_nLibCamID);
                    }
                }

                rb = true;
            }
            else {
                Log.d("P2PCam", String.format("RequLiveData(%d) : Mode 0x%x,  Error %d",
                        m_nLibCamID, avmode, rs));
            }
        }
        return rb;
    }

    /**
     * Starts or stops two-way talk. Only the result of the first request is checked.
     */
    public boolean RequLiveTalk(boolean istalk)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false ) return rb;

        int  tlk = 0;
        if ( istalk )
            tlk = 1;
        int  rs = nvcP2PComm.reqP2PDeviceTalk(m_nLibCamID, tlk);
        // A stop is sent two more times, with a 100 ms pause before the last one.
        if ( !istalk ) {
            nvcP2PComm.reqP2PDeviceTalk(m_nLibCamID, tlk);
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {}
            nvcP2PComm.reqP2PDeviceTalk(m_nLibCamID, tlk);
        }

        if ( rs == 0  ) {
            // Clears the last error, then polls the device's live mode up to 60 times at 50 ms
            // intervals, about three seconds. When bit 4 appears, the whole mode value is copied
            // into the mask.
            if ( istalk ) {
                nvcP2PComm.resetP2PDeviceLastError(m_nLibCamID);
                int rty = 60;
                while (rty > 0) {
                    int lv = nvcP2PComm.getP2PDeviceCurrLiveMode(m_nLibCamID);
                    if ((lv & 4) > 0) {
                        m_nCurrLive = lv;
                        break;
                    }
                    // Any error reported during the poll aborts with false and leaves the talk bit
                    // unset.
                    if ( nvcP2PComm.getP2PDeviceLastError(m_nLibCamID) != 0 ) {
                        return false;
                    }
                    try {
                        Thread.sleep(50);
                    }
                    catch (Exception e) {}
                    rty--;
                }
                // The talk bit is set and recording started even when the poll times out without
                // seeing bit 4.
                m_nCurrLive |= 4;
                // Starts the service's local audio recorder once talk is considered open.
                P2PCommSev.GetInstance().m_ADRecord.StartRecord();
                return true;
            }
            else {
                // A successful stop clears only the talk bit.
                m_nCurrLive &= ~4;
                rb = true;
            }
        }

        return rb;
    }

    /**
     * Does nothing without a handle. It detaches the audio player, clears the mask and stops
     * recording. The device is told to stop media and talk only while online.
     */
    public void StopAllMediaData()
    {
        if ( m_nLibCamID != 0 ) {
            P2PCommSev  sev = P2PCommSev.GetInstance();
            if ( sev != null )
                sev.m_ADPlayer.CameraDetachPlayer(m_nLibCamID);
            m_nCurrLive = 0;
            StopRecord();
            if ( ISDeviceOnline() ) {
                nvcP2PComm.reqP2PDeviceAVMedia(m_nLibCamID, 0);
                nvcP2PComm.reqP2PDeviceTalk(m_nLibCamID, 0);
            }
        }
    }

    /**
     * Reads the local audio bit, not the device.
     */
    public boolean ISSpeakerOpened()
    {
        if ( ISDeviceOnline() == false ) return false;
        if ( (m_nCurrLive & 2) > 0 )
            return true;
        return false;
    }

    /**
     * Reads the local talk bit set by RequLiveTalk.
     */
    public boolean ISTalkOpened()
    {
        if ( ISDeviceOnline() == false ) return false;
        if ( (m_nCurrLive & 4) > 0 )
            return true;
        return false;
    }

    public int GetDevOnlineUserCount()
    {
        if ( ISDeviceOnline() == false ) return 0;
        return nvcP2PComm.getP2PDeviceOnlineUserCnt(m_nLibCamID);
    }

    /**
     * Forwards an audio chunk only while talk is open. It returns true without checking the send
     * result.
     */
    public boolean PlayRecordData(byte[] pData, int len)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false || ISTalkOpened() == false )
            return rb;

        nvcP2PComm.sendP2PDeviceTalkAudioData(m_nLibCamID, pData, len);
        rb = true;
        return rb;
    }

    /**
     * Returns true only when the library returns 0.
     */
    public boolean UpdatePlayFps(int fps)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        if ( nvcP2PComm.setP2PDevicePlayFps(m_nLibCamID, fps) == 0 )
            rb = true;
        return rb;
    }

    /**
     * Passes the width, height and byte-rate limit to the library's codec lock.
     */
    public boolean SetVideoMaxPlayResultion(int wd, int hi, int  bytePerSec)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        if ( nvcP2PComm.setVideoCodecLock(m_nLibCamID, wd, hi, bytePerSec) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetVideoResultion(int wd, int hi, int enclevel)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        // The width goes into the high 16 bits and the height into the low 16 bits. For example,
        // 640x480 gives (640 << 16) | 480 = 41943520.
        int   res = (wd << 16) | hi;
        if ( nvcP2PComm.setVideoEncodeInfor(m_nLibCamID, 0, 0, enclevel, res, 0) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetVideoResultion(int wd, int hi)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        int   res = (wd << 16) | hi;
        // Sends media command 4 with the same width/height packing, without an encode level.
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 4, res) == 0 )
            rb = true;
        return rb;
    }

    /**
     * Sends the frame rate as media command 5.
     */
    public boolean SetVideoFps(int fps)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 5, fps) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetVideoContrast(int cst)
    {
        boolean rb = false;
        // Values outside 0 to 100 are rejected without contacting the device; 101, for example,
        // returns false.
        if ( ISDeviceOnline() == false || cst < 0 || cst > 100 )
            return rb;
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 7, cst) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetVideoBrightness(int brt)
    {
        boolean rb = false;
        // Same 0 to 100 range check as contrast, sent as media command 6.
        if ( ISDeviceOnline() == false || brt < 0 || brt > 100 )
            return rb;
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 6, brt) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetVideoFlipSwitch(boolean vflp, boolean hflp)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        int rs = 0;
        // Vertical flip sets bit 1 and horizontal flip sets bit 2, so both together send 3 with
        // command 8.
        if ( vflp ) rs |= 1;
        if ( hflp ) rs |= 2;
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 8, rs) == 0 )
            rb = true;
        return rb;
    }

    public boolean SetPTZCmd(int cmd, int tmv)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        Log.d("P2PCam", String.format("PTZCMD Cmd %d, Tmv %d", cmd, tmv));
        // The command occupies the low 16 bits and tmv the bits above. For example, cmd 3 with tmv
        // 10 sends (10 << 16) | 3 = 655363.
        if ( nvcP2PComm.sendP2PDeviceMediaCmd(m_nLibCamID, 9, (cmd & 0xffff) | (tmv << 16) ) == 0 )
            rb = true;
        return rb;
    }

    /**
     * Returns 2 while offline. Otherwise it returns the cached speed from the last media read or
     * setPTZSpeed.
     */
    public int getPTZSpeed()
    {
        if ( ISDeviceOnline() == false )
            return 2;
        return m_MediaType.vdFrame_PTZSpeed;
    }

    public boolean setPTZSpeed(int spd)
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        // Speed changes travel as PTZ command 15 with the speed as tmv. The cache is updated only
        // on success.
        if ( SetPTZCmd(15, spd) ) {
            m_MediaType.vdFrame_PTZSpeed = spd;
            rb = true;
        }
        return rb;
    }

    /**
     * The returned value is m_bRecing after the call; on success it is true and m_strCurrRecFile
     * holds fl.
     */
    public boolean StartRecord(String fl)
    {
        boolean  rb = false;
        if ( ISDeviceOnline() == false )
            return rb;

        int r = nvcP2PComm.recordP2PDeviceStart(m_nLibCamID, fl);
        if ( r == 0 ) {
            m_bRecing = true;
            m_strCurrRecFile = fl;
        }
        return m_bRecing;
    }

    /**
     * Needs only a handle, not an online device. The flag is cleared before the library call and
     * whatever its outcome.
     */
    public void StopRecord()
    {
        if ( m_nLibCamID != 0 ) {
            m_bRecing = false;
            nvcP2PComm.recordP2PDeviceStop(m_nLibCamID);
        }
    }

    /**
     * The library reports 1 while its recording runs.
     */
    public boolean isRecordRunP2PLib()
    {
        if ( m_nLibCamID == 0 )
            return false;
        if ( nvcP2PComm.getRecordStatus(m_nLibCamID) == 1 )
            return true;
        else
            return false;
    }

    /**
     * Returns true when the library accepts the snapshot request with 0.
     */
    public boolean RequNewSanpshotImage()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.requP2PDeviceSnapshotImg(m_nLibCamID) == 0 )
            return  true;
        return false;
    }

    public boolean setupPushMsg(boolean almmsg)
    {
        boolean  rb = false;
        if ( ISDeviceOnline() == false )
            return rb;
        int almv = 0;
        // Maps the boolean to 1 or 0 for the library.
        if ( almmsg ) almv = 1;
        int  rs = nvcP2PComm.setupP2PDevicePushMsg(m_nLibCamID, almv);
        if ( rs == 0 )
            rb = true;

        return rb;
    }

    /**
     * Reconnection is requested only while the device already counts as online.
     */
    public boolean RedoConnect()
    {
        if ( ISDeviceOnline() == false )
            return  false;
    int rs = nvcP2PComm.reConnectDevice(m_nLibCamID);

        if ( rs == 0 )
            return true;
        return false;
    }

    /**
     * Returns 0 when unregistered, without calling the library.
     */
    public int getDeviceP2PVersion()
    {
        if ( m_nLibCamID == 0 )
            return 0;
        return nvcP2PComm.getDevP2PVersion(m_nLibCamID);
    }

    /**
     * First half of the alarm configuration cycle; refreshAlarmConfig copies the data afterwards.
     */
    public boolean reqAlarmConfig()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqDevAlarmConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Returns true whenever online, without checking what the library copied.
     */
    public boolean refreshAlarmConfig()
    {
        if ( ISDeviceOnline() == false )
            return false;

        m_AlmCfg = nvcP2PComm.readP2PDevAlarmConfigData(m_nLibCamID, m_AlmCfg);
        return true;
    }

    /**
     * Refreshes first so that fields not set here keep the device's values. The schedule field is
     * forced to 0, and the email and FTP booleans become 1 or 0.
     */
    public boolean setAlarmConfig(int mvdetLevel, int almInterval, byte pirlev, int inplevel, boolean outio,
                                 int vocdev, boolean warntn, boolean email, boolean ftp,
                                 int  presetcall, boolean osd, boolean open433m)
    {
        if ( ISDeviceOnline() == false )
            return false;

        refreshAlarmConfig();
        m_AlmCfg.MoveDetLevel = mvdetLevel;
        m_AlmCfg.AlarmInterval = almInterval;
        m_AlmCfg.AlarmSCH = 0;
        m_AlmCfg.PIRAlmLevel = pirlev;
        m_AlmCfg.setAlarmIOSet(inplevel, outio);
        m_AlmCfg.SetVoicelevelValue(warntn, vocdev);
        m_AlmCfg.EmailAlarm = email ? 1: 0;
        m_AlmCfg.FTPAlarm = ftp ? 1 : 0;
        m_AlmCfg.AlarmPTZCall = presetcall;
        m_AlmCfg.setOSDISChecked(osd);

        return saveCurrAlarmCfg();
    }

    /**
     * Writes the whole cached m_AlmCfg as it stands.
     */
    public boolean saveCurrAlarmCfg()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.setP2PDevAlarmConfig(m_nLibCamID, m_AlmCfg) == 0 )
            return true;
        return false;
    }

    /**
     * Returns true when the library accepts the scan start with 0.
     */
    public boolean reqDevWifiScan()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.startP2PDevWifiScan(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean reqDeviceWifiInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqDevWifiInfor(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Reads the header, then up to number access point items. It stops at the first null item, and
     * still returns true when fewer items arrive.
     */
    public boolean readDeviceWifiInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_WifiInfor = nvcP2PComm.readP2PDevWifiInforData(m_nLibCamID, m_WifiInfor);
        m_lstWifiAp.clear();
        for ( int i = 0; i < m_WifiInfor.number; i++ ) {
            P2PDataWifiApItem  itm = new P2PDataWifiApItem();
            itm = nvcP2PComm.readP2PDevWifiApItem(m_nLibCamID, i, itm);
            if ( itm == null )
                break;
            m_lstWifiAp.add(itm);
        }
        return true;
    }

    /**
     * Searches the last list read and returns the first item marked as connected. It returns null
     * when there is none; no online check is made.
     */
    public P2PDataWifiApItem GetConnectedAP()
    {
        P2PDataWifiApItem  itm = null;
        Iterator<P2PDataWifiApItem> itr = m_lstWifiAp.iterator();
        while (itr.hasNext()) {
            itm = itr.next();
            if ( itm.isConnectAp() )
                return itm;
        }
        return null;
    }

    public boolean setDevWifiConnect(String ssid, String pwd, int auth, int enc)
    {
        if ( ISDeviceOnline() == false )
            return false;
        // The last argument is always 0 here.
        if ( nvcP2PComm.setP2PDevWifiConnect(m_nLibCamID, ssid, pwd, auth, enc, 0) == 0 )
            return true;
        return false;
    }

    public boolean setDevWifiDisconnect()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.setP2PDevWifiDisconnect(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Request half of the SD card recording configuration cycle.
     */
    public boolean requDevSDCardRecordCfg()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqP2PDevSDCardRecConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean readDevSDCardRecConfig()
    {
        if ( ISDeviceOnline() == false )
            return false;
        // Copies the library's current recording configuration into m_SDCardRecCfg.
        m_SDCardRecCfg = nvcP2PComm.readP2PDevSDCardRecCfg(m_nLibCamID, m_SDCardRecCfg);
        return true;
    }

    /**
     * Overwrites six fields of the cached configuration without reading it first. Any other fields
     * are sent as they were last read.
     */
    public boolean setSDCardRecConfig(int recpln, int recFrmW, int recFrmH, int recLen, int recVoice, int recLoop)
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_SDCardRecCfg.nRecMode = recpln;
        m_SDCardRecCfg.nRecFrameW = recFrmW;
        m_SDCardRecCfg.nRecFrameH = recFrmH;
        m_SDCardRecCfg.nRecLong = recLen;
        m_SDCardRecCfg.bRecVoice = recVoice;
        m_SDCardRecCfg.bRecLoop = recLoop;
        if ( nvcP2PComm.setP2PDevSDCardRecCfg(m_nLibCamID, m_SDCardRecCfg) == 0 )
            return true;
        return false;
    }

    /**
     * Returns true when the library accepts the format command with 0.
     */
    public boolean SDCardDoFormat()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.setP2PDevSDCardFormat(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Returns -1 while offline; otherwise it returns the library's result code.
     */
    public int setCameraAccpwd(String oldpwd, String npwd)
    {
        if ( ISDeviceOnline() == false )
            return -1;

        String  usr = m_CamInfor.getUser();
        int  rs = nvcP2PComm.setDevAccessPwd(m_nLibCamID, npwd, oldpwd, usr);
        if ( rs == 0 ) {
            // On success, a power switch's schedule is written again, then the new password is
            // stored in the record and the database, and the library credentials are updated so
            // later reconnects use it.
            if ( isDevPowerSwitch() )
                SaveCurrentSchInfor();

            m_CamInfor.setPwd(npwd);
            DBCamStore dbs = DBCamStore.getInstance(P2PCamMng.m_Context);
            dbs.UpdateCamInfor(m_CamInfor);
            nvcP2PComm.UpdateP2PDevice(m_nLibCamID, m_CamInfor.getUID(), npwd, m_CamInfor.getUser());
        }
        return rs;
    }

    /**
     * After an accepted reboot, it waits 200 ms and closes the connection. It returns true
     * whatever the close returns.
     */
    public boolean doDevReboot()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.doDevReboot(m_nLibCamID) == 0 ) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closeDeviceConnection();
            return true;
        }
        return false;
    }

    /**
     * Asks the device for its recorded file list; readDevSDCardFiles copies it afterwards.
     */
    public boolean reqSDCardFiles()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqP2PSDCardAllFiles(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Reads the file count, then each item. It stops at the first null item and returns true even
     * when the list is short.
     */
    public boolean readDevSDCardFiles()
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_sdrecFileInfo = nvcP2PComm.readP2PDevRecFileData(m_nLibCamID, m_sdrecFileInfo);
        m_sdrecFileList.clear();
        for ( int i = 0; i < m_sdrecFileInfo.FileCnt; i++ ) {
            P2PDataRecFileItem itm = new P2PDataRecFileItem();
            itm = nvcP2PComm.readP2PDevRecFileItem(m_nLibCamID, i, itm);
            if ( itm == null )
                break;
            m_sdrecFileList.add(itm);
        }
        return true;
    }

    /**
     * The local entry is removed only after the device confirms the delete. Only the first exact,
     * case-sensitive NamePath match is removed.
     */
    public boolean delSDCardrecFile(String fl)
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.delDevSDCardFile(m_nLibCamID, fl) != 0 )
            return false;
        Iterator<P2PDataRecFileItem> itr = m_sdrecFileList.iterator();
        P2PDataRecFileItem itm = null;
        while (itr.hasNext()) {
            itm = itr.next();
            if ( itm.NamePath.compareTo(fl) == 0 ) {
                // Leaving the loop right after removing the entry keeps the iterator from being
                // used on the changed list.
                m_sdrecFileList.remove(itm);
                break;
            }
        }
        return true;
    }

    /**
     * Unlike most calls here, a nonzero library result means true.
     */
    public boolean isSDCardPlayerFree()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.isDevSDCardPlayerFree(m_nLibCamID) != 0 )
            return true;
        return false;
    }

    /**
     * Nonzero means success for this playback call, which is made with a start offset of 0.
     */
    public boolean playSDCardRecFile(String fl)
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.playDevSDCardRecFile(m_nLibCamID, fl, 0) != 0 )
            return true;
        return false;
    }

    /**
     * Seeks the device's playback to tmv; nonzero means success.
     */
    public boolean playSDCardRecFileGoto(int tmv)
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.playDevSDCardRecFileGoto(m_nLibCamID, tmv) != 0 )
            return true;
        return false;
    }

    /**
     * Nonzero means success for stopping playback.
     */
    public boolean stopSDCardRecFilePlay()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.stopDevSDCardRecFilePlay(m_nLibCamID) != 0 )
            return true;
        return false;
    }

    /**
     * Copies the current playback media details into m_sdrecplayFileInfor.
     */
    public boolean readSDCardPlayMediaInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_sdrecplayFileInfor = nvcP2PComm.readP2PDevRecPlayMediaInfor(m_nLibCamID,  m_sdrecplayFileInfor);
        return true;
    }

    /**
     * Returns the VideoTag from the last readSDCardPlayMediaInfor; no new data is read here.
     */
    public int getSDCardPlayFileTimeLong()
    {
        return m_sdrecplayFileInfor.VideoTag;
    }

    /**
     * Needs only a handle, so it works even when the cached status is not 4.
     */
    public boolean closeDeviceConnection()
    {
        if ( m_nLibCamID == 0 )
            return false;
        if ( nvcP2PComm.closeDeviceConnection(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Request half of the IR LED configuration cycle.
     */
    public boolean reqIRLedConfig()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqDevIRLedConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean readIRLedConfig()
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_IRLedCfg = nvcP2PComm.readP2PDevIRLedConfigData(m_nLibCamID, m_IRLedCfg);
        return true;
    }

    /**
     * Reads the current configuration first. A high value below the low value returns false
     * without sending anything; for example, low 50 with high 30 fails, while equal values are
     * accepted.
     */
    public boolean setIRLedConfig(int low, int high, int isdisabled)
    {
        if ( ISDeviceOnline() == false )
            return false;
        readIRLedConfig();
        if ( high < low ) {

        }
        else {
            m_IRLedCfg.IR_DetLow = low;
            m_IRLedCfg.IR_DetHigh = high;
            m_IRLedCfg.IR_Disabled = isdisabled;
            if ( nvcP2PComm.setP2PDevIRLedConfig(m_nLibCamID, m_IRLedCfg) == 0 )
                return true;
        }
        return false;
    }

    /**
     * Sends the cached configuration as it is, without reading it first.
     */
    public boolean setIRLedConfigCurrent()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.setP2PDevIRLedConfig(m_nLibCamID, m_IRLedCfg) == 0 )
            return true;
        return false;
    }

    public boolean setIRLedOn(int ison)
    {
        if ( ISDeviceOnline() == false )
            return false;
        // The cached open state changes only when the device accepts the command.
        if ( nvcP2PComm.setDevIRLedOn(m_nLibCamID, ison) == 0 ) {
            m_IRLedCfg.IRLED_Opened = ison;
            return true;
        }
        return  false;
    }

    public boolean setIRLedcontrol(int ison, int tmv)
    {
        if ( ISDeviceOnline() == false )
            return false;
        // Channel 0 with a duration value; the cache is updated on success.
        if ( nvcP2PComm.setDevIRLedControl(m_nLibCamID, 0, ison, tmv )  == 0 ) {
            m_IRLedCfg.IRLED_Opened = ison;
            return true;
        }

        return  false;
    }

    public boolean setIRPwm0Out(int ison, int vlu)
    {
        if ( ISDeviceOnline() == false )
            return false;
        // Channel 1. On success the value's low byte is stored in bits 8 to 15 and the on state in
        // bit 0. For example, vlu 200 with ison 1 stores 51201, while vlu 300 keeps only its low
        // byte, 44.
        if ( nvcP2PComm.setDevIRLedControl(m_nLibCamID, 1, ison, vlu )  == 0 )
            m_IRLedCfg.LED_EXTCNT = ((vlu << 8) & 0xff00) | (ison > 0 ? 1 : 0);
        else
            return false;
        return true;
    }

    public boolean haveManagePwd()
    {
        if ( ISDeviceOnline() == false )
            return false;
        // A 0 result from the library is reported as true.
        if ( nvcP2PComm.haveDevManagePwd(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean pwdManageCheckOK()
    {
        return m_bMngPwdChkOKed;
    }

    public boolean validManagePwd(String pwd)
    {
        if ( ISDeviceOnline() == false )
            return false;
        // A success latches m_bMngPwdChkOKed until the status leaves 4 or the device is reloaded.
        if ( nvcP2PComm.validDevManagePwd(m_nLibCamID, pwd) == 0 ) {
            m_bMngPwdChkOKed = true;
            return true;
        }
        return false;
    }

    public boolean  setDevLinkModeToAuto()
    {
        if ( ISDeviceOnline() == false )
            return false;
        // Mode 0 is sent for automatic linking.
        if ( nvcP2PComm.setDevP2PLinkMode(m_nLibCamID, 0) == 0 ) {
            m_bNeedSettorelay = false;
            return true;
        }
        return false;
    }

    public boolean  setDevLinkModeToRelay()
    {
        if ( ISDeviceOnline() == false )
            return false;
        // Only link mode 2 is switched: relay data is requested with 120, then mode 1 is set.
        // Other modes return false unchanged, and the relay request's result is not checked.
        int lnk = nvcP2PComm.getP2PDeviceLinkMode(m_nLibCamID);
        if ( lnk == 2 ) {
            nvcP2PComm.reqP2PDeviceRelayData(m_nLibCamID, 120);
            if ( nvcP2PComm.setDevP2PLinkMode(m_nLibCamID, 1) == 0 ) {
                m_bNeedSettorelay = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Cleared by both link-mode setters.
     */
    public boolean   m_bNeedSettorelay = false;

    public void CheckCameraLinkModeNeed()
    {
    }

    public int getDevP2PLinkMode()
    {
        // Returns 0 while offline, without calling the library.
        if ( ISDeviceOnline() == false)
            return 0;
        return nvcP2PComm.getP2PDeviceLinkMode(m_nLibCamID);
    }

    /**
     * Request half of the NTP configuration cycle.
     */
    public boolean  reqNTPConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevNTPConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readNTPConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        // Copies the library's NTP data into m_NTPCfg.
        m_NTPCfg = nvcP2PComm.readP2PDevNTPConfigData(m_nLibCamID, m_NTPCfg);
        return true;
    }

    public P2PDataNTPCfg  m_NTPCfg = new P2PDataNTPCfg();

    /**
     * An interrupt is printed and swallowed, which ends the pause early.
     */
    void  DoSleep(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean  saveCurrNTPConfig()
    {
        boolean rb = false;
        if ( ISDeviceOnline() == false)
            return rb;
        if ( nvcP2PComm.setP2PDevNTPConfig(m_nLibCamID, m_NTPCfg) == 0 )
            rb = true;
        // After a successful save on a power switch, the schedule is written twice with 100 ms
        // pauses. Those results are ignored, so the return value reflects only the NTP save.
        if ( rb && isDevPowerSwitch() ) {
            SaveCurrentSchInfor();
            DoSleep(100);
            SaveCurrentSchInfor();
            DoSleep(100);
        }
        return rb;
    }

    /**
     * Asks the library to set the device clock from the app side.
     */
    public boolean   NTPSyncTimeWithApp()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.setDevNTPSyncTime(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Email settings cached between readEMailConfig and saveCurrEMailConfig.
     */
    public  P2PDataEMailCfg  m_EMailCfg = new P2PDataEMailCfg();
    public boolean  reqEMailConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevEMailConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readEMailConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        // The extended-configuration flag is set on every email, FTP, DDNS or user read while
        // online.
        m_bHaveExtConfig = true;
        m_EMailCfg = nvcP2PComm.readP2PDevEMailConfigData(m_nLibCamID, m_EMailCfg);
        return true;
    }

    public boolean  saveCurrEMailConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.setP2PDevEMailConfig(m_nLibCamID, m_EMailCfg) == 0 )
            return true;
        return false;
    }

    /**
     * Holds the last email test result read by readEMailTestRes.
     */
    public  P2PDataEMailTestRes  m_EMailTest = new P2PDataEMailTestRes();
    public boolean  reqEMailTestRes()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevEMailTestRes(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readEMailTestRes()
    {
        if ( ISDeviceOnline() == false)
            return false;
        m_EMailTest = nvcP2PComm.readP2PDevEMailTestResData(m_nLibCamID, m_EMailTest);
        return true;
    }

    /**
     * FTP settings cached between readFTPConfig and saveCurrFTPConfig.
     */
    public  P2PDataFtpCfg  m_FTPCfg = new P2PDataFtpCfg();


    public boolean  reqFTPConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevFTPConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readFTPConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        m_bHaveExtConfig = true;
        m_FTPCfg = nvcP2PComm.readP2PDevFTPConfigData(m_nLibCamID, m_FTPCfg);
        return true;
    }

    public boolean  saveCurrFTPConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.setP2PDevFTPConfig(m_nLibCamID, m_FTPCfg) == 0 )
            return true;
        return false;
    }

    /**
     * Holds the last FTP test result read by readFTPTestRes.
     */
    public  P2PDataFTPTestRes  m_FTPTest = new P2PDataFTPTestRes();
    public boolean  reqFTPTestRes()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevFTPTestRes(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readFTPTestRes()
    {
        if ( ISDeviceOnline() == false)
            return false;
        m_FTPTest = nvcP2PComm.readP2PDevFTPTestResData(m_nLibCamID, m_FTPTest);
        return true;
    }

    /**
     * DDNS settings cached between readDDNSConfig and saveCurrDDNSConfig.
     */
    public  P2PDataDDNSCfg  m_DDNSCfg = new P2PDataDDNSCfg();
    public boolean  reqDDNSConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevDDNSConfig(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean  readDDNSConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        m_bHaveExtConfig = true;
        m_DDNSCfg = nvcP2PComm.readP2PDevDDNSConfigData(m_nLibCamID, m_DDNSCfg);
        return true;
    }

    public boolean  saveCurrDDNSConfig()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.setP2PDevDDNSConfig(m_nLibCamID, m_DDNSCfg) == 0 )
            return true;
        return false;
    }

    public  P2PDataUserInfor  m_UserInfor = new P2PDataUserInfor();
    /**
     * Becomes true after any email, FTP, DDNS or user read and is never cleared here.
     */
    public boolean           m_bHaveExtConfig = false;
    public boolean  reqUserInfor()
    {
        if ( ISDeviceOnline() == false)
            return false;
        if ( nvcP2PComm.reqDevUserInfor(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean readUserInfor()
    {
        if ( ISDeviceOnline() == false)
            return false;
        m_bHaveExtConfig = true;
        // The item count is read before the array lock is taken.
        int  cnt = nvcP2PComm.readP2PDevUserItemCount(m_nLibCamID);
        // Locking m_UserInfor keeps this rebuild and saveCurrUserInfor from interleaving on the
        // same array.
        synchronized (m_UserInfor) {
            // The array only grows, and UserCount changes only when it grows. With an array of 8
            // and a count of 3, slots 3 to 7 become null.
            if (cnt > m_UserInfor.Users.length) {
                m_UserInfor.Users = new P2PDataUserItem[cnt];
                m_UserInfor.UserCount = cnt;
            }
            for (int p = 0; p < m_UserInfor.Users.length; p++) {
                if ( p >= cnt )
                    m_UserInfor.Users[p] = null;
                else
                    m_UserInfor.Users[p] = nvcP2PComm.readP2PDevUserItem(m_nLibCamID, p, new P2PDataUserItem());
            }
        }
        return true;
    }

    public boolean saveCurrUserInfor()
    {
        if ( ISDeviceOnline() == false)
            return false;
        // Clears the library's user table before each non-null slot is written at its own index.
        nvcP2PComm.resetP2PDevUserInfor(m_nLibCamID);

        synchronized (m_UserInfor) {
            for (int p = 0; p < m_UserInfor.Users.length; p++) {
                if ( m_UserInfor.Users[p] == null ) continue;

                // The first failed item aborts with false, and the table is then never committed.
                if ( nvcP2PComm.setP2PDevUserItem(m_nLibCamID, p, m_UserInfor.Users[p]) != 0 )
                    return false;
            }
        }
        if ( nvcP2PComm.saveP2PDevUserInfor(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    public boolean isCameraUserAccoAuth()
    {
        boolean  rb = false;
        if ( !ISDeviceOnline() )
            return rb;
        // Any account value of 0 or more counts as authorized. The value -2 does not count here,
        // although the role checks below treat -2 as matching every role.
        int  Acco = nvcP2PComm.getP2PDevAccoInfor(m_nLibCamID);
        if ( Acco >= 0 )
            rb = true;
        return rb;
    }

    public boolean isCameraAuthAdmin()
    {
        boolean  rb = false;
        if ( !ISDeviceOnline() )
            return rb;
        int  Acco = nvcP2PComm.getP2PDevAccoInfor(m_nLibCamID);
        // -2 matches every role check as well as the admin group.
        if ( Acco == -2 )
            rb = true;
        else if ( Acco == P2PDataUserItem.IPCP_USERGRP_ADMIN )
            rb = true;
        return rb;
    }

    public boolean isCameraAuthOper()
    {
        boolean  rb = false;
        if ( !ISDeviceOnline() )
            return rb;
        int  Acco = nvcP2PComm.getP2PDevAccoInfor(m_nLibCamID);
        // -2 or the user group counts as operator.
        if ( Acco == -2 )
            rb = true;
        else if ( Acco == P2PDataUserItem.IPCP_USERGRP_USER )
            rb = true;
        return rb;
    }

    public boolean isCameraAuthGuest()
    {
        boolean  rb = false;
        if ( !ISDeviceOnline() )
            return rb;
        int  Acco = nvcP2PComm.getP2PDevAccoInfor(m_nLibCamID);
        // -2 or the guest group counts as guest.
        if ( Acco == -2 )
            rb = true;
        else if ( Acco == P2PDataUserItem.IPCP_USERGRP_GUEST )
            rb = true;
        return rb;
    }

    public boolean AddNewDownloadItem(P2PDataRecFileItem sdfl)
    {
        // The media record is built outside the lock. Adding and starting the item happen under
        // it, and the method always returns true.
        BeanMediaRec rec = P2PCamDowloadItm.MakeDownloadMediaRec(this, sdfl);
        synchronized ( m_lstDownload ) {
            P2PCamDowloadItm itm = new P2PCamDowloadItm(this, rec);
            m_lstDownload.add(itm);
            itm.LoadFileToDownload();
        }

        return true;
    }

    public void RemoveDownloadFile(String rmtfl)
    {
        // Removes only the first item for the remote file, after telling that item to remove its
        // download.
        synchronized (m_lstDownload) {
            if ( m_lstDownload.size() == 0 )
                return;
            Iterator<P2PCamDowloadItm> itr = m_lstDownload.iterator();
            while (itr.hasNext()) {
                P2PCamDowloadItm itm = itr.next();
                if ( itm.isDownloadFile(rmtfl) ) {
                    itm.RemoveCurrentDownloadItem();
                    m_lstDownload.remove(itm);
                    break;
                }
            }
        }
    }

    void LoadAllDownloadItems()
    {
        synchronized ( m_lstDownload ) {
            // An existing list means items are already loaded, so the database is not queried
            // again.
            if ( m_lstDownload.size() > 0 )
                return;

            DBCamStore dbs = DBCamStore.getInstance(P2PCamMng.m_Context);
            // Selects this camera's SD download records that are still in the running state.
            Cursor  csr = dbs.SehCameraDownloadRecord(BeanMediaRec.REC_TYPE_SDDOWNLOAD, getCameraID(), BeanMediaRec.REC_DOWNLOAD_RUN);
            // For an empty cursor, isAfterLast is true at once, so the loop is skipped and the
            // cursor is still closed.
            csr.moveToFirst();
            while ( !csr.isAfterLast() ) {
                BeanMediaRec  rec = BeanMediaRec.ReadMediaRecFromDB(csr);
                P2PCamDowloadItm itm = new P2PCamDowloadItm(this, rec);
                m_lstDownload.add(itm);
                itm.LoadFileToDownload();
                csr.moveToNext();
            }
            csr.close();
        }
    }

    /**
     * The hnd argument is not consulted; the event goes to the first item for RemoteFile.
     */
    public void OnRecvDownloadEvent(int hnd, int EventType, String RemoteFile, int nCurrPos, int nDownload)
    {
        synchronized ( m_lstDownload ) {
            if ( m_lstDownload.size() > 0 ) {
                Iterator<P2PCamDowloadItm> itr = m_lstDownload.iterator();
                while (itr.hasNext()) {
                    P2PCamDowloadItm itm = itr.next();
                    if ( itm.isDownloadFile(RemoteFile) ) {
                        itm.OnRecvDownloadEvent(RemoteFile, EventType, nCurrPos, nDownload);
                        // Event type 2 removes the item after it has handled the event.
                        if ( EventType == 2 )
                            m_lstDownload.remove(itm);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null when no pending item matches the remote file.
     */
    public P2PCamDowloadItm GetDownloadItem(String rmtfl)
    {
        synchronized ( m_lstDownload ) {
            if ( m_lstDownload.size() == 0 )
                return null;
            Iterator<P2PCamDowloadItm> itr = m_lstDownload.iterator();
            while ( itr.hasNext() ) {
                P2PCamDowloadItm itm = itr.next();
                if ( itm.isDownloadFile(rmtfl) )
                    return itm;
            }
        }
        return null;
    }

    public boolean TestUserData()
    {
        boolean  rb = false;
        if ( ISDeviceOnline() == false)
            return false;
        // A fixed seven-byte payload, sent with flag 0.
        byte[] pData = new byte[] {'$', 'S', 'P', 'W', ',', '0', '?'};
        if ( nvcP2PComm.sendP2PDeviceUserData(m_nLibCamID, pData, pData.length, 0) == 0 ) {
            rb = true;
        }
        return rb;
    }

    /**
     * Both snapshot methods need only a handle and differ only in the final argument, 1 here and 0
     * in SaveCurrentLocalPlayerSnapshot.
     */
    public boolean SaveCurrentP2PLibLiveSnapshot(String fl)
    {
        boolean rb = false;
        if ( m_nLibCamID == 0 )
            return false;
        if ( nvcP2PComm.saveP2PDevSnapshot(m_nLibCamID, fl, 1) == 0 )
            return true;
        return rb;
    }

    public boolean SaveCurrentLocalPlayerSnapshot(String fl)
    {
        boolean rb = false;
        if ( m_nLibCamID == 0 )
            return false;
        if ( nvcP2PComm.saveP2PDevSnapshot(m_nLibCamID, fl, 0) == 0 )
            return true;
        return rb;
    }

    /**
     * Schedule data: the header from the last read and the items, both regular and timer.
     */
    public P2PDataSchInfor m_SchInfor = new P2PDataSchInfor();
    public List<P2PDataSchItem> m_lstSchItem = new ArrayList<P2PDataSchItem>();

    public boolean reqDeviceSchInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;
        if ( nvcP2PComm.reqDevSchInfor(m_nLibCamID) == 0 )
            return true;
        return false;
    }

    /**
     * Reads SchCount items and stops at the first null; it returns true even when fewer arrive.
     */
    public boolean readDeviceSchInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_SchInfor = nvcP2PComm.readP2PDevSchInfor(m_nLibCamID, m_SchInfor);
        m_lstSchItem.clear();
        for ( int i = 0; i < m_SchInfor.SchCount; i++ ) {
            P2PDataSchItem  itm = new P2PDataSchItem();
            itm = nvcP2PComm.readP2PDevSchItem(m_nLibCamID, i, itm);
            if ( itm == null )
                break;
            m_lstSchItem.add(itm);
        }
        return true;
    }

    /**
     * Writes only the non-timer items, at consecutive positions. For a list [A, timer, B], the
     * count is 2, A goes to position 0 and B to position 1. Any negative result aborts before the
     * final save.
     */
    public boolean  SaveCurrentSchInfor()
    {
        if ( ISDeviceOnline() == false )
            return false;

        int scnt = 0;
        Iterator<P2PDataSchItem> itr = m_lstSchItem.iterator();
        while ( itr.hasNext() ){
            P2PDataSchItem itm = itr.next();
            if ( itm.isTimerSchItem() ) continue;
            scnt += 1;
        }

        if ( nvcP2PComm.resetDevSchInfor(m_nLibCamID, scnt) < 0 )
            return false;

        int  pos = 0;
        itr = m_lstSchItem.iterator();
        while ( itr.hasNext() ){
            P2PDataSchItem itm = itr.next();
            if ( itm.isTimerSchItem() ) continue;
            if ( nvcP2PComm.setDevSchItem(m_nLibCamID, pos, itm) < 0 )
                return false;
            pos += 1;
            if ( pos >= scnt ) break;
        }
        if ( nvcP2PComm.saveDevSchInfor(m_nLibCamID, scnt) == 0 )
            return true;
        return false;
    }

    public boolean addDevSchTimerItem(P2PDataSchItem itm)
    {
        if ( ISDeviceOnline() == false )
            return false;

        // Added locally only after the device accepts it.
        if ( nvcP2PComm.addP2PDevSchTimerItem(m_nLibCamID, itm) == 0 ) {
            m_lstSchItem.add(itm);
            return true;
        }
        return false;
    }

    public boolean delDevSchTimerItem(P2PDataSchItem itm)
    {
        if ( ISDeviceOnline() == false )
            return false;

        if ( nvcP2PComm.delP2PDevSchTimerItem(m_nLibCamID, itm) == 0 ) {
            m_lstSchItem.remove(itm);
            return true;
        }
        return false;
    }

    /**
     * Removes the item only from the local list; the device changes at the next
     * SaveCurrentSchInfor.
     */
    public boolean delDevSchItem(P2PDataSchItem itm)
    {
        if ( ISDeviceOnline() == false )
            return false;
        m_lstSchItem.remove(itm);
        return true;
    }

    public boolean clearDevSchTimerItem()
    {
        if ( ISDeviceOnline() == false )
            return false;

        if ( nvcP2PComm.clearP2PDevSchTimerItem(m_nLibCamID) == 0 ) {
            // The index advances only past kept items, because removing an item shifts the later
            // ones down.
            for ( int i = 0; i < m_lstSchItem.size(); ) {
                P2PDataSchItem itm = m_lstSchItem.get(i);
                if ( !itm.isTimerSchItem() ) {
                    i += 1;
                    continue;
                }
                m_lstSchItem.remove(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs once per tick. Each timer item with a positive SchMask is decremented, and an item
     * already at 0 is ended on the device. Returns true when any timer item exists.
     */
    public boolean OnSchItemTimerSec()
    {
        boolean  chd = false;
        for ( int i = 0; i < m_lstSchItem.size(); ){
            P2PDataSchItem itm = m_lstSchItem.get(i); i++;
            if ( itm.isTimerSchItem() ) {
                if ( itm.SchMask > 0 ) {
                    itm.SchMask -= 1;
                }
                else {
                    // A successful end removes the item, so the index steps back to visit the item
                    // that moved into its place. For example, SchMask 1 becomes 0 on one tick and
                    // the item ends on the next.
                    if ( endDevSchTimerItem(itm) )
                        i -= 1;
                }
                chd = true;
                Log.d("SCHITM", "Timer Item " + itm.SchMask);
            }
        }
        return chd;
    }

    public boolean  endDevSchTimerItem(P2PDataSchItem itm)
    {
        if ( ISDeviceOnline() == false ) return false;
        if ( nvcP2PComm.endP2PDevSchTimerItem(m_nLibCamID, itm) == 0 ) {
            m_lstSchItem.remove(itm);
            return true;
        }
        return false;
    }

    public boolean isDevSchTimerItemFull()
    {
        int  cnt = 0;
        for ( int i = 0; i < m_lstSchItem.size(); ){
            P2PDataSchItem itm = m_lstSchItem.get(i); i++;
            if ( itm.isTimerSchItem() )
                cnt++;
        }
        // Counts as full at eight or more timer items.
        if ( cnt > 7 )
            return true;
        return false;
    }

    public boolean isDevSchItemFull()
    {
        int  cnt = 0;
        for ( int i = 0; i < m_lstSchItem.size(); ){
            P2PDataSchItem itm = m_lstSchItem.get(i); i++;
            if ( !itm.isTimerSchItem() )
                cnt++;
        }
        // Counts as full at 22 or more regular items.
        if ( cnt > 21 )
            return true;
        return false;
    }
}
