// Stand-in for the Five ad SDK's custom layout ad view: no SDK is served here; loadAdAsync loads
// no ad and reports NO_AD to its listener on the main looper, as a network with no fill does.
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {

    private FiveAdListener listener;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        super(context);
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFiveAdError(FiveAdCustomLayout.this, FiveAdListener.ErrorCode.NO_AD);
                }
            }
        });
    }
}
