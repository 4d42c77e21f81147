/*
 * Drives the app's account flows end to end under Robolectric against StandInServer: login,
 * sign-up, logout, forced logout, web session refresh, my page rows, push notification settings,
 * feedback, the about screen, the in-app browser and the writer menu. Tests reach screens through
 * helpers. startMain launches MainActivity, openLink routes a deep link through DeepLinkActivity
 * into it, and home and content find the fragment shown below the header in the home tab.
 * Assertions read back the "loginData" preferences, StandInServer's data and request log, and
 * Robolectric shadows for toasts, dialogs, started intents and WebView URLs. click and clickRow
 * settle the main looper after each action, so queued work runs before the next check.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.normerio.books.commons.android.util.CookieUtility
import jp.normerio.noichigo.ad.enums.AboutAppEnum
import jp.normerio.noichigo.ad.fragment.AboutAppFragment
import jp.normerio.noichigo.ad.fragment.FeedbackFragment
import jp.normerio.noichigo.ad.fragment.HomeContentsFragment
import jp.normerio.noichigo.ad.fragment.MyMenuFragment
import jp.normerio.noichigo.ad.fragment.PushNotificationSettingFragment
import jp.normerio.noichigo.ad.fragment.SettingListFragment
import jp.normerio.noichigo.ad.fragment.TopFragment
import jp.normerio.noichigo.ad.fragment.WebViewFragment
import jp.normerio.noichigo.ad.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Data
import standin.StandInServer
import java.time.Duration
import java.util.AbstractMap.SimpleEntry
import java.time.LocalDateTime
import kotlin.concurrent.thread

/** ジョブ38〜47: ログイン、会員登録、ログアウト、登録情報管理、マイページ、通知設定、ご意見、アプリについて、内部ブラウザ、作家メニュー */
@RunWith(AppTestRunner::class)
class AccountJobTest {

    private val app get() = RuntimeEnvironment.getApplication() as NoichigoApplication
    /**
     * Preferences whose "id", "uu", "logined" and "webLoginExpireTime" keys are read to check the
     * login state.
     */
    private val loginData get() = app.getSharedPreferences("loginData", Context.MODE_PRIVATE)
    /**
     * The device ID that keys StandInServer.data.devices; the !! makes a test fail at once if the
     * app has not stored it yet.
     */
    private val uuid get() = app.getSharedPreferences("deviceId", Context.MODE_PRIVATE).getString("uuid", null)!!
    /**
     * Set by startMain; home, content, started and openLink all need it, so startMain must run
     * first.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Clears the server's data and request log, so each test starts without records from another.
     */
    @Before
    fun setUp() = StandInServer.reset()

    /** ランチャーからメイン画面を開く */
    private fun startMain() {
        main = AppTest.startMain()
        // 起動時にメイン画面が開いた画面は読み捨てる
        while (shadowOf(main.get()).nextStartedActivity != null) {
        }
    }

    /** ホームのページの noichigo:// リンクと同じく DeepLinkActivity からメイン画面へ渡す */
    private fun openLink(link: String) {
        // Builds DeepLinkActivity with a VIEW intent and hands the activity it starts to the
        // running MainActivity through newIntent; settle then lets the fragment change finish.
        val deepLink = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        main.newIntent(shadowOf(deepLink).nextStartedActivity)
        AppTest.settle()
    }

    private fun startMyPage() {
        startMain()
        openLink("noichigo://mypage")
    }

    /** マイページの Q&A を内部ブラウザで開く */
    private fun openQa(): BrowserActivity {
        startMyPage()
        click(myPage().findViewById(R.id.qaLL))
        // The Q&A row makes MainActivity start BrowserActivity, which is then built from that
        // intent.
        return Robolectric.buildActivity(BrowserActivity::class.java, started()).setup().get()
    }

    /** ホームタブの中の画面 (ヘッダーと、その下の内容) */
    private fun home(): FragmentManager = main.get().supportFragmentManager.fragments.first { it is TopFragment }
        .childFragmentManager.fragments.first { it is HomeContentsFragment }.childFragmentManager

    /**
     * The !! fails the test when nothing is shown below the header.
     */
    private fun content(): Fragment = home().findFragmentById(R.id.contentBelowHeader)!!

    /**
     * The cast fails unless my page is the screen being shown, so callers must be on my page.
     */
    private fun myPage(): View = (content() as MyMenuFragment).requireView()

    /** ヘッダーの戻るボタン */
    private fun back() {
        click(home().findFragmentById(R.id.headerContainer)!!.requireView().findViewById(R.id.backBtn))
    }

    /** 連打防止 (500ms) の後にタップする */
    private fun click(view: View) {
        AppTest.tap(view)
        AppTest.settle()
    }

    private fun clickRow(list: ListView, position: Int) {
        // Waits 600 ms first, longer than the 500 ms guard noted on click, because the row is
        // clicked directly and not through AppTest.tap.
        AppTest.settle(600)
        // getView builds a new row view to pass as the clicked view, and the position also serves
        // as the row ID.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        AppTest.settle()
    }

