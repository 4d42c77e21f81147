/*
 * An invisible pass-through screen for custom scheme links: it chooses the next activity based on
 * whether a MainActivity is alive and on the link's host, starts it in the app's own task, and
 * finishes at once.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.os.Bundle

import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * カスタムスキーム(noichigo://)のリンクを受け取る画面。
 * メイン画面が起動していればリンクを渡し(メイン画面のonNewIntentで振り分ける)、
 * 起動していなければスプラッシュから起動する(書籍のリンクはスプラッシュが解釈する)。
 * メイン画面の起動中に受けた書籍のリンクは書籍ページへ渡す。
 * 画面は表示せずに終了する。
 */
class DeepLinkActivity : RootActivity() {

    /**
     * Null, so this pass-through screen carries no screen info of its own.
     */
    override val screenInfo: TrackingManager.ScreenInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data
        val app = application as NoichigoApplication
        // Alive means some weak reference in the application's map still resolves to a
        // MainActivity; cleared references count as absent.
        val isMainActivityAlive = app.weakActivityMap.values.any { it.get() is MainActivity }

        val nextIntent = if (!isMainActivityAlive) {
            Intent(this, SplashActivity::class.java).apply {
                putExtra(ConstCommon.STRING_EXTRA_DEEP_LINK, uri?.toString())
                // CLEAR_TASK only acts together with NEW_TASK, which is added below for every
                // case, so the old task is cleared before the splash starts. The extra is null
                // when the intent had no data.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        } else if (uri?.host == HOST_BOOK) {
            // 書籍のリンク(noichigo://book/{bookId}[/{pageNum}])は書籍ページが解釈する
            Intent(Intent.ACTION_VIEW, uri, this, BookPageActivity::class.java)
        } else {
            // Any other link, including a null URI, goes to MainActivity; CLEAR_TOP with
            // SINGLE_TOP hands it to the existing instance's onNewIntent instead of creating a new
            // one.
            Intent(this, MainActivity::class.java).apply {
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }
        // ブラウザなど他のアプリのタスクから呼ばれるので、アプリのタスクで起動する
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(nextIntent)
        finish()
    }

    companion object {
        private const val HOST_BOOK = "book"
    }
}
