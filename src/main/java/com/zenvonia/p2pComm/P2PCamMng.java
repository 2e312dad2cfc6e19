/*
 * Keeps one in-memory P2PCam for each camera row in DBCamStore, plus four BeanSysCfg entries for
 * the four-window view, behind a single lazily created instance. The constructor reads the
 * database, so the static m_Context must be set before the first GetInstance call. Lookups, counts
 * and loops over m_lstCam hold m_lock, while database writes run outside it and the list is then
 * changed under it. Events from the P2P layer arrive with a device handle, are matched to a camera
 * by that handle, and return false when no camera has it.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvonia.ICRAIG_PLUG.CamListActivity;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class P2PCamMng {
    /**
     * Built by the first GetInstance call and dropped by DestoryCamMng, so the next GetInstance
     * reloads everything from the database.
     */
    static private P2PCamMng m_inst = null;
    /**
     * Passed to every DBCamStore.getInstance call; it must be assigned before the constructor
     * runs, because loading happens there.
     */
    static public Context   m_Context = null;

    /**
     * Guards reads and changes of m_lstCam.
     */
    private Lock       m_lock = new ReentrantLock();
    public List<P2PCam>    m_lstCam;
    /**
     * Slot i holds the config row for key SYSKEY_WIN4_(i+1); LoadAllCameraWin4 fills it, and
     * UpdateCamWin4Camera writes through it.
     */
    public BeanSysCfg[] m_camWin4 = new BeanSysCfg[4];

    private P2PCamMng(){
        m_lstCam = new ArrayList<P2PCam>();

        // The list and the window slots are complete once construction returns.
        LoadAllCamFromDB();
    }

    static public P2PCamMng GetInstance(){
        if( m_inst == null ) {
            m_inst = new P2PCamMng();
        }

        return m_inst;
    }

    /**
     * Each camera's Destory runs before the instance is released.
     */
    static public void DestoryCamMng(){
        if( m_inst != null ) {
            m_inst.ClearAllCamMng();
            m_inst = null;
        }
    }

    private void ClearAllCamMng(){
        m_lock.lock();
        try {
            for(P2PCam cam:m_lstCam) {
                cam.Destory();
            }
            m_lstCam.clear();
        }
        finally {
            m_lock.unlock();
        }
    }

    /**
     * On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs and the
     * list stays empty.
     */
    private void LoadAllCamFromDB(){
        m_lock.lock();

        try {
            DBCamStore dbs = DBCamStore.getInstance(m_Context);
            Cursor      csr = dbs.SehAllCamera();

            csr.moveToFirst();
            while( csr.isAfterLast() == false ) {
                BeanCam cm = BeanCam.ReadCamFromDB(csr);
                m_lstCam.add(new P2PCam(cm));
                csr.moveToNext();
            }
            csr.close();

            // The window slots are read inside the same locked load.
            LoadAllCameraWin4();
        }
        finally {
            m_lock.unlock();
        }
    }

    /**
     * Each camera is registered with the P2P layer through its own LoadtoP2PDevice.
     */
    public void LoadAllCamToP2PComm(){
        for(P2PCam cam:m_lstCam) {
            cam.LoadtoP2PDevice();
        }
    }

    /**
     * Each slot keeps whatever GetSysConfigByKey returns for its key.
     */
    public void LoadAllCameraWin4(){
        DBCamStore dbs = DBCamStore.getInstance(m_Context);
        m_camWin4[0] = dbs.GetSysConfigByKey(BeanSysCfg.SYSKEY_WIN4_1);
        m_camWin4[1] = dbs.GetSysConfigByKey(BeanSysCfg.SYSKEY_WIN4_2);
        m_camWin4[2] = dbs.GetSysConfigByKey(BeanSysCfg.SYSKEY_WIN4_3);
        m_camWin4[3] = dbs.GetSysConfigByKey(BeanSysCfg.SYSKEY_WIN4_4);
    }

    /**
     * widx is the 0..3 slot; any other value returns false and writes nothing.
     */
    public boolean UpdateCamWin4Camera(String vlu, int widx){
        boolean res = false;
        if( widx >= 0 && widx <= 3 ) {
            DBCamStore dbs = DBCamStore.getInstance(m_Context);

            // The slot object is changed in place and then written; the int-cast return of
            // updateSysConfigRec becomes the slot's ID, and zero counts as failure. For example,
            // widx 2 writes the SYSKEY_WIN4_3 row.
            m_camWin4[widx].m_strValue = vlu;
            m_camWin4[widx].m_nCfgID = (int)dbs.updateSysConfigRec(m_camWin4[widx]);

            if(m_camWin4[widx].m_nCfgID != 0 )
                res = true;
        }
        return res;
    }

    /**
     * Returns the first camera whose ISCamearUID matches, or null. The return inside try still
     * runs finally, so the lock is released.
     */
    public P2PCam GetP2PCamByCamUID(String PUID){
        m_lock.lock();
        try {
            for(P2PCam cam:m_lstCam){
                if( cam.ISCamearUID(PUID) )
                    return cam;
            }
        }
        finally {
            m_lock.unlock();
        }
        return null;
    }

    /**
     * Returns the first camera whose ISCamera accepts cid, or null.
     */
    public P2PCam GetP2PCamByCamID(int cid){
        m_lock.lock();
        try {
            for (P2PCam cam : m_lstCam) {
                if (cam.ISCamera(cid))
                    return cam;
            }
        }
        finally {
            m_lock.unlock();
        }
        return null;
    }

    /**
     * The handle here is the P2P device handle, which the event methods below use as their id.
     */
    public P2PCam GetP2PCamByCamHandle(int hand){
        m_lock.lock();
        try {
            for (P2PCam cam : m_lstCam) {
                if (cam.ISCameraHandle(hand))
                    return cam;
            }
        }
        finally {
            m_lock.unlock();
        }
        return null;
    }

    public int GetCameraCount(){
        m_lock.lock();
        try {
            return m_lstCam.size();
        }
        finally {
            m_lock.unlock();
        }
    }
    /**
     * Counts only cameras whose ISDeviceOnline is true at the time of the walk.
     */
    public int GetCameraCount_Online(){
        m_lock.lock();
        int nrt = 0;
        try {
            for(P2PCam cam:m_lstCam){
                if(cam.ISDeviceOnline() )
                    nrt++;
            }
        }
        finally {
            m_lock.unlock();
        }
        return nrt;
    }

    /**
     * Out-of-range indexes give null. For example, idx 3 with three cameras returns null.
     */
    public P2PCam GetP2PCamByIndex(int idx){
        m_lock.lock();
        P2PCam rCam = null;
        try {
            if( idx >= 0 && idx < m_lstCam.size() ){
                rCam = m_lstCam.get(idx);
            }
        }
        finally {
            m_lock.unlock();
        }

        return rCam;
    }

    /**
     * nIdx counts only online cameras. With cameras [online, offline, online], nIdx 1 returns the
     * third camera and nIdx 2 returns null.
     */
    public P2PCam GetP2PCamByOnlineIndex(int nIdx){
        m_lock.lock();
        int oIdx = 0;

        try {
            for (int idx = 0; idx < m_lstCam.size(); idx++) {
                P2PCam cam = m_lstCam.get(idx);
                if( cam.ISDeviceOnline() ) {
                    if( oIdx == nIdx ) {
                        return cam;
                    }
                    oIdx++;
                }
            }
        }
        finally {
            m_lock.unlock();
        }

        return null;
    }

    // true if a camera other than the one with id exid already uses this UID
    public boolean HaveCameraThisUID(String pUID, int exid){
        boolean bhave = false;
        m_lock.lock();

        try {
            for (P2PCam cam : m_lstCam) {
                // Skipping exid lets an edited camera keep its own UID. If camera 5 holds UID X,
                // (X, 5) gives false and (X, 7) gives true.
                if (cam.GetUID().equals(pUID) && cam.getCameraID() != exid) {
                    bhave = true;
                    break;
                }
            }
        }
        finally {
            m_lock.unlock();
        }
        return bhave;
    }

    /**
     * Online cameras are asked for a new snapshot, and offline ones are told to reconnect.
     */
    public void refreshCameraList() {
        m_lock.lock();
        try {
            for(P2PCam cam:m_lstCam) {
                if (cam.ISDeviceOnline()) {
                    cam.RequNewSanpshotImage();
                }
                else{
                    cam.RedoConnect();
                }
            }
        }
        finally {
            m_lock.unlock();
        }
    }


    /**
     * The database write returns a camera id, and any value of zero or more counts as success. If
     * no camera has that id, the bean is treated as new: it gets the id, is wrapped, is added
     * under the lock, and is then loaded into the P2P layer. Otherwise the existing camera takes
     * the new fields. A negative result is returned with the list unchanged.
     */
    public int UpdateCurrCamInfor(BeanCam pCam) {
        DBCamStore dbs = DBCamStore.getInstance(m_Context);
        int rs = (int)dbs.UpdateCamInfor(pCam);

        if(rs >= 0) {
            P2PCam ecm = GetP2PCamByCamID(rs);
            if( ecm == null ){
                pCam.setID(rs);
                ecm = new P2PCam(pCam);

                m_lock.lock();
                try {
                    m_lstCam.add(ecm);
                }
                finally {
                    m_lock.unlock();
                }

                // Runs after the lock is released, so registration does not hold m_lock.
                ecm.LoadtoP2PDevice();
            }
            else
                ecm.setCamInfor(pCam);
        }

        return rs;
    }

    /**
     * Steps in order: delete the database row, delete the P2P device by handle, then destroy the
     * camera and remove it from the list under the lock. A null camera is ignored.
     */
    public void DeleteCamera(P2PCam cam){
        if( cam != null ) {
            DBCamStore dbs = DBCamStore.getInstance(m_Context);
            dbs.DeleteCamera(cam.getCameraID());

            nvcP2PComm.DeleteP2PDevice(cam.getCameraP2PHandle());

            m_lock.lock();
            try {
                cam.Destory();
                m_lstCam.remove(cam);
            }
            finally {
                m_lock.unlock();
            }

        }
    }

    /**
     * id is a device handle. The camera's status is set before the list screen, if open, is asked
     * to refresh.
     */
    public void UpdateCamDevClientStatus(int id, int st){
        P2PCam cam = GetP2PCamByCamHandle(id);
        if( cam != null ) {
            cam.m_nDevStatus = st;
            CamListActivity ls = CamListActivity.getInstance();
            if( ls != null)
                ls.PostUpdateDevStatusMsg();
        }
    }

    public void UpdateCamDevClientMediaParam(int id){
        P2PCam cam = GetP2PCamByCamHandle(id);
        if( cam != null )
            cam.UpdateLiveMediaInfor();
    }

    /**
     * Every camera is offered the data, and the loop does not stop at the first match. The result
     * is true if any camera's PlayRecordData returned true.
     */
    public boolean PlayRecordDataNeedCam(byte[] pData, int nLen){
        boolean res = false;

        m_lock.lock();
        try{
            for( P2PCam cam:m_lstCam ){
                if( cam.PlayRecordData(pData, nLen) )
                    res = true;
            }
        }
        finally {
            m_lock.unlock();
        }

        return res;
    }

    /**
     * dType picks which config the camera reads: for example, 6 calls readNTPConfig, and 160 and
     * 161 read test results. Types 1, 3 and 10 to 12 are accepted with no read, and other values
     * are only logged.
     */
    public boolean OnDeviceRecvConfigData(int handle, int dType) {
        boolean bRes = false;
        P2PCam cam = GetP2PCamByCamHandle(handle);

        if( cam == null ){
            Log.d("P2PCamMng", String.format("OnDeviceRecvConfigData UNKNOWN HANDLE %d", handle));
        }
        else{
            m_lock.lock();

            try {

                switch (dType) {
                    case 0:
                        cam.refreshAlarmConfig();
                        break;
                    case 1:
                        break;
                    case 2:
                        cam.readDevSDCardRecConfig();
                        break;
                    case 3:
                        break;
                    case 4:
                        cam.readSDCardPlayMediaInfor();
                        break;
                    case 5:
                        cam.readIRLedConfig();
                        break;
                    case 6:
                        cam.readNTPConfig();
                        break;
                    case 7:
                        cam.readEMailConfig();
                        break;
                    case 8:
                        cam.readFTPConfig();
                        break;
                    case 9:
                        cam.readDDNSConfig();
                        break;
                    case 160:
                        cam.readEMailTestRes();
                        break;
                    case 161:
                        cam.readFTPTestRes();
                        break;
                    case 10:
                    case 11:
                    case 12:
                        break;
                    default:
                        Log.d("P2PCamMng", String.format("OnDeviceRecvConfigData UNKNOWN DataType %d", dType));
                        break;
                }
            }
            finally {
                m_lock.unlock();
                // Set in finally, so the result is true whenever the handle matched, even for an
                // unknown dType.
                bRes = true;
            }
        }

		return bRes;
	}

    /**
     * Returns true when the handle matches a camera, after that camera has handled the event.
     */
    public boolean OnRecvDownloadEvent(int nHandle, int nResult, String strRemoteFile, int nDownloadSize, int nTotalSize) {
        boolean bRes = false;
        P2PCam cam = GetP2PCamByCamHandle(nHandle);

        if( cam == null ){
            Log.d("P2PCamMng", String.format("OnRecvDownloadEvent UNKNOWN HANDLE %d", nHandle));
        }
        else{
            cam.OnRecvDownloadEvent(nHandle, nResult, strRemoteFile, nDownloadSize, nTotalSize);
            bRes = true;
        }

        return bRes;
    }
}
