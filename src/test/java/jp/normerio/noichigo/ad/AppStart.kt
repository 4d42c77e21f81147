/*
 * Launches the app the way a launcher does and follows each activity the previous one starts until
 * one starts nothing within 5 seconds, printing the visible text of every screen reached. The last
 * activity built is taken as the main screen: it is drawn to a PNG, and then each bottom tab is
 * selected in turn. StandInServer is reset first, so the request paths printed at the end belong
 * to this run only. AppTest supplies the looper stepping and the text gathering.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.tabs.TabLayout
import jp.normerio.noichigo.ad.fragment.BottomTabEnum
import jp.normerio.noichigo.ad.fragment.TopFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.io.File
import java.io.FileOutputStream

/**
 * アプリの起動 (README「Start」): ランチャーと同じく、manifest の MAIN/LAUNCHER のアクティビティを
 * manifest の Application の中で起動し、起動されるアクティビティを順にたどってメイン画面まで進める。
 * 着いた各画面の文字を出力し、メイン画面を target/main-screen.png に保存する。
 * テストではない (名前が *Test でない) ので、通常の mvn test では走らない。
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Sends Robolectric's log output to standard output, so the app's own log lines appear
        // among the printed screen texts.
        ShadowLog.stream = System.out
        StandInServer.reset()
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws NoSuchElementException when no activity answers the launcher intent, so
        // the run stops before any screen is built.
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        // Setting the class name makes the intent explicit, so the loop can read its component;
        // each pass then replaces it with the intent the current screen started.
        var intent: Intent? = launcher.setClassName(info.packageName, info.name)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start, resume and visible, so its view
            // tree exists before its text is read.
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            // 次の画面が起動されるまで (なければ 5 秒) 進める
            AppTest.waitUntil(5000) { shadowOf(activity).peekNextStartedActivity() != null }
            println("activity: ${cls.name}")
            AppTest.texts(activity).forEach { println("  $it") }
            // nextStartedActivity removes the queued intent (peek above leaves it), and it is null
            // when nothing was started, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        // The loop body runs at least once, because the launcher intent is non-null, so activity
        // is set here.
        shot(activity!!.window.decorView, File("target/main-screen.png"))
        tabs(activity)
        println("stand-in server: " + StandInServer.requests.map { it.path })
    }

    /** メイン画面の下のタブを順に選び、各タブのページ (本棚は起動する画面) の文字を出力する */
    private fun tabs(main: Activity) {
        // The cast and first() throw if the last screen is not a MainActivity or has no
        // TopFragment.
        val top = (main as MainActivity).supportFragmentManager.fragments.first { it is TopFragment }
        val tabLayout = main.findViewById<TabLayout>(R.id.tabs)
        for (i in 0 until tabLayout.tabCount) {
            tabLayout.getTabAt(i)!!.select()
            // Gives the selected tab's page or started screen time to appear before it is looked
            // up.
            AppTest.settle()
            val title = BottomTabEnum.getBottomTab(i).title
            // Taking the started intent here also keeps a tab that opens a screen from being
            // reported again under the next tab.
            val started = shadowOf(main).nextStartedActivity
            val page = top.childFragmentManager.findFragmentByTag("f$i")
            // Prints the started screen's class if there is one, otherwise the page fragment's
            // class, otherwise "null".
            println("tab $title: " + (started?.component?.className ?: page?.javaClass?.name))
            page?.view?.let { view -> AppTest.texts(view).forEach { println("  $it") } }
        }
    }

    /** 画面 (decor view) を 1080x1920 で描いて PNG に保存する */
    private fun shot(root: View, file: File) {
        // EXACTLY specs force a 1080x1920 size whatever the layout params ask for, and layout must
        // follow measure, or the views draw with zero size.
        val w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        val h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        root.measure(w, h)
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. FileOutputStream throws if target/
        // does not exist, and use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.path}")
    }
}
