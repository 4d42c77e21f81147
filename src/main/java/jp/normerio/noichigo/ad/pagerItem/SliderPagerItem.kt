/*
 * Holds what a slider pager needs to build one page: title, indicator color, tracking screen info,
 * and a fragment class with its arguments bundle. createFragment makes a fresh instance each call.
 * The fragment property keeps only a weak reference to the instance stored in it, so reading it
 * can return null later.
 */
package jp.normerio.noichigo.ad.pagerItem

import android.os.Bundle
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.utils.TrackingManager

class SliderPagerItem constructor(val title: CharSequence, val indicatorColor: Int, private var fragmentClass: Class<out Fragment>, val bundle: Bundle, val screenInfo: TrackingManager.ScreenInfo?) {

    private var fragmentWeakReference: WeakReference<Fragment>? = null

    var itemType: Int = 0
    var fragment: Fragment?
        get() = fragmentWeakReference?.get()
        set(fragment) {
            // Assigning null is ignored, so the earlier reference stays.
            if (fragment != null) {
                this.fragmentWeakReference = WeakReference(fragment)
            }
        }

    fun createFragment(): Fragment {
        var fragment: Fragment? = null
        try {
            fragment = fragmentClass.newInstance()
            fragment!!.setArguments(bundle)
        } catch (e: InstantiationException) {
            LogUtil.e(e)
        } catch (e: IllegalAccessException) {
            LogUtil.e(e)
        }

        // If instantiation fails, a plain Fragment without the bundle is returned instead of null.
        return fragment ?: Fragment()
    }

    companion object {
        const val ITEM_TYPE_FAME = 5443
    }
}
