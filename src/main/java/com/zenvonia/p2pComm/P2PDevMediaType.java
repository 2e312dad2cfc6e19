package com.zenvonia.p2pComm;

/**
 * Live media parameters of a device; vdFrame_MaxWidth is the widest frame it can send.
 */
public class P2PDevMediaType {
    public int vdFrame_Width;
    public int vdFrame_Height;
    public int vdFrame_MaxWidth;
    public int vdFrame_PTZSpeed;
    public int vdFrame_Brightness;
    public int vdFrame_Contrast;
    public int vdFrame_EncodeModeIdx;

    public P2PDevMediaType()
    {
    	vdFrame_Width = 0;
    	vdFrame_Height = 0;
    	vdFrame_MaxWidth = 0;
    	vdFrame_PTZSpeed = 0;
    	vdFrame_Brightness = 0;
    	vdFrame_Contrast = 0;
    	vdFrame_EncodeModeIdx = 0;
    }

    public boolean ISHDDevice()
    {
    	// A width of 0, before the device reports, counts as not HD.
    	if( vdFrame_MaxWidth>=1280 )return true;
    	return false;
    }
}
