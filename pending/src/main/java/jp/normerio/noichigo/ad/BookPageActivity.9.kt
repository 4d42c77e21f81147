package jp.normerio.noichigo.ad

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.Button
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.Utility
import org.apache.commons.lang.StringUtils

// This file shows part of the class BookPageActivity: its nested click listeners,
// web view clients and callbacks, plus the fields they share with the activity.
// The members it uses from the other parts are:
// private val coverView: View
// fun getScreenInfo(): TrackingManager.ScreenInfo?
// private fun setBook(value: CoverBean.DataBean.BookBean?)
// private fun doAfterPost4Book()
// private fun sendTrackingInfo()
class BookPageActivity : RootActivity(),
        AbsListView.OnScrollListener,
        View.OnClickListener,
        SecretPassInputDialogFragment.PassInpDialogFragCallable ,
        CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {
    companion object

    private var book: CoverBean.DataBean.BookBean? = null
    private var bookId: String? = null
    private var authorId: Int? = null
    private var screenInfo: TrackingManager.ScreenInfo? = null
    private var videoWV: WebView? = null
    private val airloveMoreBtnClick = AirLoveMoreBtnClick(this)
    /**
     * Link taps never load inside this view: returning true hands each URL to an outside app
     * through ACTION_VIEW. The activity is held weakly so a client outliving the screen does not
     * keep it alive; the same pattern runs through every listener and callback below.
     */
    private class WVClient(activity:BookPageActivity):WebViewClient(){
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Once the activity is gone there is nothing to start an intent from, so false lets
            // the WebView load the URL itself.
            val activity = weakActivity.get()?:return false
            activity.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
            return true
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed("", "")
        }
    }
    private class VideoWVClient(activity:BookPageActivity):WebViewClient(){
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val activity = weakActivity.get()?:return false
            activity.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
            return true
        }
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            handler.proceed("", "")
        }
    }
    private class MangaBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            val url = when(BuildConfig.SERVICE_PROVIDER){
                "noichigo" ->String.format("https://www.novels-app.example/read/viewer?book_id=%s&from=%s", activity.bookId, "appCover")
                "berrys" ->String.format("https://www.novels-app.example/read/viewer?book_id=%s&from=%s",activity.bookId)
                else->null
            }
            val i = Intent(activity, BrowserActivity::class.java)
            i.putExtra("url", url!!)
            activity.startActivity(i)
        }
    }
    /**
     * The book is assigned before the two calls after it, so both see the new value. Tracking is
     * sent on failure as well, so the screen is recorded either way.
     */
    private class CoverCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            val bean = ObjectMapper().readValue(result, CoverBean::class.java)
            with(activity){
                // Ends as null when the response has no data or no book.
                book = bean.data?.book
                sendTrackingInfo()
                doAfterPost4Book()
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get()?:return
            Utility.dispErrMsg4FailedTask(activity,err)
            activity.sendTrackingInfo()
        }
    }
    private class VideoCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            // Loaded with a base URL so relative links and scripts in the returned HTML resolve
            // against that host.
            activity.videoWV = activity.coverView.findViewById<View>(R.id.videoWV) as WebView
            when (BuildConfig.SERVICE_PROVIDER) {
                "noichigo" -> activity.videoWV!!.loadDataWithBaseURL("https://www.novels-app.example", result!!, "text/html", "UTF-8", null)
                "berrys" -> activity.videoWV!!.loadDataWithBaseURL("https://www.novels-app.example", result!!, "text/html", "UTF-8", null)
                else -> {
                }
            }
            // The view is made visible only after a result arrives; on failure it keeps its layout
            // visibility.
            activity.coverView.findViewById<View>(R.id.videoWV).visibility = View.VISIBLE
        }

        override fun onFailedTask(status: String?, err: Exception?) {
        }
    }
    private class AirloveCallback(activity: BookPageActivity):AsyncTaskCallback<String,Exception>{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get()?:return
            activity.coverView.findViewById<View>(R.id.airloveWV).let {
                val wv = it as WebView
                wv.loadDataWithBaseURL("https://www.novels-app.example", result!!, "text/html", "UTF-8", null)
            }
            // The one shared listener instance is attached on every result, so repeated results
            // never stack new listeners.
            activity.airloveMoreBtnClick.run {
                activity.coverView.findViewById<View>(R.id.airloveWV).visibility = View.VISIBLE
                val btn = activity.coverView.findViewById<View>(R.id.airloveMoreBtn) as Button
                btn.visibility = View.VISIBLE
                btn.setOnClickListener(null)
                btn.setOnClickListener(activity.airloveMoreBtnClick)
            }
        }

        override fun onFailedTask(status: String?, err: Exception?) {
        }
    }
    private class AirLoveMoreBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            // Does nothing until the book id is known.
            if(StringUtils.isNotEmpty(activity.bookId)){
                val i = Intent(activity, BrowserActivity::class.java)
                // The %s takes the book id, e.g. "42" gives book_id=42.
                val url = "https://www.novels-app.example/gakuen/short_story/search?ad=1&book_id=%s"
                i.putExtra("url", String.format(url,activity.bookId))
                activity.startActivity(i)
            }
        }
    }
    private class ComicBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            val url = String.format("", activity.book!!.comic!!.firstStoryId.toString())
            val i = Intent(activity, BrowserActivity::class.java)
            i.putExtra("url", url)
            activity.startActivity(i)
        }
    }
    /**
     * The URL is fixed when the listener is built, not read from the activity on click.
     */
    private class ContestBannerClick(activity:BookPageActivity, val url:String):View.OnClickListener{
        private var weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            val i = Intent(activity, BrowserActivity::class.java)
            i.putExtra("url", url)
            activity.startActivity(i)
        }
    }
    private class AuthorProductBookBtnClick(activity:BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            // Does nothing until the author id is known.
            if(activity.authorId!=null){
                val url = String.format("https://www.novels-app.example/bookstore/search/author_id/%s", activity.authorId.toString())
                val i = Intent(activity, BrowserActivity::class.java)
                i.putExtra("url", url)
                activity.startActivity(i)
            }
        }
    }

    private class ProductPurchaseBtnClick(activity: BookPageActivity):View.OnClickListener{
        private val weakActivity:WeakReference<BookPageActivity> = WeakReference(activity)
        override fun onClick(view: View) {
            val activity = weakActivity.get()?:return
            // Drops the tap while an earlier event is still running, so a double tap cannot open
            // the store twice.
            if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                return
            }
            // For any other view id, the store name and event stay empty but tracking is still
            // sent.
            var storeName = ""
            val event: String =
                when (view.id) {
                    R.id.affiliateAmazonBtn -> {
                        storeName = TrackingManager.Store.Amazon.storeName
                        "amazon購入ボタン"
                    }
                    R.id.affiliateRakutenBtn -> {
                        storeName = TrackingManager.Store.Rakuten.storeName
                        "楽天購入ボタン"
                    }
                else -> ""
            }
            // javaClass.name here is the listener class, not the activity. Element 0 of a fresh
            // stack trace is the current method, so this reports "onClick".
            TrackingManager.sendEventTracking4Activity( //     ActitvityName    Event         Class      Method
                activity.getScreenInfo()?.customisedTitle4GA,
                event,
                javaClass.name,
                Throwable().stackTrace[0].methodName,
                TrackingManager.NiFirebaseAnalyticsEvent.GoToBookstore.value)
            //Karte
            TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.GoToBookstore, mapOf(TrackingManager.KarteEventParam.Store to storeName))
            // The store URL comes from the tapped button's tag, set wherever the button is filled
            // in.
            val url = view.tag.toString()//Amazonか楽天
            // Unlike the other buttons, which open BrowserActivity, this leaves the app for a
            // browser or store app.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

}
