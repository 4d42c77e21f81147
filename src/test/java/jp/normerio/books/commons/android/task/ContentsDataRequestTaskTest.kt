/*
 * Checks ContentsDataRequestTask against StandInServer: how form parameters are encoded, and when
 * the failure callback fires. post builds the task with the application context, records the
 * result or failure in fields, executes it and waits for either one. Each test starts from a reset
 * server.
 */
package jp.normerio.books.commons.android.task

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.noichigo.ad.AppTest
import jp.normerio.noichigo.ad.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** アプリの通信はすべてこのタスクを通る: フォーム本文の組み立てと、失敗時のコールバック */
@RunWith(AppTestRunner::class)
class ContentsDataRequestTaskTest {

    private var finished: Any? = null
    private var failed: Pair<Any?, Any?>? = null

    private fun post(url: String, params: Map<String, Any?>?) {
        val task = ContentsDataRequestTask(RuntimeEnvironment.getApplication(), params)
        task.setCallback(object : AsyncTaskCallback<String, Exception> {
            // Either field becoming non-null ends the wait in post, so a field must be cleared
            // before it is reused.
            override fun onFinishTask(result: String?) { finished = result }
            override fun onFailedTask(status: String?, err: Exception?) { failed = status to err }
        })
        task.execute(url)
        AppTest.waitUntil { finished != null || failed != null }
    }

    @Before
    fun setUp() = StandInServer.reset()

    @Test
    fun postsFormBodyWithSiteIdAndRepeatedListValues() {
        post(BooksConstants.API_URL + "/api/feeling-poll.xml", hashMapOf("bookId" to 1, "feelingIds" to listOf(3, 7), "mem" to "山田 はなこ"))
        val request = StandInServer.requests.last { it.path == "/api/feeling-poll.xml" }
        // siteId is never passed in params, so the task adds it itself.
        assertEquals("1", request.get("siteId"))
        // A list value is sent as the same parameter repeated, once per element, each element as a
        // string.
        assertEquals(listOf("3", "7"), request.params["feelingIds"])
        assertEquals("山田 はなこ", request.get("mem"))
        assertTrue(finished.toString().contains("feeling"))
    }

    @Test
    fun statusOutside200To204AndMaintenanceRedirectCallFailure() {
        StandInServer.maintenance = true
        post(BooksConstants.API_URL + "/healthcheck_berryscafe.html", null)
        // A status outside 200 to 204 reaches onFailedTask with the status as a string.
        assertEquals("503", failed!!.first)

        // Clearing failed makes the next post wait for its own callback instead of returning on
        // the old value.
        failed = null
        StandInServer.maintenance = false
        StandInServer.maintenanceRedirect = true
        post(BooksConstants.API_URL + "/api/app-version.json", hashMapOf("appId" to 1))
        // A maintenance redirect is reported by the exception type, not by the status.
        assertTrue(failed!!.second is ContentsDataRequestTask.MaintenanceException)
    }
}
