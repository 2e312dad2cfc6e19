/*
 * Form for adding or editing a device's name, UID and password. onCreate builds the device type
 * lists from two flags, reads the BeanCam from "cam" and lets a "bar_code" extra replace its UID;
 * InitActivityControl fills the fields. The UID can also come from a barcode scan or a device
 * search, whose results arrive in onActivityResult and only fill the UID field. On save,
 * checkAndCompCamInfor validates the input and writes it into the BeanCam, which is passed to
 * P2PCamMng.UpdateCurrCamInfor before the camera list is told to refresh.
 */
package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.P2PCamMng;
import com.zenvonia.p2pComm.bean.BeanCam;

public class CamDetailActivity extends Activity implements View.OnClickListener{

    /**
     * Request codes for the two child screens; onActivityResult treats both results the same way.
     */
    private static final int REQU_CALL_SCANBAR=1;
    private static final int REQU_CALL_SEH=2;

    private TextView m_lbTitle;
    private ImageButton m_btnOK;
    private ImageButton m_btnBack;
    private Button m_btnSeh;

    private Button m_btnScan;
    private Button m_btnOKK;

    /**
     * With these flags onCreate builds the camera, switch and light list; the type values
     * line up by position with m_arrDevType.
     */
    public boolean HAVE_SENSOR_DEV=false;
    /**
     * With the defaults (false, true) the third branch runs: labels camera, switch, light map to
     * DEVTYPE_CAMERA, DEVTYPE_POWERSW, DEVTYPE_LIGHT.
     */
    public boolean HAVE_WFIFSMT_DEV=true;

    private EditText m_edName;
    private EditText m_edUID;
    private EditText m_edPwd;
    private Spinner m_selCamType;
    private ArrayAdapter m_apdDevType;
    /**
     * Parallel to m_arrDevType: the label at position i stands for the type value at position i.
     */
    private int[] m_arrDevValue;
    private String[] m_arrDevType;
    private LinearLayout m_layDevType=null;

