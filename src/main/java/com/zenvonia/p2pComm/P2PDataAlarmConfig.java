package com.zenvonia.p2pComm;

/**
 * The IPCP_ALMSUPP_* constants are single bits combined in AlarmSupport. AlarmIOSet holds the
 * input setting (0 disabled, 1 normally open, 2 normally closed) and bit 0x100 for the alarm
 * output; AlarmVoice holds the voice level row (0..7, 7 disabled) and bit 0x100 for the warning
 * tone.
 */
public class P2PDataAlarmConfig {
	public static final int IPCP_ALMSUPP_PIR = 1;
	public static final int IPCP_ALMSUPP_IO = 2;
	public static final int IPCP_ALMSUPP_VOICE = 4;

    public int MoveDetLevel;
    public int AlarmInterval;
    public int AlarmSCH;
    public byte PIRAlmLevel;
    public int AlarmIOSet;
    public int AlarmVoice;
    public int EmailAlarm;
    public int FTPAlarm;
    public int AlarmPTZCall;
    public int AlarmOSD;
    public int AlarmSupport;

    public P2PDataAlarmConfig()
    {
    	MoveDetLevel = 0;
    	AlarmInterval = 0;
    	AlarmSCH = 0;
    	PIRAlmLevel = 0;
    	AlarmIOSet = 0;
    	AlarmVoice = 0;
    	EmailAlarm = 0;
    	FTPAlarm = 0;
    	AlarmPTZCall = 0;
    	AlarmOSD = 0;
    	AlarmSupport = 0;
    }

    public boolean isPIRAlarmEnabled()
    {
    	// Any nonzero level counts as enabled, not only 120.
    	if( PIRAlmLevel!=0 )return true;
    	return false;
    }

    // Enabled is sent as level 120, the value the alarm screen uses.
    public void SetPIRAlarmEnabled(boolean b)
    {
    	PIRAlmLevel = (byte)(b ? 120 : 0);
    }

    public void setAlarmIOSet(int inplevel, boolean outio)
    {
    	// Only the low byte of inplevel is kept, so it cannot touch the output bit. For example,
    	// inplevel 2 with outio true gives 0x102.
    	AlarmIOSet = (inplevel&0xff) | (outio ? 0x100 : 0);
    }

    public int GetAlarmIOInputSet()
    {
    	int v = AlarmIOSet&0xff;
    	// Values 3..255 read back as 0, disabled.
    	if( v>2 )v = 0;
    	return v;
    }

    public boolean isAlarmOutChecked()
    {
    	if( (AlarmIOSet&0x100)>0 )return true;
    	return false;
    }

    public void SetVoicelevelValue(boolean warntn, int vocdev)
    {
    	// For example, warntn true with level 3 gives 0x103.
    	AlarmVoice = (vocdev&0xff) | (warntn ? 0x100 : 0);
    }

    public int GetVoiceAlarmDetLevel()
    {
    	int v = AlarmVoice&0xff;
    	// A low byte above 7 reads as 7, disabled.
    	if( v>7 )v = 7;
    	return v;
    }

    public boolean isWarnToneChecked()
    {
    	if( (AlarmVoice&0x100)>0 )return true;
    	return false;
    }

    public int GetAlarmPTZPresetCall()
    {
    	// Calls outside 0..6 read as 0.
    	if( AlarmPTZCall<0 || AlarmPTZCall>6 )return 0;
    	return AlarmPTZCall;
    }

    public void setOSDISChecked(boolean b)
    {
    	AlarmOSD = b ? 1 : 0;
    }

    public boolean isSupportOSD()
    {
    	// Reads the value setOSDISChecked writes; any nonzero value counts.
    	if( AlarmOSD!=0 )return true;
    	return false;
    }

    public boolean isSupportPIR()
    {
    	if( (AlarmSupport&IPCP_ALMSUPP_PIR)>0 )return true;
    	return false;
    }

    public boolean isSupportIO()
    {
    	if( (AlarmSupport&IPCP_ALMSUPP_IO)>0 )return true;
    	return false;
    }

    public boolean isSupportVOICE()
    {
    	if( (AlarmSupport&IPCP_ALMSUPP_VOICE)>0 )return true;
    	return false;
    }
}
