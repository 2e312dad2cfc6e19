package com.zenvonia.p2pComm;

/**
 * IRLED_Config is 0 off, 1 auto, 2 schedule; IRLED_SCH_0..2 are 96 quarter-hour bits of the day.
 * LED_EXTCNT holds the PWM0 output: bit 0 on, bits 8..15 its value. The IPCP_LEDSUPP_* constants
 * are single bits combined in LED_Support.
 */
public class P2PDataIRLedConfig {
	public static final int IPCP_LEDSUPP_CTL = 1;
	public static final int IPCP_LEDSUPP_PWM0 = 2;

    public int IRLED_Config;
    public int IR_DetLow;
    public int IR_DetHigh;
    public int IR_Disabled;
    public int IRLED_SCH_0;
    public int IRLED_SCH_1;
    public int IRLED_SCH_2;
    public int IRLED_Opened;
    public int LED_EXTCNT;
    public int LED_Support;

    public P2PDataIRLedConfig()
    {
    	IRLED_Config = 0;
    	IR_DetLow = 0;
    	IR_DetHigh = 0;
    	IR_Disabled = 0;
    	IRLED_SCH_0 = 0;
    	IRLED_SCH_1 = 0;
    	IRLED_SCH_2 = 0;
    	IRLED_Opened = 0;
    	LED_EXTCNT = 0;
    	LED_Support = 0;
    }

    public boolean SupportLedCtl()
    {
    	if( (LED_Support&IPCP_LEDSUPP_CTL)>0 )return true;
    	return false;
    }

    public boolean SupportLedPwm0()
    {
    	if( (LED_Support&IPCP_LEDSUPP_PWM0)>0 )return true;
    	return false;
    }

    public int getLedPwm0Value()
    {
    	// For example, LED_EXTCNT 0x3201 gives value 0x32 (50) with bit 0 set, so it is opened.
    	return (LED_EXTCNT>>8)&0xff;
    }

    public boolean isLedPwm0Opened()
    {
    	if( (LED_EXTCNT&1)>0 )return true;
    	return false;
    }
}
