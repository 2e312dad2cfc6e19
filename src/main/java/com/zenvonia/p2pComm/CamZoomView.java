package com.zenvonia.p2pComm;

/**
 * Only its event interface is used: CamLiveActivity takes zoom flings through it.
 */
public class CamZoomView {
    public interface OnCamZoomViewEvent {
        boolean onCamZoomFling(int sx, int sy, int ex, int ey);
    }
}
