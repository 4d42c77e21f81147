/*
 * Shared steps for the app's Robolectric tests. Time moves by stepping the paused main looper in
 * 50 ms slices while real time also passes, so results from StandInServer that are handled on
 * other threads get posted and run. settle, tap and startMain are all built on waitUntil. login
 * writes the loginData preferences directly, and texts walks a view tree.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer
import java.time.Duration

/**
 * テスト共通の手順: 主スレッドの時計を進めながらスタンドインサーバーとの通信を待つ、ログイン状態を作る、
 * 画面に見える文字を集める。
 */
object AppTest {

    /** 主スレッドを50msずつ進め、cond が成り立つか timeoutMs が過ぎるまで待つ */
    fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not looper time. Each pass sleeps 10 ms, so a 1500 ms
        // wait makes at most 150 passes, which is at most 7500 ms of looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return true
            Thread.sleep(10)
        }
        // One last check after the deadline, so a condition that came true during the final pass
        // still counts.
        return cond()
    }

    /** ランチャーと同じくスプラッシュから起動し、スプラッシュが開いたメイン画面を返す */
    fun startMain(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // MainActivity is built from the intent the splash started, so any extras the splash put
        // in reach it.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        settle()
        return main
    }

    /** アプリの二度押し防止 (System.currentTimeMillis で500ms) に掛からないよう、600ms待ってからタップする */
    fun tap(view: View) {
        // The wait is real time because the app's guard reads System.currentTimeMillis, and 600 ms
        // is more than its 500 ms window.
        settle(600)
        view.performClick()
    }

    /** 通信と遅延処理が落ち着くまで (ms ミリ秒の間) 主スレッドを進める */
    fun settle(ms: Long = 1500) {
        // The condition is never true, so this always spends the full ms of wall time.
        waitUntil(ms) { false }
    }

    /** スタンドインサーバーの会員 (loginId) としてログイン済みの状態を、アプリと同じ loginData に書く */
    fun login(context: Context, loginId: String) {
        // first() throws when no member has that loginId.
        val member = StandInServer.data.members.first { it.loginId == loginId }
        // commit() writes at once, so an activity started next reads the logged-in state. The
        // expiry is 3480 × 1000 ms, which is 58 minutes ahead.
        context.getSharedPreferences("loginData", Context.MODE_PRIVATE).edit()
            .putString("id", member.id.toString())
            .putString("uu", member.token)
            .putBoolean("logined", true)
            .putBoolean("onceLogined", true)
            .putLong("webLoginExpireTime", System.currentTimeMillis() + 3480 * 1000L)
            .commit()
    }

    /** 画面に見えている TextView (ボタンを含む) の文字 */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree adds
        // nothing. Text is collected depth first, with a view's own text before its children's.
        if (!view.isShown) return emptyList()
        val own = if (view is TextView && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        if (view !is ViewGroup) return own
        return own + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