    private BeanCam m_cam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cam_detail);
        // At least one flag must be true; otherwise both arrays stay null and building the adapter
        // or getCameraTypeSel fails.
        if( HAVE_SENSOR_DEV&&HAVE_WFIFSMT_DEV ){
            m_arrDevType = new String[5];
            m_arrDevType[0] = getString(R.string.str_DevCamera);
            m_arrDevType[1] = getString(R.string.str_DevPIR);
            m_arrDevType[2] = getString(R.string.str_DevGas);
            m_arrDevType[3] = getString(R.string.str_DevSwitch);
            m_arrDevType[4] = getString(R.string.str_DevLight);

            m_arrDevValue = new int[5];
            m_arrDevValue[0] = BeanCam.DEVTYPE_CAMERA;
            m_arrDevValue[1] = BeanCam.DEVTYPE_SENSOR;
            m_arrDevValue[2] = BeanCam.DEVTYPE_GAS;
            m_arrDevValue[3] = BeanCam.DEVTYPE_POWERSW;
            m_arrDevValue[4] = BeanCam.DEVTYPE_LIGHT;
        }else if( HAVE_SENSOR_DEV ){
            m_arrDevType = new String[3];
            m_arrDevType[0] = getString(R.string.str_DevCamera);
            m_arrDevType[1] = getString(R.string.str_DevPIR);
            m_arrDevType[2] = getString(R.string.str_DevGas);

            m_arrDevValue = new int[3];
            m_arrDevValue[0] = BeanCam.DEVTYPE_CAMERA;
            m_arrDevValue[1] = BeanCam.DEVTYPE_SENSOR;
            m_arrDevValue[2] = BeanCam.DEVTYPE_GAS;
        }else if( HAVE_WFIFSMT_DEV ){
            m_arrDevType = new String[3];
            m_arrDevType[0] = getString(R.string.str_DevCamera);
            m_arrDevType[1] = getString(R.string.str_DevSwitch);
            m_arrDevType[2] = getString(R.string.str_DevLight);

            m_arrDevValue = new int[3];
            m_arrDevValue[0] = BeanCam.DEVTYPE_CAMERA;
            m_arrDevValue[1] = BeanCam.DEVTYPE_POWERSW;
            m_arrDevValue[2] = BeanCam.DEVTYPE_LIGHT;
        }
        m_cam = (BeanCam)getIntent().getSerializableExtra("cam");
        String uid=(String)getIntent().getSerializableExtra("bar_code");
        // A code handed in by the caller replaces the stored UID before the fields are filled.
        if( uid!=null )
            m_cam.setUID(uid);
        InitActivityControl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    void InitActivityControl(){
        m_lbTitle=(TextView)findViewById(R.id.lbSehCamera);
        // Two buttons save: the image button from btnReSeh and the button from btnCancel; the
        // button from btnOK starts the barcode scan.
        m_btnOK = (ImageButton)findViewById(R.id.btnReSeh);
        m_btnBack = (ImageButton)findViewById(R.id.btnBack);
        m_btnSeh = (Button)findViewById(R.id.btnCamDetSeh);
        m_btnScan = (Button)findViewById(R.id.btnOK);
        m_btnOKK = (Button)findViewById(R.id.btnCancel);
        m_btnOK.setOnClickListener(this);
        m_btnBack.setOnClickListener(this);
        m_btnSeh.setOnClickListener(this);
        m_btnScan.setOnClickListener(this);
        m_btnOKK.setOnClickListener(this);

        // Name comes from selSSID, UID from edPwd and password from edCamPwd.
        m_edName = (EditText)findViewById(R.id.selSSID);
        m_edUID = (EditText)findViewById(R.id.edPwd);
        m_edPwd = (EditText)findViewById(R.id.edCamPwd);
        m_edName.setText(m_cam.getName());
        m_edUID.setText(m_cam.getUID());
        m_edPwd.setText(m_cam.getPwd());

        m_layDevType = (LinearLayout)findViewById(R.id.layDevType);
        m_selCamType = (Spinner)findViewById(R.id.selDevType);
        m_apdDevType = new ArrayAdapter(this,android.R.layout.simple_spinner_item,m_arrDevType);
        m_apdDevType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_selCamType.setAdapter(m_apdDevType);
        // The type row is hidden, so the spinner selection set below is shown to no one and is not
        // read on save.
        m_layDevType.setVisibility(View.GONE);

        // ID 0 marks a device not yet stored, which gets the new-camera title.
        if(m_cam.getID()!=0 )
            m_lbTitle.setText(m_cam.getName());
        else
            m_lbTitle.setText(R.string.str_NewCamera);

        m_selCamType.setSelection(getCameraTypeSel(m_cam.getCamType()));
    }

    /**
     * Linear search for the position of a type value; an unknown type falls back to position 0,
     * the camera label. Example with the default flags: DEVTYPE_LIGHT returns 2.
     */
    int getCameraTypeSel(int typ){
        for (int i=0;i<m_arrDevValue.length;i++){
            if( m_arrDevValue[i]==typ )
                return i;
        }
        return 0;
    }

    // The type selector is hidden, so every device is stored with the switch type.
    int getCameraTypeValue(){
        return BeanCam.DEVTYPE_POWERSW;
    }

    @Override
    public void onClick(View v) {
        // Saves only when every check passes; after the update the list screen is refreshed if one
        // exists.
        if( (v==m_btnOK)||(v==m_btnOKK)){
            if( checkAndCompCamInfor() ){
                P2PCamMng.GetInstance().UpdateCurrCamInfor(m_cam);
                CamListActivity vw=CamListActivity.getInstance();
                if( vw!=null )
                    vw.CameraListChanged();
                finish();
            }
        }else if( v==m_btnBack ){
            setResult(RESULT_CANCELED);
            finish();
        }else if( v==m_btnScan ){
            StartScanBarcode();
        }else if( v==m_btnSeh ){
            StartSearchDev();
        }
    }

    /**
     * Checks run in order: name not empty, trimmed UID of at least 3 characters, UID accepted by
     * isUIDForMyApp, and no other camera holding that UID apart from this ID. Each failure shows
     * its own toast and returns before any field is written, so m_cam stays unchanged; name and
     * password are stored untrimmed.
     */
    private boolean checkAndCompCamInfor(){
        if( m_edName.getText().toString().length()<1 ){
            Toast.makeText(this ,R.string.stralm_InputCamName, Toast.LENGTH_SHORT).show();
            return false;
        }
        String uid = m_edUID.getText().toString().trim();
        if( uid.length()<3 ){
            Toast.makeText(this ,R.string.stralm_InputCamUID, Toast.LENGTH_SHORT).show();
            return false;
        }
        if( !BeanCam.isUIDForMyApp(uid) ){
            Toast.makeText(this ,R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(P2PCamMng.GetInstance().HaveCameraThisUID(uid,m_cam.getID()) ){
            Toast.makeText(this ,R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        m_cam.setName(m_edName.getText().toString());
        m_cam.setUID(uid);
        m_cam.setPwd(m_edPwd.getText().toString());
        m_cam.setCamType(getCameraTypeValue());
        return true;
    }

    void StartScanBarcode(){
        Intent prm = new Intent(this,CaptureActivity.class);
        startActivityForResult(prm,REQU_CALL_SCANBAR);
    }

    void StartSearchDev(){
        Intent prm = new Intent(this,CamSehActivity.class);
        // Tells the search screen which activity launched it.
        prm.putExtra("start_from",CamDetailActivity.class.getName());
        startActivityForResult(prm,REQU_CALL_SEH);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result carrying a "bar_code" extra that isUIDForMyApp accepts fills the
        // UID field; m_cam itself changes only when the form is saved.
        if( ((requestCode==REQU_CALL_SCANBAR)||(requestCode==REQU_CALL_SEH))&&
            (resultCode==RESULT_OK) ){
            String brc=(String)data.getSerializableExtra("bar_code");
            if( brc!=null ){
                if( !BeanCam.isUIDForMyApp(brc) ){
                    Toast.makeText(this ,R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
                }else
                    m_edUID.setText(brc);
            }
        }
    }
}