    /**
     * toString of each adapter item; in the settings list these are the names checked by the
     * tests, such as "LOG_OUT".
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun url(webView: WebView?): String? = shadowOf(webView).lastLoadedUrl

    /**
     * Each call takes the next started intent off the shadow's queue, so two calls return
     * different intents.
     */
    private fun started(): Intent = shadowOf(main.get()).nextStartedActivity

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** アプリ内のローカルブロードキャストを記録する */
    private fun record(action: String): List<Intent> {
        val received = mutableListOf<Intent>()
        // The returned list is live: it fills as matching broadcasts arrive after this call, so
        // recording must start before the action.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter(action))
        return received
    }

    /** サイトの先頭の URL (作家メニューのリンクが開くページと同じホスト) */
    private fun logIn(login: Activity, id: String, password: String) {
        // Fills the ID and password fields and taps the login button through click.
        login.findViewById<EditText>(R.id.loginIdET).setText(id)
        login.findViewById<EditText>(R.id.loginPasswordET).setText(password)
        click(login.findViewById(R.id.loginBtn))
    }

    /** ページの JavaScript (フォームの変更確認) がアプリへ答えを返す (WebView と同じく UI スレッドの外から) */
    private fun answerJs(webView: WebView, action: String, changed: Boolean) {
        // Looks up the JavaScript interface registered under the action name, such as "Back", and
        // calls its isChangedForm with "true" or "false". The call runs on a new thread and is
        // joined, so the app has to move back to the UI thread itself; settle then runs what it
        // posted.
        val js = shadowOf(webView).getJavascriptInterface(action)
        thread { js.javaClass.getMethod("isChangedForm", String::class.java).invoke(js, changed.toString()) }.join()
        AppTest.settle()
    }

    @Test
    fun logInFromMyPage() {
        // ジョブ38: マイページのログインボタン → ログイン画面
        val logined = record("logined")
        startMyPage()
        click(myPage().findViewById(R.id.loginBtn))
        val login = Robolectric.buildActivity(LoginActivity::class.java, started()).setup().get()

        // A wrong password shows the failure toast and leaves "logined" false.
        logIn(login, "hanako", "wrong-password")
        assertTrue(AppTest.waitUntil { toast() == "ログインに失敗しました。" })
        assertFalse(loginData.getBoolean("logined", false))

        logIn(login, "hanako", "hanako2024")
        assertTrue(AppTest.waitUntil { login.isFinishing })
        // "id" and "uu" hold the member ID and token that StandInServer issued for this member.
        assertEquals(listOf("101", "tok-hanako-7f3a9c"), listOf(loginData.getString("id", null), loginData.getString("uu", null)))
        assertTrue(loginData.getBoolean("logined", false))
        assertTrue(loginData.getLong("webLoginExpireTime", 0) > System.currentTimeMillis())
        assertEquals(1, logined.size)
        // サイトのセッション (appLogin) とそのクッキー
        val session = StandInServer.data.sessions.entries.single { it.value == 101 }.key
        assertTrue(CookieUtility.getCookies("", Const.URL_TOP)!!.any { it.name == "NISESSID" && it.value == session })

        // マイページに戻ると会員の表示
        main.pause().resume()
        assertTrue(AppTest.waitUntil { AppTest.texts(myPage()).contains("山田はなこさん") })
    }

    @Test
    fun signUpFromMailToMember() {
        // ジョブ39: マイページの会員登録ボタン → メール送信画面
        startMyPage()
        click(myPage().findViewById(R.id.registerBtn))
        val send = Robolectric.buildActivity(SendEmailActivity::class.java, started()).setup().get()
        click(send.findViewById(R.id.sendMailSubmitBtn))
        assertEquals("メールアドレスを入力してください。", toast())
        send.findViewById<EditText>(R.id.sendMailEmailAddressET).setText("sora@mail.example")
        click(send.findViewById(R.id.sendMailSubmitBtn))
        assertTrue(AppTest.waitUntil { send.isFinishing })
        // The key comes from the provisional record that the mail screen created on the server.
        val key = StandInServer.data.provisionals["sora@mail.example"]!!.key

        // メールのリンクはマニフェストのインテントフィルタで入力画面を開く
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${Const.URL_TOP}/signup/mail?email=sora%40mail.example&key=$key"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Confirms that the manifest's intent filter sends the mail link to the registration form.
        assertEquals(UserRegistrationActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val form = Robolectric.buildActivity(UserRegistrationActivity::class.java, link).setup().get()
        AppTest.settle()
        assertEquals("sora@mail.example", form.findViewById<TextView>(R.id.mailAddressTV).text.toString())
        fillForm(form, "そらいろ")
        click(form.findViewById(R.id.confirmBtn))
        // The confirm button starts the confirmation screen for a result, once the server check
        // passes.
        assertTrue(AppTest.waitUntil { shadowOf(form).peekNextStartedActivityForResult() != null })

        val conf = Robolectric.buildActivity(UserRegistConfActivity::class.java, shadowOf(form).nextStartedActivityForResult.intent).setup().get()
        assertTrue(AppTest.texts(conf).containsAll(listOf("sora@mail.example", "そらいろ", "1000001", "たいよう")))
        click(conf.findViewById(R.id.registBtn))
        assertTrue(AppTest.waitUntil { shadowOf(conf).peekNextStartedActivity() != null })
        // Registering starts MainActivity, shows the logged-in toast, and stores the new member's
        // ID and token.
        assertEquals(MainActivity::class.java.name, shadowOf(conf).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.logged_in), toast())
        val member = StandInServer.data.members.single { it.email == "sora@mail.example" }
        assertEquals("そらいろ", member.name)
        assertEquals(listOf(member.id.toString(), member.token), listOf(loginData.getString("id", null), loginData.getString("uu", null)))
        assertTrue(loginData.getBoolean("logined", false))
    }

