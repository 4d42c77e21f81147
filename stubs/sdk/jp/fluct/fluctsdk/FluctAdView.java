// Stand-in for the fluct SDK's banner view: no SDK is served here; loadAd loads no ad, so the
// view stays empty. The app passes null for the last two arguments (a listener and targeting in
// the SDK), so they are taken as plain objects and there is nobody to tell.
package jp.fluct.fluctsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class FluctAdView extends FrameLayout {

    public FluctAdView(Context context, String groupId, String unitId, FluctAdSize size,
                       Object listener, Object targeting) {
        super(context);
    }

    public void loadAd() {
    }
}
