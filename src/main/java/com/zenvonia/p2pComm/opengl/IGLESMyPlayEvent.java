/*
 * Callbacks that GLESMyRenderer fires from update(w, h) and updateState.
 */
package com.zenvonia.p2pComm.opengl;

public interface IGLESMyPlayEvent
{
	public abstract void onPlayStart();
	public abstract void onReceiveState(int state);
}
