/*
 * Lets the user edit one user entry of a camera. onCreate reads an index and a BeanCam from the
 * intent, finds the live P2PCam through P2PCamMng and loads the entry at that index, or falls back
 * to an empty P2PDataUserItem. InitActivityControl then copies that entry into the name, password
 * and group fields. OK runs SaveCurrentUser, which checks the form against the camera's user list
 * and, only if accepted, saves it and finishes with RESULT_FIRST_USER; Cancel finishes with
 * RESULT_CANCELED.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.P2PDataUserItem;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamCfgUserItemActivity extends Activity implements View.OnClickListener {

    private Button m_btnOK=null;
    private Button m_btnCancel=null;
    private Button m_btnHelp=null;
    private Spinner m_selGrp=null;
    private ArrayAdapter m_apdGrp;
    private EditText m_edUser=null;
    private EditText m_edPwd=null;

    private BeanCam m_CamData=null;
    private P2PCam m_Cam=null;

    /**
     * Group labels in spinner order: 0 admin, 1 operator, 2 guest; these positions are what
     * GetGroupSelIndex is used to select and what SetGroupSelect receives.
     */
    String[] m_arUserGroup;
    P2PDataUserItem m_User=null;
    /**
     * Slot of the entry in the camera's user list; the lookup, the check and the save all use this
     * same index.
     */
    int m_nUserIdx=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_cfg_user_item);

        // The cast unboxes the "idx" extra, so a caller that omits it gets a NullPointerException
        // here.
        m_nUserIdx = (Integer)getIntent().getSerializableExtra("idx");
        m_CamData = (BeanCam)getIntent().getSerializableExtra("cam");
        // A camera ID of 0, or one the manager no longer holds, leaves m_Cam null, so the form
        // still opens but SaveCurrentUser never stores anything.
        if( m_CamData.getID()!=0 ){
            P2PCamMng mng = P2PCamMng.GetInstance();
            m_Cam = mng.GetP2PCamByCamID(m_CamData.getID());
            if( m_Cam!=null )
                m_User = m_Cam.m_UserInfor.GetValidUserItemByIDX(m_nUserIdx);
        }
        // An empty item keeps the form usable when no camera or no entry at that index was found.
        if( m_User==null )
            m_User = new P2PDataUserItem();
        m_arUserGroup = new String[3];
        m_arUserGroup[0] = getString(R.string.str_admin);
        m_arUserGroup[1] = getString(R.string.str_operator);
        m_arUserGroup[2] = getString(R.string.str_guest);
        m_apdGrp = new ArrayAdapter(this,android.R.layout.simple_spinner_item,m_arUserGroup);

        // Must run after m_User and m_apdGrp are set, because it copies the entry into the views
        // and attaches the adapter.
        InitActivityControl();
    }

    void InitActivityControl(){

        m_edUser = (EditText)findViewById(R.id.edUser);
        m_edPwd = (EditText)findViewById(R.id.edPwd);
        m_selGrp = (Spinner)findViewById(R.id.selGrp);
        m_btnOK = (Button)findViewById(R.id.btnOK);
        m_btnCancel = (Button)findViewById(R.id.btnCancel);
        m_btnHelp = (Button)findViewById(R.id.btnHelp);

        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);
        m_btnHelp.setVisibility(View.GONE);

        m_apdGrp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selGrp.setAdapter(m_apdGrp);
        m_edUser.setText(m_User.User);
        m_edPwd.setText(m_User.Pwd);
        m_selGrp.setSelection(m_User.GetGroupSelIndex());
    }


    @Override
    public void onClick(View v) {
        // OK does not finish by itself; SaveCurrentUser finishes only on success, so a refused
        // name leaves the form open for correction.
        if( v== m_btnOK ){
            SaveCurrentUser();
        }else if( v==m_btnCancel ){
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    boolean SaveCurrentUser(){
        boolean bRet = false;
        if( m_Cam!=null ){
            // Name and password are trimmed, so values that differ only by surrounding spaces
            // count as the same. A fresh item is filled, so a refused entry leaves the stored one
            // as it was.
            int tag=m_User.Tag;
            m_User=new P2PDataUserItem();
            m_User.Tag=tag;
            m_User.User=m_edUser.getText().toString().trim();
            m_User.Pwd=m_edPwd.getText().toString().trim();
            m_User.SetGroupSelect(m_selGrp.getSelectedItemPosition());
            if( !m_Cam.m_UserInfor.CheckValidItemUserOK(m_User,m_nUserIdx) ){
                // The message is the trimmed name, a space, then the "already exists" text, so
                // typing " bob " shows "bob" followed by that text.
                Toast.makeText(this, String.format("%s %s", m_User.User, getString(R.string.str_already_exists)), Toast.LENGTH_LONG).show();
            }else{
                m_Cam.m_UserInfor.SaveValidItemUserOK(m_User,m_nUserIdx);
                setResult(RESULT_FIRST_USER);
                finish();
                bRet=true;
            }
        }
        // True only after a save; false when there is no camera or the list refused the entry.
        return bRet;
    }

}
