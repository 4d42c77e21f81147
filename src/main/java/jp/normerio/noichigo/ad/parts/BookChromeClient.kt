/*
 * Routes a WebView's file-chooser and JavaScript confirm() requests to an owner that implements
 * FilePathcallbackable and is a Fragment or an Activity. The owner is held weakly. Once it has
 * been collected, both overrides return false, so the WebView uses its default handling.
 * onShowFileChooser parks the page's callback on the owner and opens an image picker with request
 * code 1. The owner's result handling then has to pass the chosen Uris to that callback and clear
 * it.
 */
package jp.normerio.noichigo.ad.parts

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import jp.normerio.noichigo.ad.R

class BookChromeClient(obj: BookChromeClient.FilePathcallbackable) : WebChromeClient() {
    private var weakObj: WeakReference<BookChromeClient.FilePathcallbackable> = WeakReference(obj)


    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        val callbackable = weakObj.get()
        if (callbackable != null) {
            // A callback left over from an earlier chooser is answered with null first, so that
            // request is cancelled rather than left waiting forever.
            if (callbackable.filePathCallback != null) {
                callbackable.filePathCallback!!.onReceiveValue(null)
                callbackable.filePathCallback = null
            }
            callbackable.filePathCallback = filePathCallback

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            if (callbackable is Fragment) {
                callbackable.startActivityForResult(intent, 1)
            } else if (callbackable is Activity) {
                callbackable.startActivityForResult(intent, 1)
            }
            return true
        } else {
            return false
        }
    }


    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val callbackable = weakObj.get()
        if (callbackable != null) {
            // Stays null when the owner is neither a Fragment nor an Activity, and then the dialog
            // gets no title.
            var activity: Activity? = null
            if (callbackable is Fragment) {
                activity = callbackable.activity
            } else if (callbackable is Activity) {
                activity = callbackable
            }
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(if (activity != null) activity.getString(R.string.confirm) else null)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes) { dialog, which -> result.confirm() }
                    .setNegativeButton(R.string.no) { dialog, which -> result.cancel() }
                    // 戻るキーや外側のタップで閉じた場合も「いいえ」と同じ
                    .setOnCancelListener { result.cancel() }.create()
            dialog.show()
            // Returning true makes the page's confirm() wait until a button, the back key or a tap
            // outside calls confirm() or cancel() on result.
            return true
        } else {
            return false
        }
    }

    /**
     * Implemented by the chooser's owner. It holds the pending callback from the moment the picker
     * starts until its result arrives.
     */
    interface FilePathcallbackable {
        var filePathCallback: ValueCallback<Array<Uri>>?
    }
}
