/*
 * Reports whether this app may post notifications, using NotificationManagerCompat's enabled
 * check.
 */
package jp.normerio.books.commons.android.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationUtility {

    fun isNotificationEnabled(context: Context): Boolean {
        val nm = NotificationManagerCompat.from(context)
        return nm.areNotificationsEnabled()
    }
}
