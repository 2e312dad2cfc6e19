/*
 * Callback that reports a device status change for a window index.
 */
package com.zenvonia.p2pComm;

public interface IP2PDeviceEvent {
	//设备状态变化通知
	void OnP2PDeviceStatusChanged(int nWndIndex, int status, String strMsg);
}