    /** 入力画面に正しい値を入れる (生年月日 2000/01/01) */
    private fun fillForm(form: Activity, userName: String) {
        // Fills every field with a valid value; the two spinners set by index use 1 because the
        // form treats position 0 as not chosen, as the empty-form case shows.
        form.findViewById<EditText>(R.id.passwordET).setText("sky2024go")
        form.findViewById<EditText>(R.id.repeatingPasswordET).setText("sky2024go")
        form.findViewById<EditText>(R.id.userNameET).setText(userName)
        form.findViewById<CompoundButton>(R.id.sexRadio0).isChecked = true
        select(form, R.id.birthYearSpinner, "2000")
        select(form, R.id.birthMonthSpinner, "01")
        select(form, R.id.birthDaySpinner, "01")
        form.findViewById<EditText>(R.id.postalCodeET).setText("1000001")
        form.findViewById<Spinner>(R.id.secretQuestionSpinner).setSelection(1)
        form.findViewById<EditText>(R.id.secretQuestionAnswerET).setText("たいよう")
        form.findViewById<Spinner>(R.id.howToKnowSpinner).setSelection(1)
    }

    private fun select(form: Activity, spinner: Int, item: String) {
        val s = form.findViewById<Spinner>(spinner)
        // first throws if no adapter item equals the text, so a wrong label fails the test at
        // once.
        s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it) == item })
    }

    @Test
    fun signUpFormChecksItsFields() {
        // 仮登録済みのメールアドレスとキー
        StandInServer.data.provisionals["sora@mail.example"] = Data.Provisional().apply {
            key = "k-sora"
            expires = LocalDateTime.now(Data.ZONE).plusDays(1).format(Data.DATE)
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${Const.URL_TOP}/signup/mail?email=sora%40mail.example&key=k-sora"))
        val form = Robolectric.buildActivity(UserRegistrationActivity::class.java, link).setup().get()
        AppTest.settle()
        val confirm = form.findViewById<View>(R.id.confirmBtn)

        // 何も入れない
        click(confirm)
        // All errors come in one toast, joined by "\r\n" in a fixed order.
        assertEquals(listOf("パスワードを入力してください。", "ユーザー名を入力してください。", "郵便番号を7桁で入力してください。",
            "秘密の質問を選択してください。", "知ったきっかけを選択してください。"), toast()!!.split("\r\n"))

        // 英字だけのパスワード、ない日付、6桁の郵便番号、職業なし
        fillForm(form, "そらいろ")
        form.findViewById<EditText>(R.id.passwordET).setText("skyskysky")
        select(form, R.id.birthMonthSpinner, "02")
        select(form, R.id.birthDaySpinner, "30")
        form.findViewById<EditText>(R.id.postalCodeET).setText("100001")
        form.findViewById<Spinner>(R.id.jobSpinner).setSelection(0)
        click(confirm)
        assertEquals(listOf("パスワードは半角英数・記号のうち2種類以上を組み合わせて、8桁以上で入力してください。", "生年月日を正しく入力してください。",
            "郵便番号を7桁で入力してください。", "職業を選択してください。"), toast()!!.split("\r\n"))
        // 確認用のパスワードが違う、18才未満で姉妹サイトのメルマガ
        fillForm(form, "そらいろ")
        form.findViewById<Spinner>(R.id.jobSpinner).setSelection(1)
        select(form, R.id.birthYearSpinner, "2015")
        form.findViewById<CheckBox>(R.id.mailMagaBcCB).isChecked = true
        form.findViewById<EditText>(R.id.repeatingPasswordET).setText("sky2024gx")
        click(confirm)
        // A birth year of 2015 makes the user under 18 for the sister-site newsletter check, and
        // the second password differs by one character.
        assertEquals(listOf("パスワードが一致しません。", "18才未満の方はBerry's Cafeのメルマガは受け取れません。"), toast()!!.split("\r\n"))

        // サーバーの確認: 使われているユーザーネーム、ひらがなでない答え
        fillForm(form, "山田はなこ")
        form.findViewById<CheckBox>(R.id.mailMagaBcCB).isChecked = false
        form.findViewById<EditText>(R.id.secretQuestionAnswerET).setText("sun")
        // The taken user name and the non-hiragana answer are caught only by the server, so the
        // test waits for the toast, and no member may be created.
        click(confirm)
        assertTrue(AppTest.waitUntil { toast()!!.startsWith("入力された") })
        assertEquals(listOf("入力されたユーザーネームは既に使われています。", "秘密の質問の答えは、ひらがなで入力してください。"), toast()!!.split("\r\n"))
        assertTrue(StandInServer.data.members.none { it.email == "sora@mail.example" })
    }

    @Test
    fun logOutFromSettingsList() {
        // ジョブ40: マイページ → 設定・その他 → ログアウト
        AppTest.login(app, "hanako")
        startMyPage()
        click(myPage().findViewById(R.id.settingLL))
        val list = (content() as SettingListFragment).requireView().findViewById<ListView>(R.id.listView)
        assertEquals(listOf("USER_INFO_ADMIN", "ABOUT_APP", "LOG_OUT"), rows(list))
        // Waits until the device is registered, then ties it to member 101, so the logout can be
        // seen resetting it to 0.
        assertTrue(AppTest.waitUntil { StandInServer.data.devices[uuid] != null })
        StandInServer.data.devices[uuid]!!.member = 101
        // Row 2 is LOG_OUT; the question dialog must be confirmed before anything changes.
        clickRow(list, 2)
        assertEquals(app.getString(R.string.log_out_question), shadowOf(dialog()).message)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(AppTest.waitUntil { !loginData.getBoolean("logined", true) })
        assertTrue(AppTest.waitUntil { toast() == app.getString(R.string.logged_out) })
        // Logout empties "id" and "uu" rather than removing them.
        assertEquals(listOf("", ""), listOf(loginData.getString("id", null), loginData.getString("uu", null)))
        assertTrue(StandInServer.requests.any { it.path == "/api/logOut" })
        // 通知の送信先は会員でなくなる
        assertTrue(AppTest.waitUntil { StandInServer.data.devices[uuid]?.member == 0 })
        AppTest.settle()
        // The settings list is rebuilt for a guest.
        assertEquals(listOf("USER_REGIST", "ABOUT_APP"), rows(list))

        // マイページはゲストの表示
        back()
        assertTrue(AppTest.texts(myPage()).containsAll(listOf("ゲスト", app.getString(R.string.login))))
    }

    @Test
    fun loginErrorForcesLogOutWithItsDialog() {
        // パスワードが変わった (サーバーが 40101 を返す) 会員がレビューを書こうとする
        AppTest.login(app, "hanako")
        // A token the server no longer accepts makes the next authenticated request fail.
        loginData.edit().putString("uu", "tok-before-change").commit()
        val loggedOut = record("logOut")
        // 前の強制ログアウトから4秒のうちはダイアログを出さないので、時計を進めておく
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        // Opening the review screen sends the request that the server rejects.
        val review = Robolectric.buildActivity(ReviewCreateActivity::class.java,
            Intent(app, ReviewCreateActivity::class.java).putExtra("bookId", 2)).setup().get()

        assertTrue(AppTest.waitUntil { loggedOut.isNotEmpty() })
        assertFalse(loginData.getBoolean("logined", true))
        assertEquals(app.getString(R.string.msg_pass_changed), shadowOf(dialog()).message)
        assertEquals(app.getString(R.string.dialog_title_pass_err), shadowOf(dialog()).title)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.settle()
        // Accepting the dialog also finishes the screen that sent the request.
        assertTrue(review.isFinishing)
    }

    @Test
    fun accountPagesRefreshTheWebSession() {
        // ジョブ40/41: Web のセッションが切れた会員が 登録情報管理 を開く
        AppTest.login(app, "hanako")
        startMyPage()
        click(myPage().findViewById(R.id.settingLL))
        // An expiry of 0 marks the web session as expired, so opening row 0 must call
        // /api/appLogin before the page loads.
        loginData.edit().putLong("webLoginExpireTime", 0).commit()
        clickRow((content() as SettingListFragment).requireView().findViewById(R.id.listView), 0)
        val webView = (content() as WebViewFragment).webView!!
        assertTrue(AppTest.waitUntil { url(webView) != null })
        assertTrue(url(webView)!!.endsWith("/myconf"))
        assertEquals("101", StandInServer.requests.last { it.path == "/api/appLogin" }.get("user_id"))
        // 新しいセッションの Cookie は開くページのホストに
        val session = StandInServer.data.sessions.entries.single { it.value == 101 }.key
        // The new session cookie is stored under COOKIE_DOMAIN for the loaded page's URL.
        assertTrue(CookieUtility.getCookies(Const.COOKIE_DOMAIN, url(webView)!!)!!.any { it.name == "NISESSID" && it.value == session })
        assertTrue(loginData.getLong("webLoginExpireTime", 0) > System.currentTimeMillis())

        // パスワード変更の完了ページ (開いたページの続き): サイトが渡した appClientUuid を保存し、次の通信も会員のまま
        val done = url(webView) + "/done?done=1"
        StandInServer.data.members.first { it.id == 101 }.token = "tok-hanako-new"
        CookieUtility.setCookie(done, "appClientUuid=tok-hanako-new")
        // Finishing a page whose cookies include appClientUuid makes the app copy that value into
        // "uu".
        shadowOf(webView).webViewClient.onPageFinished(webView, done)
        assertEquals("tok-hanako-new", loginData.getString("uu", null))
        // 値が "=" を含むクッキーは読まず、保存した値を削って上書きしない
        CookieUtility.setCookie(done, "appClientUuid=dG9r==")
        shadowOf(webView).webViewClient.onPageFinished(webView, done)
        assertEquals("tok-hanako-new", loginData.getString("uu", null))
        Robolectric.buildActivity(ReviewCreateActivity::class.java, Intent(app, ReviewCreateActivity::class.java).putExtra("bookId", 2)).setup()
        // The next API request carries the saved token as "up", and the member stays logged in.
        assertTrue(AppTest.waitUntil { StandInServer.requests.any { it.path == "/V2/review" && it.get("up") == "tok-hanako-new" } })
        AppTest.settle()
        assertTrue(loginData.getBoolean("logined", false))

        // プロフィール編集 (マイページ) とパスワード再設定 (ログイン画面) は内部ブラウザで
        back()
        // Goes back twice: from the web page to the settings list, then to my page.
        back()
        click(myPage().findViewById(R.id.profileEditLL))
        assertTrue(started().getStringExtra("url")!!.endsWith("/home/profile"))
        // Built without an intent, because only the forgot-password link is tested here.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login.findViewById(R.id.iforgotTV))
        val reset = shadowOf(login).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, reset.component!!.className)
        // Password reset opens the in-app browser at RESET_PASSWORD_URL.
        assertEquals(Const.RESET_PASSWORD_URL, reset.getStringExtra("url"))
    }

    @Test
    fun myPageShowsMemberAndOpensEachRow() {
        // ジョブ42: noichigo://mypage
        AppTest.login(app, "hanako")
        startMyPage()
        assertTrue(AppTest.waitUntil { AppTest.texts(myPage()).containsAll(listOf("山田はなこさん", "山田はなこさんへのお知らせ")) })
        // The badge counts come from the server's data for this member.
        assertEquals("2", myPage().findViewById<TextView>(R.id.noticeListCnt).text.toString())
        assertEquals("1", myPage().findViewById<TextView>(R.id.postCnt).text.toString())
        // 件数の無い基本情報 (戻るたびに読み直す) ではバッジを隠す
        StandInServer.broken["/api/basic-info.json"] = SimpleEntry(200, """{"data":{"login":true,"user_name":"山田はなこ"}}""")

        // その場の Web ページ
        for ((row, path) in listOf(R.id.aboutBookmarkRenewalRL to "/help/n217", R.id.favAuthorListTV to "/favoriteauthor/list",
                R.id.noticeListTV to "/writer/notice", R.id.postTV to "/message/receive")) {
            // Each row opens a WebViewFragment at URL_TOP plus the path in place, and back returns
            // to my page.
            click(myPage().findViewById(row))
            assertEquals(Const.URL_TOP + path, url((content() as WebViewFragment).webView))
            back()
        }
        assertTrue(AppTest.waitUntil { AppTest.texts(myPage()).contains("山田はなこさん") })
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.noticeListCnt, R.id.postCnt).map { myPage().findViewById<View>(it).visibility })
        // 内部ブラウザ、ストア
        for ((row, path) in listOf(R.id.bookshelfRL to "/bookmark-list", R.id.qaLL to "/help", R.id.profileEditLL to "/home/profile")) {
            click(myPage().findViewById(row))
            val next = started()
            assertEquals(BrowserActivity::class.java.name, next.component!!.className)
            assertEquals(Const.URL_TOP + path, next.getStringExtra("url"))
        }
        click(myPage().findViewById(R.id.storeReviewLL))
        // The store row opens the store's details URI with the app's package ID.
        assertEquals("market://details?id=jp.normerio.noichigo.ad", started().dataString)
        // 画面内の設定画面
        for ((row, screen) in listOf(R.id.pushNotificationSettingLL to PushNotificationSettingFragment::class.java,
                R.id.settingLL to SettingListFragment::class.java, R.id.feedbackLL to FeedbackFragment::class.java)) {
            // These rows swap the screen shown below the header in the home tab.
            click(myPage().findViewById(row))
            assertEquals(screen, content().javaClass)
            back()
        }
    }

    @Test
    fun pushNotificationTypesLoadAndSaveOnLeaving() {
        // ジョブ43: マイページ → プッシュ通知設定 (0x1 と 0x8000 を受け取る端末)
        startMyPage()
        // Waits for the device's first registration, then sets a known type for the screen to
        // load.
        assertTrue(AppTest.waitUntil { StandInServer.data.devices[uuid]?.type != null })
        StandInServer.data.devices[uuid]!!.type = 0x1 or 0x8000 or 0x3000
        click(myPage().findViewById(R.id.pushNotificationSettingLL))
        val setting = (content() as PushNotificationSettingFragment).requireView()
        // Resolves notificationCB1 to notificationCB11 by name, so boxes[i] is checkbox i + 1.
        val boxes = (1..11).map { setting.findViewById<CheckBox>(app.resources.getIdentifier("notificationCB$it", "id", app.packageName)) }
        // For this stored type, checkboxes 4 and 8 are expected to be on.
        assertEquals(listOf(4, 8), boxes.indices.filter { boxes[it].isChecked }.map { it + 1 })
        boxes[0].isChecked = true
        boxes[7].isChecked = false
        // ヘッダーの戻るで保存
        click(home().findFragmentById(R.id.headerContainer)!!.requireView().findViewById(R.id.backBtn))
        // Leaving through the header's back button saves the type, and my page shows again.
        assertTrue(AppTest.waitUntil { StandInServer.data.devices[uuid]!!.type == 0x40 or 0x1 or 0x3000 })
        assertEquals(MyMenuFragment::class.java, content().javaClass)
        // 設定を読めずに閉じた画面は、保存された設定を (すべてオフで) 上書きしない
        StandInServer.broken["/api/push-notification-type.json"] = SimpleEntry(500, "")
        click(myPage().findViewById(R.id.pushNotificationSettingLL))
        // When the saved type cannot be loaded, the screen closes at once and the stored type
        // stays the same.
        assertEquals(MyMenuFragment::class.java, content().javaClass)
        AppTest.settle()
        assertEquals(0x40 or 0x1 or 0x3000, StandInServer.data.devices[uuid]!!.type)
        StandInServer.broken.clear()

        // KARTE のプッシュのリンク noichigo://push-setting → 設定画面 (端末の通知はオフ)
        val push = Robolectric.buildActivity(PushActivity::class.java,
            Intent(app, PushActivity::class.java).putExtra("karteLink", "noichigo://push-setting")).create()
        // Set before start, so PushActivity runs while the task-root check returns false.
        shadowOf(push.get()).setIsTaskRoot(false)
        push.start().resume()
        val activity = Robolectric.buildActivity(PushNotificationSettingActivity::class.java, shadowOf(push.get()).nextStartedActivity).setup()
        val box3 = activity.get().findViewById<CheckBox>(R.id.notificationCB3)
        // CB1 being checked shows that the saved type has loaded.
        assertTrue(AppTest.waitUntil { activity.get().findViewById<CheckBox>(R.id.notificationCB1).isChecked })
        box3.isChecked = true
        // With system notifications off, leaving the screen asks first; the negative button still
        // closes the screen.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        click(activity.get().findViewById(R.id.backBtn))
        assertEquals(app.getString(R.string.please_set_on_for_notification), shadowOf(dialog()).message)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppTest.settle()
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()
        // After destroy, the saved type includes checkbox 3, which was checked before leaving.
        assertTrue(AppTest.waitUntil { StandInServer.data.devices[uuid]!!.type == 0x40 or 0x4 or 0x1 or 0x3000 })

        // 保存された設定が読めないまま閉じても、空のチェックで上書きしない
        StandInServer.broken["/api/push-notification-type.json"] = SimpleEntry(500, "")
        val failed = Robolectric.buildActivity(PushNotificationSettingActivity::class.java, Intent(app, PushNotificationSettingActivity::class.java)).setup()
        // When loading fails, this activity finishes by itself and saves nothing.
        assertTrue(AppTest.waitUntil { failed.get().isFinishing })
        failed.pause().stop().destroy()
        AppTest.settle()
        assertEquals(0x40 or 0x4 or 0x1 or 0x3000, StandInServer.data.devices[uuid]!!.type)
    }

    @Test
    fun feedbackIsSentAndThanked() {
        // ジョブ44: マイページ → ご意見・ご要望
        AppTest.login(app, "hanako")
        startMyPage()
        click(myPage().findViewById(R.id.feedbackLL))
        val view = (content() as FeedbackFragment).requireView()
        val body = view.findViewById<EditText>(R.id.feedbackET)
        click(view.findViewById(R.id.sendBtn))
        assertEquals("ご意見ご要望を入力してください。", toast())
        body.setText("あ".repeat(501))
        click(view.findViewById(R.id.sendBtn))
        assertEquals("ご意見ご要望は500文字以内で入力してください。", toast())
        // Neither the empty text nor the 501-character text may send a request.
        assertTrue(StandInServer.requests.none { it.path == "/api/feedback.json" })

        view.findViewById<CompoundButton>(R.id.bugRadio).isChecked = true
        body.setText("しおりが保存されません")
        click(view.findViewById(R.id.sendBtn))
        assertTrue(AppTest.waitUntil { StandInServer.data.feedbacks.isNotEmpty() })
        val sent = StandInServer.data.feedbacks.single()
        // The bug option is sent as type "2", together with the member ID, device ID and app
        // version.
        assertEquals(listOf("2", "しおりが保存されません", "101", uuid, "4.1.0"),
            listOf(sent["type"], sent["body"], sent["member"], sent["uid"], sent["appVersion"]))
        assertTrue(AppTest.waitUntil { shadowOf(dialog()).message == app.getString(R.string.feedback_dialog_message) })
        // Dismissing the thank-you dialog returns to my page.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTest.settle()
        assertEquals(MyMenuFragment::class.java, content().javaClass)
    }

    @Test
    fun aboutTheAppShowsVersionPagesAndLicences() {
        // ジョブ45: マイページ → 設定・その他 → このアプリについて
        startMyPage()
        click(myPage().findViewById(R.id.settingLL))
        // Row 1 is ABOUT_APP.
        clickRow((content() as SettingListFragment).requireView().findViewById(R.id.listView), 1)
        assertTrue(AppTest.texts((content() as AboutAppFragment).requireView()).contains("バージョン 4.1.0"))
        for (entry in listOf(AboutAppEnum.NI_TERMS_OF_SERVICE, AboutAppEnum.NI_CONTENTS_GUIDELINE, AboutAppEnum.NI_OPEN_SOURCE_LICENSE)) {
            val list = (content() as AboutAppFragment).requireView().findViewById<ListView>(R.id.listView)
            assertEquals(7, list.adapter.count)
            // 開いたページから戻っても一覧は一つ
            assertEquals(1, content().childFragmentManager.fragments.size)
            // Picks the row whose item is the entry, so the test does not rely on row order.
            clickRow(list, (0 until list.adapter.count).first { list.adapter.getItem(it) == entry })
            assertEquals(entry.url, url((content() as WebViewFragment).webView))
            back()
        }
    }

    @Test
    fun inAppBrowserButtons() {
        // ジョブ46: マイページの Q&A → 内部ブラウザ
        val browser = openQa()
        val webView = browser.findViewById<WebView>(R.id.webView)
        val page = url(webView)!!
        assertTrue(page.endsWith("/help"))

        // その他: URL をコピー、ブラウザで開く
        click(browser.findViewById(R.id.otherBtn))
        // Item 1 copies the page URL and shows a toast; item 0 opens the page in an outside
        // browser.
        shadowOf(dialog()).clickOnItem(1)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(page, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.copied), toast())
        click(browser.findViewById(R.id.otherBtn))
        shadowOf(dialog()).clickOnItem(0)
        val view = shadowOf(browser).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, page), listOf(view.action, view.dataString))

        // 引っぱって更新
        val refresher = browser.findViewById<SwipeRefreshLayout>(R.id.swipeRefresher)
        // mListener is a private field of SwipeRefreshLayout, reached by reflection to call
        // onRefresh the way a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // 戻る、進む: ページにフォームの変更がなければそのまま
        shadowOf(webView).pushEntryToHistory("$page/n1")
        // Two history entries let both back and forward move.
        shadowOf(webView).pushEntryToHistory("$page/n2")
        click(browser.findViewById(R.id.backBtn))
        // Back first loads a javascript: URL that asks the page whether its form changed; only the
        // answer leads to goBack.
        assertTrue(url(webView)!!.startsWith("javascript:Back.isChangedForm("))
        answerJs(webView, "Back", false)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        click(browser.findViewById(R.id.forwardBtn))
        answerJs(webView, "Forward", false)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        // 再読み込み: 変更があれば確認
        click(browser.findViewById(R.id.reloadBtn))
        // With the answer true, the app asks before reloading; confirming makes the second reload
        // after the pull.
        answerJs(webView, "Reload", true)
        assertEquals(app.getString(R.string.lost_form_if_reload) + "\n" + app.getString(R.string.are_you_sure), shadowOf(dialog()).message)
        System.gc() // 表示中のダイアログはアプリのどこからも持たれていない
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppTest.waitUntil { shadowOf(webView).reloadInvocations == 2 })

        // 画像の選択 (image/*)
        var chosen: Array<Uri>? = null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, NoParams)
        val chooser = shadowOf(browser).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(chooser.intent.action, chooser.intent.type))
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/7")))
        assertEquals("content://media/images/7", chosen!!.single().toString())

        // ページの confirm(): 戻るキーで閉じると「いいえ」と答える
        val confirm = JsResult(null)
        // Cancelling the confirm dialog, as the back key does, cancels the JsResult once the
        // looper idles.
        shadowOf(webView).webChromeClient.onJsConfirm(webView, page, "削除しますか？", confirm)
        dialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(confirm).wasCancelled())

        // 閉じる
        click(browser.findViewById(R.id.closeBtn))
        // Close asks the page like back does; the answer false finishes the browser.
        answerJs(webView, "Close", false)
        assertTrue(browser.isFinishing)
    }

    /** ファイル選択の指定 (アプリは読まない) */
    private object NoParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun browserLinksOpenTheirScreens() {
        // ジョブ46: 内部ブラウザのページのリンク
        val browser = openQa()
        val webView = browser.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // Q&A のページと同じホストのリンク
        val site = url(webView)!!.removeSuffix("/help")
        // Asserts that the app takes over the link, then returns the activity it started, or null.
        fun open(link: String): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            AppTest.settle()
            return shadowOf(browser).nextStartedActivity
        }

        assertEquals(FragmentContainerActivity::class.java.name, open("noichigo://ranking?activity=1")!!.component!!.className)
        val deepLink = open("noichigo://mypage")!!
        assertEquals(DeepLinkActivity::class.java.name, app.packageManager.resolveActivity(deepLink, 0)!!.activityInfo.name)
        // The book_id query value reaches the next screen as a string extra "bookId".
        assertEquals("3", open("$site/booknote/list?book_id=3")!!.getStringExtra("bookId"))
        val book = open("$site/read/page?book_id=1&page=5")!!
        assertEquals(listOf(BookPageActivity::class.java.name, "1", "5"),
            listOf(book.component!!.className, book.getStringExtra("bookId"), book.getStringExtra("pageNum")))
        assertEquals(SendEmailActivity::class.java.name, open("$site/signup")!!.component!!.className)
        val outside = open("https://www.other-site.example/page")!!
        assertEquals(listOf(Intent.ACTION_VIEW, "https://www.other-site.example/page"), listOf(outside.action, outside.dataString))
        // メールのリンク: メールアプリが無くても落ちない
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@novel-site.example"))
        shadowOf(app).checkActivities(false)
        // 同じサイトのページはその場で開く
        assertFalse(client.shouldOverrideUrlLoading(webView, "$site/help/n1"))

        // ログイン中で Web のセッションが切れていれば、ログインし直してから開く
        AppTest.login(app, "hanako")
        loginData.edit().putLong("webLoginExpireTime", 0).commit()
        // With the web session expired, the app logs in again, then loads the page with the new
        // session cookie of member 101.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$site/writer/notice"))
        assertTrue(AppTest.waitUntil { url(webView) == "$site/writer/notice" })
        val session = CookieUtility.getCookies(Const.COOKIE_DOMAIN, "$site/writer/notice")!!.first { it.name == "NISESSID" }.value
        assertEquals(101, StandInServer.data.sessions[session])
        // ログアウトのリンク
        assertTrue(client.shouldOverrideUrlLoading(webView, "$site/logout"))
        assertTrue(AppTest.waitUntil { !loginData.getBoolean("logined", true) })
        assertTrue(StandInServer.requests.any { it.path == "/api/logOut" })
        // ログインし直せない (パスワードが変わった) ときはログアウトしてページを開く
        AppTest.login(app, "hanako")
        loginData.edit().putString("uu", "tok-before-change").putLong("webLoginExpireTime", 0).commit()
        // When logging in again fails, the app logs the member out and still opens the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$site/message/receive"))
        assertTrue(AppTest.waitUntil { url(webView) == "$site/message/receive" })
        assertFalse(loginData.getBoolean("logined", true))

        // ログインのリンク: ログイン画面の戻るでブラウザも閉じる
        assertTrue(client.shouldOverrideUrlLoading(webView, "$site/login"))
        // The login link starts LoginActivity for a result; its back button finishes the browser
        // as well.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(browser).nextStartedActivityForResult.intent).setup().get()
        click(login.findViewById(R.id.backBtn))
        assertTrue(login.isFinishing)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun writerMenuOpensAfterLogIn() {
        // ジョブ47: ホームの noichigo://writer (ログインしていない)
        startMain()
        openLink("noichigo://writer")
        val intent = started()
        // The needToLogin extra marks a browser opened for a page that needs a member.
        assertTrue(intent.getBooleanExtra("needToLogin", false))
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        val webView = browser.findViewById<WebView>(R.id.webView)
        assertEquals(intent.getStringExtra("url"), url(webView))
        assertTrue(url(webView)!!.endsWith("/writer"))

        // サイトはログインページへ送る → ログイン画面 (結果を待つ)
        val site = intent.getStringExtra("url")!!.removeSuffix("/writer")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$site/login?return=writer"))
        val forResult = shadowOf(browser).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, forResult.intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, forResult.intent).setup().get()
        // Gives the login screen a calling activity, so its result has a caller to return to.
        shadowOf(login).setCallingActivity(browser.componentName)
        logIn(login, "hanako", "hanako2024")
        assertTrue(AppTest.waitUntil { login.isFinishing })
        assertEquals(app.getString(R.string.logged_in), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // ログインできたら作家メニューを読み直す
        shadowOf(browser).receiveResult(forResult.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
