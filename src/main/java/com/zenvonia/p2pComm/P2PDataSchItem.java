/*
 * Describes one device schedule entry: its type, time of day, operation and a mask. For weekly or
 * monthly entries the mask selects days bit by bit, and for one-time entries it packs a date. The
 * helpers decode and format these values for display.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchItem {
	public static final int P2PDEVSCH_TIMER = 1;
	public static final int P2PDEVSCH_ONE = 2;
	public static final int P2PDEVSCH_DAY = 3;
	public static final int P2PDEVSCH_WEEK = 4;
	public static final int P2PDEVSCH_MONTH = 5;

	public static final boolean P2PSCH_24HOURVIEW = false;
	
    public int SchType;
    public int SchHour;
    public int SchMinute;
    public int SchSec;
    public int SchOper;
    public int SchMask;
    
    public P2PDataSchItem()
    {
    	SchType = P2PDEVSCH_TIMER;
    	SchHour = 0;
    	SchMinute = 0;
    	SchSec = 0;
    	SchOper = 0;
    	SchMask = 0;
    }
    
    public boolean isTimerSchItem()
    {
    	if( SchType==P2PDEVSCH_TIMER )return true;
    	return false;
    }
    
    public int GetSchType()
    {
    	// Any type outside 1..5 is overwritten with the one-time type, so this getter can change
    	// SchType.
    	if( SchType<P2PDEVSCH_TIMER || SchType>P2PDEVSCH_MONTH ){
    		SchType = P2PDEVSCH_ONE;
    	}
    	return SchType;
    }
    
	/**
	 * Timer entries show the raw 24-hour values with no suffix. Other types use 12-hour form, so
	 * hour 0 becomes 12 AM and hour 13 becomes 01 PM.
	 */
	public String MakeSchTimeStringShow()
	{
		int h = SchHour;
		String strAP = "AM";
		if( SchType==P2PDEVSCH_TIMER ){
			strAP = "";
		}
		else {
			if( h>=12 ){
				strAP = "PM";
				h -= 12;
			}
			if( h==0 ){
				h = 12;
			}
		}
		return String.format("%02d:%02d:%02d %s", h, SchMinute, SchSec, strAP);
	}
    
    /**
     * Checks bit sel of the mask; for example, sel 2 tests the value 4.
     */
    public boolean isSchmaskSelected( int sel )
    {
    	if( (SchMask&(1<<sel))>0 )return true;
    	return false;
    }
    
	public boolean isSchMaskDateOK()
	{
		if( GetSchMaskDateYear()<=2000 || GetSchMaskDateYear()>=2100 )return false;
		if( GetSchMaskDateMonth()<=0 || GetSchMaskDateMonth()>=13 )return false;
		if( GetSchMaskDateDay()<=0 || GetSchMaskDateDay()>=32 )return false;		
		return true;
	}
	
	public String MakeSchOnetimeDateShow()
	{
		String strDate = "0000-00-00";
		if( isSchMaskDateOK() ){
			int y = GetSchMaskDateYear();
			int m = GetSchMaskDateMonth();
			int d = GetSchMaskDateDay();
			strDate = String.format("%04d-%02d-%02d", y, m, d );
		}
		return strDate;
	}
	
	/**
	 * The date packs the year minus 2000 into bits 16-23, the month into bits 8-15 and the day
	 * into bits 0-7. For example, 2024-03-15 is (24<<16)|(3<<8)|15.
	 */
	public int GetSchMaskDateYear()
	{
		return ((SchMask>>16)&0xFF) + 2000;
	}
	public int GetSchMaskDateMonth()
	{
		return (SchMask>>8)&0xFF;
	}
	
	public int GetSchMaskDateDay()
	{
		return (SchMask&0xFF);
	}
	
	/**
	 * Years before 2000 clamp to offset 0, which decodes to 2000 and then fails isSchMaskDateOK.
	 */
	public void SetSchMaskDateValue(int y, int mon, int d)
	{
		int yy = y-2000;
		if( yy<0 )yy = 0;
		SchMask = (yy<<16)|(mon<<8)|d;
	}
	
	/**
	 * tmv counts seconds from midnight. For example, 45296 gives hour 12, minute 34 and second 56,
	 * shown as 12:34:56 PM.
	 */
	public String MakeShowTimerString( int tmv )
	{
		int hour = tmv/(3600);
		tmv = tmv%(3600);
		int minu = tmv/(60);
		int sec = tmv%(60);
		
		String strAP = null;
		int h = hour;
		strAP = "AM";
		if( h>=12 ){
			strAP = "PM";
			h -= 12;
		}
		if( h==0 ){
			h = 12;
		}
		return String.format("%02d:%02d:%02d %s", h, minu, sec, strAP);
	}
}
