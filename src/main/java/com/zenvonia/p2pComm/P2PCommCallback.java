/*
 * Each Callback_ method takes one kind of P2P or player event and forwards it to P2PCamMng and to
 * the screens that currently exist. Screens are reached through their static instance getters and
 * skipped when the getter returns null. Status, media-parameter, config-data and download events
 * update the manager's camera first, so a screen notified afterwards reads fresh camera state.
 * Video, audio, snapshot, alarm and search events go straight to screens, AlarmMng or the audio
 * player. The class keeps no state besides its single instance.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.ICRAIG_PLUG.AsfPlayerActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgAlarmActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgDDNSActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgDevWifiSetupActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgEMailActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgFTPActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgIRLedActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgNTPActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgPTZActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgSDCardRecActivity;
import com.zenvonia.ICRAIG_PLUG.CamCfgUserGrpActivity;
import com.zenvonia.ICRAIG_PLUG.CamListActivity;
import com.zenvonia.ICRAIG_PLUG.CamLiveActivity;
import com.zenvonia.ICRAIG_PLUG.CamRecordView;
import com.zenvonia.ICRAIG_PLUG.CamSehActivity;
import com.zenvonia.ICRAIG_PLUG.CamShow4Activity;
import com.zenvonia.ICRAIG_PLUG.PulgSchActivity;
import com.zenvonia.ICRAIG_PLUG.WIFISetupActivity;

public class P2PCommCallback {
    /**
     * Created lazily by GetInstance.
     */
    static P2PCommCallback m_inst = null;


    static public P2PCommCallback GetInstance(){
        if( m_inst == null ) {
            m_inst = new P2PCommCallback();
        }

        return m_inst;
    }

    /**
     * id is the device handle that P2PCamMng matches with GetP2PCamByCamHandle. The manager stores
     * the status before the live view and the four-window view are told.
     */
    public void Callback_OnP2PDeviceStatusChanged(int id, int st){
        P2PCamMng   pm = P2PCamMng.GetInstance();

        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceStatusChanged %d -%d", id, st) );
        pm.UpdateCamDevClientStatus(id, st);

        CamLiveActivity live = CamLiveActivity.GetInstance();
        if( live != null )
            live.OnCameraStatusChanged(id, st);
        CamShow4Activity win4 = CamShow4Activity.getInstance();
        if( win4 != null )
            win4.OnRecvCameraStatusChanged();
    }

    /**
     * The camera refreshes its live media info before the PTZ screen is notified with the same
     * handle.
     */
    public void Callback_OnP2PDeviceMediaParamChanged(int id){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceMediaParamChanged %d", id) );
        P2PCamMng.GetInstance().UpdateCamDevClientMediaParam(id);

        CamCfgPTZActivity ptz = CamCfgPTZActivity.GetInstance();
        if( ptz != null )
            ptz.onDevRecvPTZConfigData(id);
    }

    /**
     * The camera reads its copy first, then the open screen of that data type refreshes from it.
     */
    public void Callback_OnP2PDeviceConfigData(int id, int dType){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceConfigData %d -%d", id, dType) );
        P2PCamMng.GetInstance().OnDeviceRecvConfigData(id, dType);

        // Types 1, 3, 10 and 11 reach a screen even though the manager does no camera read for
        // them. Type 12 and any other value not listed reach no screen.
        switch (dType) {
            case 0: {
                CamCfgAlarmActivity vw = CamCfgAlarmActivity.GetInstance();
                if( vw != null ) vw.onDevRecvAlarmConfigData(id);
            }
            break;
            case 1: {
                CamCfgDevWifiSetupActivity vw = CamCfgDevWifiSetupActivity.GetInstance();
                if( vw != null ) vw.onDevRecvWifiInforData(id);
            }
            break;
            case 2: {
                CamCfgSDCardRecActivity vw = CamCfgSDCardRecActivity.GetInstance();
                if( vw != null ) vw.onDevRecvSDCArdRecConfigData(id);
            }
            break;
            case 3: {
                CamRecordView vw = CamRecordView.GetInstance();
                if( vw != null ) vw.OnRemoteRecFilesData(id);
            }
            break;
            case 4: {
                AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
                if( vw != null ) vw.OnRemotePlayStart(id);
            }
            break;
            // IR LED data goes to three screens in turn: live view, camera list, and LED settings.
            case 5: {
                CamLiveActivity live = CamLiveActivity.GetInstance();
                if( live != null ) live.OnRecvIRLEDConfigEvent(id);
                CamListActivity ls = CamListActivity.getInstance();
                if( ls != null ) ls.RecvDevIRLedEvnet(id);
                CamCfgIRLedActivity vw = CamCfgIRLedActivity.GetInstance();
                if( vw != null ) vw.onDevRecvLedConfigData(id);
            }
            break;
            case 6: {
                CamCfgNTPActivity vw = CamCfgNTPActivity.GetInstance();
                if( vw != null ) vw.onDevRecvNTPConfigData(id);
            }
            break;
            case 7: {
                CamCfgEMailActivity vw = CamCfgEMailActivity.GetInstance();
                if( vw != null ) vw.onDevRecvEMailConfigData(id);
            }
            break;
            case 8: {
                CamCfgFTPActivity vw = CamCfgFTPActivity.GetInstance();
                if( vw != null ) vw.onDevRecvFTPConfigData(id);
            }
            break;
            case 9: {
                CamCfgDDNSActivity vw = CamCfgDDNSActivity.GetInstance();
                if( vw != null ) vw.onDevRecvDDNSConfigData(id);
            }
            break;
            case 10: {
                CamCfgUserGrpActivity vw = CamCfgUserGrpActivity.GetInstance();
                if( vw != null ) vw.onDevRecvUserConfigData(id);
            }
            break;
            case 11: {
                PulgSchActivity vw = PulgSchActivity.GetInstance();
                if( vw != null ) vw.onDevRecvDevSChConfigData(id);
            }
            break;
            case 160: {
                CamCfgEMailActivity vw = CamCfgEMailActivity.GetInstance();
                if( vw != null ) vw.OnDevEMailTestRecv(id);
            }
            break;
            case 161: {
                CamCfgFTPActivity vw = CamCfgFTPActivity.GetInstance();
                if( vw != null ) vw.OnDevFTPTestRecv(id);
            }
            break;
        }
    }

    /**
     * The live view and the four-window view receive the same frame and plane arrays.
     */
    public void Callback_OnP2PDeviceVideoData(int id, int frmid, int tmv, int wd, int hi, int frmType,
                                              byte[] pFrame, int len, byte[] pUData, byte[] pVData){
        CamLiveActivity live = CamLiveActivity.GetInstance();
        if( live != null )
            live.OnRecvVideoData(id, frmid, tmv, wd, hi, frmType, pFrame, len, pUData, pVData);
        CamShow4Activity win4 = CamShow4Activity.getInstance();
        if( win4 != null )
            win4.OnRecvVideoData(id, frmid, tmv, wd, hi, frmType, pFrame, len, pUData, pVData);
    }

    /**
     * PCM is played through the service's audio player when both exist; the live view gets only
     * the byte count, for its rate display.
     */
    public void Callback_OnP2PDeviceAudioData(int id, byte[] pPcm, int len){
        P2PCommSev sev = P2PCommSev.GetInstance();
        if( sev != null && sev.m_ADPlayer != null )
            sev.m_ADPlayer.PlayAudioSample(id, pPcm, len);
        CamLiveActivity live = CamLiveActivity.GetInstance();
        if( live != null )
            live.AddAudioBPS(len);
    }

    public void Callback_OnP2PDeviceRecordStatusChanged(int id){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceRecordStatusChanged %d", id) );
        CamLiveActivity live = CamLiveActivity.GetInstance();
        if( live != null )
            live.OnRecordStatusChanged(id);
    }

    /**
     * imgType and the JPEG bytes go to the camera list screen unchanged.
     */
    public void Callback_OnP2PDeviceSnapshotImage(int id, int imgType, byte[] pJpg){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceSnapshotImage %d -%d", id, imgType) );
        CamListActivity ls = CamListActivity.getInstance();
        if( ls != null )
            ls.RecvCamSnapshotImage(id, imgType, pJpg);
    }

    /**
     * AlarmMng receives the full alarm record; the list screen gets only the handle and alarm
     * type.
     */
    public void Callback_OnP2PDeviceAlarmImage(int id, int sessionid, int msgid, int almtype, int almtmv,
                                               int phid, int imgidx, byte[] pImage){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceAlarmImage %d -%d", id, almtype) );
        AlarmMng am = AlarmMng.GetInstance();
        if( am != null )
            am.OnNewAlarmImageRecv(id, sessionid, msgid, almtype, almtmv, phid, imgidx, pImage);
        CamListActivity ls = CamListActivity.getInstance();
        if( ls != null )
            ls.RecvCamAlarmEvnet(id, almtype);
    }

    /**
     * The doorbell press goes only to AlarmMng, with its time, image index and JPEG.
     */
    public void Callback_OnP2PDeviceDoorBellClick(int id, int tmv, int imgidx, byte[] pJpg){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceDoorBellClick %d", id) );
        AlarmMng am = AlarmMng.GetInstance();
        if( am != null )
            am.OnNewDoorBellButtonClick(id, tmv, imgidx, pJpg);
    }

    /**
     * The search screen's adapter gets every address field; the Wi-Fi setup screen gets only the
     * UID.
     */
    public void Callback_OnP2PDeviceSehResult(String uid, int devType, int wanIp, int wanPort,
                                              int lanIp, int lanPort, int lanAppPort, int isLanSeh){
        Log.d("P2PCommCallback", String.format("Callback_OnP2PDeviceSehResult %s", uid) );
        CamSehActivity seh = CamSehActivity.GetInstance();
        if( seh != null && seh.m_CamListApd != null )
            seh.m_CamListApd.OnRecvNewSehItem(uid, devType, wanIp, wanPort, lanIp, lanPort, lanAppPort, isLanSeh);
        WIFISetupActivity wifi = WIFISetupActivity.GetInstance();
        if( wifi != null )
            wifi.OnRecvLanP2PDeviceSehRes_FromP2P(uid);
    }

    /**
     * The camera handles the download first; the record view then receives only the handle and the
     * result.
     */
    public void Callback_OnP2PDeviceDownloadEvent(int id, int result, String rmtFile, int dlSize, int totalSize){
        P2PCamMng.GetInstance().OnRecvDownloadEvent(id, result, rmtFile, dlSize, totalSize);
        CamRecordView vw = CamRecordView.GetInstance();
        if( vw != null )
            vw.OnDownloadEvent(id, result);
    }

    /**
     * Player events carry a player index, not a device handle.
     */
    public void Callback_OnASFPlayerStatusChanged(int plyIdx, int stu){
        Log.d("P2PCommCallback", String.format("Callback_OnASFPlayerStatusChanged %d -%d", plyIdx, stu) );
        AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
        if( vw != null )
            vw.OnPlayerStatusChanged(plyIdx, stu);
    }

    public void Callback_OnASFPlayerVideoData(int plyIdx, int tmv, byte[] pFrame, int len, int frmType,
                                              byte[] pUData, byte[] pVData, int wd, int hi){
        AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
        if( vw != null )
            vw.OnRecvVideoData(plyIdx, tmv, pFrame, len, frmType, pUData, pVData, wd, hi);
    }

    public void Callback_OnASFPlayerAudioData(int plyIdx, int tmv, byte[] pFrame, int len){
        AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
        if( vw != null )
            vw.OnRecvAudioData(plyIdx, tmv, pFrame, len);
    }

    /**
     * SD-card playback is keyed by device id and enters AsfPlayerActivity through its separate
     * remote methods.
     */
    public void Callback_OnSDCardPlayVideoData(int id, int tmv, byte[] pFrame, int len, int frmType,
                                               byte[] pUData, byte[] pVData, int wd, int hi){
        AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
        if( vw != null )
            vw.OnRecvVideoDataremote(id, tmv, pFrame, len, frmType, pUData, pVData, wd, hi);
    }

    public void Callback_OnSDCardPlayAudioData(int id, int tmv, byte[] pFrame, int len){
        AsfPlayerActivity vw = AsfPlayerActivity.GetInstance();
        if( vw != null )
            vw.OnRecvAudioDataREmote(id, tmv, pFrame, len);
    }
}
