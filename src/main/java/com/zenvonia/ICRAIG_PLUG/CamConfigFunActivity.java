/*
 * Shows the settings menu for one camera on top of FunListBaseActivity. OnSetupLayoutRes reads the
 * BeanCam from the "cam" extra, OnActivityCreated titles the screen with its name, and
 * InitFunListItem looks up the live P2PCam and adds entries according to what that object reports.
 * OnSelectFunItem then opens the matching settings activity with the same BeanCam under "cam", or
 * for reboot shows a dialog. The field cm, set by InitFunListItem, is shared by both and decides
 * whether any selection is acted on.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamConfigFunActivity extends FunListBaseActivity {

    /**
     * Menu entry IDs; each added FunListItem carries one in m_nID and OnSelectFunItem switches on
     * it, so the values must stay distinct.
     */
    public static final int FUNID_CAM_ALARM=1;
    public static final int FUNID_CAM_WIFI=2;
    public static final int FUNID_CAM_SDCARD=3;
    public static final int FUNID_CAM_ACCPWD=4;
    public static final int FUNID_CAM_REBOOT=5;
    public static final int FUNID_CAM_PTZCFG=6;
    public static final int FUNID_CAM_IRCFG=7;
    public static final int FUNID_CAM_NTP=8;
    public static final int FUNID_CAM_EMAIL=9;
    public static final int FUNID_CAM_FTP=10;
    public static final int FUNID_CAM_DDNS=11;
    public static final int FUNID_CAM_USER=12;

    /**
     * Live camera looked up by the BeanCam's ID; null when the manager holds no camera with that
     * ID.
     */
    P2PCam cm=null;
    private BeanCam m_Cam=null;
    @Override
    protected void OnSetupLayoutRes() {
        setContentView(R.layout.activity_cam_config_fun);
        m_Cam = (BeanCam)getIntent().getSerializableExtra("cam");
    }
    @Override
    protected void OnActivityCreated() {
        super.OnActivityCreated();
        if( m_Cam!=null )
            m_lbTitle.setText(m_Cam.getName());
    }
    @Override
    public void OnSelectFunItem(FunListItem fun) {
        // With no live camera the screen just closes rather than opening a page.
        if( cm==null ){
            finish();
            return;
        }
        // Checked on every selection, so an offline camera shows a message and closes the menu
        // instead of opening any page.
        if( cm.ISDeviceOffline()){
            ShowMsg(getString(R.string.stralm_CameraOffLine));
            finish();
            return;
        }
        switch( fun.m_nID ){
            case FUNID_CAM_ALARM:{
                Intent prm = new Intent(this,CamCfgAlarmActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;

            case FUNID_CAM_WIFI:{
                Intent prm = new Intent(this,CamCfgDevWifiSetupActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;

            case FUNID_CAM_SDCARD:{
                Intent prm = new Intent(this,CamCfgSDCardRecActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;

            case FUNID_CAM_ACCPWD:{
                Intent prm = new Intent(this,CAmCfgSetAccPwdActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;

            case FUNID_CAM_REBOOT:{
                // Looked up again right before the dialog; the listener below reads the field cm
                // when the item is clicked, not a copy taken here, and no dialog appears if the
                // lookup returns null.
                cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_Cam.getID());
                if( cm!=null ){
                    String[] mnuReboot = {getString(R.string.strfun_rebootdev)};
                    AlertDialog.Builder mnubld = new AlertDialog.Builder(this);
                    mnubld.setTitle(m_Cam.getName());
                    mnubld.setItems(mnuReboot, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int idx) {
                            // The dialog has a single item, so index 0 is the reboot; success
                            // shows a message and closes the menu, failure only shows a message
                            // and leaves it open.
                            switch ( idx ){
                                case 0:{
                                    if( cm.doDevReboot() ){
                                        ShowMsg(getString(R.string.str_oper_ok));
                                        finish();
                                    }else
                                        ShowMsg(getString(R.string.str_oper_failed));
                                }break;

                            }
                        }
                    });
                    // The empty handler means Cancel only dismisses the dialog.
                    mnubld.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    mnubld.show();
                }
            }break;

            case FUNID_CAM_PTZCFG:{
                Intent prm = new Intent(this,CamCfgPTZActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
            case FUNID_CAM_IRCFG:{
                Intent prm = new Intent(this,CamCfgIRLedActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
            case FUNID_CAM_NTP:{
                Intent prm = new Intent(this,CamCfgNTPActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
            case FUNID_CAM_EMAIL:{
                Intent prm = new Intent(this,CamCfgEMailActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
            case FUNID_CAM_FTP:{
                Intent prm = new Intent(this,CamCfgFTPActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
            case FUNID_CAM_DDNS:{
                Intent prm = new Intent(this,CamCfgDDNSActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;

            case FUNID_CAM_USER:{
                Intent prm = new Intent(this,CamCfgUserGrpActivity.class);
                prm.putExtra("cam",m_Cam);
                startActivity(prm);
            }break;
        }
    }

    /**
     * Entries are added in this order: alarm, Wi-Fi, then for non-sensor devices SD card, PTZ and
     * possibly IR, then time, possibly email, FTP and DDNS, then user, account password and
     * reboot. When m_Cam or the live camera is missing nothing is added and the base method is not
     * called.
     */
    @Override
    void InitFunListItem() {
        if( m_Cam!=null ){
            cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_Cam.getID());
            if( cm!=null ){
                m_FunApd.AddFunItem(FUNID_CAM_ALARM,R.drawable.fun_alarm,getString(R.string.strfun_alarm),null);
                m_FunApd.AddFunItem(FUNID_CAM_WIFI,R.drawable.fun_wifi,getString(R.string.strfun_wifi),null);
                // Sensor-type devices get no SD card, PTZ or IR entries.
                if( !cm.isDevTypeSensor() ){
                    m_FunApd.AddFunItem(FUNID_CAM_SDCARD,R.drawable.fun_sdcrd,getString(R.string.strfun_sdcardrec),null);
                    m_FunApd.AddFunItem(FUNID_CAM_PTZCFG,R.drawable.fun_ptz,getString(R.string.strfun_ptzcfg),null);
                    if( m_Cam!=null ) {
                        cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_Cam.getID());
                        if (cm != null) {
                            // readIRLedConfig runs before m_IRLedCfg is queried, so the IR entry
                            // appears only when SupportLedCtl reports LED control after that read.
                            cm.readIRLedConfig();
                            if( cm.m_IRLedCfg.SupportLedCtl() )
                                m_FunApd.AddFunItem(FUNID_CAM_IRCFG, R.drawable.fun_ircfg, getString(R.string.strfun_irledcfg), null);
                        }
                    }
                }
                m_FunApd.AddFunItem(FUNID_CAM_NTP,R.drawable.fun_ntp,getString(R.string.strfun_time_setting),null);

                if( m_Cam!=null ) {
                    cm = P2PCamMng.GetInstance().GetP2PCamByCamID(m_Cam.getID());
                    // Email, FTP and DDNS are offered only when the camera sets m_bHaveExtConfig.
                    if( (cm!=null)&&(cm.m_bHaveExtConfig) ){
                        m_FunApd.AddFunItem(FUNID_CAM_EMAIL,R.drawable.fun_email,getString(R.string.strfun_email_cfg),null);
                        m_FunApd.AddFunItem(FUNID_CAM_FTP,R.drawable.fun_ftp,getString(R.string.strfun_ftp_cfg),null);
                        m_FunApd.AddFunItem(FUNID_CAM_DDNS,R.drawable.fun_ddns,getString(R.string.strfun_ddns_cfg),null);
                    }
                }

                m_FunApd.AddFunItem(FUNID_CAM_USER,R.drawable.fun_user,getString(R.string.strfun_user_cfg),null);
                m_FunApd.AddFunItem(FUNID_CAM_ACCPWD,R.drawable.fun_pwd,getString(R.string.strfun_accpwd),null);
                m_FunApd.AddFunItem(FUNID_CAM_REBOOT,R.drawable.fun_reboot,getString(R.string.strfun_rebootdev),null);
                // Called after all entries are added, so the base class sees the full list.
                super.InitFunListItem();
            }
        }
    }

    /**
     * Uses the application context, so the toast does not belong to this activity, which often
     * calls finish() right after.
     */
    void ShowMsg(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

}
