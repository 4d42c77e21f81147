/*
 * Lets the user become a fan of an author, or stop being one after confirming, and posts the
 * change to the server. processFavoriteAuthor stores the member id. It then either sends the join
 * request at once or, for an existing fan, shows a yes/no dialog whose positive button sends the
 * leave request. Both paths end in updateFanInfo, which checks the stored login flag and either
 * opens the login screen or starts a ContentsDataRequestTask that reports to the supplied
 * callback. The activity is held weakly, so nothing happens once it has been released.
 */
package jp.normerio.noichigo.ad.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.LoginActivity
import jp.normerio.noichigo.ad.R

class FavoriteAuthorUtil(activity: Activity, private val asyncTaskCallback: AsyncTaskCallback<*, *>) {

    /**
     * Carries the id from processFavoriteAuthor to the dialog's positive click, because the
     * listener callbacks take no arguments; it holds the id from the most recent call.
     */
    private var memberId: Int? = null

    private val weakActivity = WeakReference(activity)

    private val fanDialogListener = FanDialogListener()

    fun processFavoriteAuthor(isFan: Boolean, memberId: Int, authorName: String) {
        val activity = this.weakActivity.get()

        if (activity != null) {

            // Set before the dialog is shown, since doPositiveClick reads it only later.
            this.memberId = memberId

            if (isFan) {

                val title = activity.getString(R.string.quit_fan_confirm_title)

                var msg = activity.getString(R.string.quit_fan_confirm_msg)
                // The message resource is a format string, and authorName fills its placeholder.
                msg = String.format(msg, authorName)

                val dialog = BooksDialog.getNewInstance(activity
                        , title
                        , msg
                        , activity.getString(R.string.yes)
                        , activity.getString(R.string.no)
                        , this.fanDialogListener)
                dialog.show()

            } else {
                FavoriteAuthorUtil.updateFanInfo(activity, true, memberId, this.asyncTaskCallback)
            }
        }
    }

    private inner class FanDialogListener : BooksDialogListener {
        override fun doPositiveClick() {
            val activity = weakActivity.get()

            if (activity != null) {
                FavoriteAuthorUtil.updateFanInfo(activity, false, memberId, this@FavoriteAuthorUtil.asyncTaskCallback)
            }
        }

        /**
         * Declining sends nothing and leaves the fan status as it was.
         */
        override fun doNegativeClick() {

        }
    }

    companion object {

        private fun updateFanInfo(activity: Activity, toFan: Boolean,
                memberId: Int?, asyncTaskCallback: AsyncTaskCallback<*, *>) {

            val loginData = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val isLogin = loginData.getBoolean("logined", false)

            // Without a stored login nothing is posted; the login screen's result comes back to
            // the activity under REQUEST_CODE_FAVORITE_AUTHOR.
            if (!isLogin) {

                val loginIntent = Intent(activity, LoginActivity::class.java)
                activity.startActivityForResult(loginIntent, REQUEST_CODE_FAVORITE_AUTHOR)

            } else {

                val apiUrl = BooksConstants.API_URL + "/api/favorite-author.json"
                val postData = HashMap<String, Any?>()
                postData["mem"] = loginData.getString("id","")
                postData["uuid"] = loginData.getString("uu", "")

                // The server gets "0" for becoming a fan and "1" for leaving, so confirming the
                // dialog sends "1".
                if (toFan) {
                    postData["type"] = "0"
                } else {
                    postData["type"] = "1"
                }

                postData["authorId"] = memberId

                val task = ContentsDataRequestTask(activity, postData)
                task.setCallback(asyncTaskCallback)
                task.execute(apiUrl)
            }
        }

        val REQUEST_CODE_FAVORITE_AUTHOR = 8941
    }

}
