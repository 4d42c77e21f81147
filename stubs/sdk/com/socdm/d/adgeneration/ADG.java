// Stand-in for the Ad Generation SDK's ADG view: no SDK is served here; it loads no ad and, on
// start(), reports NO_AD to its listener on the main looper, as a network with no fill does.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP, FREE;

        /** No ad is drawn, so the size is not kept. */
        public AdFrameSize setSize(int width, int height) {
            return this;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADGListener listener;
    private final Runnable noAd = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
            }
        }
    };

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
    }

    public void setAdBackGroundColor(int color) {
    }

    public void setAdScale(double scale) {
    }

    public void setEnableTestMode(boolean enable) {
    }

    public void setReloadWithVisibilityChanged(boolean reload) {
    }

    public void setUsePartsResponse(boolean use) {
    }

    public void setInformationIconViewDefault(boolean useDefault) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void delegateViewManagement(View view) {
    }

    public void delegateViewManagement(View view, ADGNativeAd nativeAd) {
    }

    public void start() {
        handler.removeCallbacks(noAd);
        handler.post(noAd);
    }

    public void pause() {
        handler.removeCallbacks(noAd);
    }
}
