package jp.normerio.noichigo.ad

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.google.firebase.appindexing.builders.Indexables
import com.socdm.d.adgeneration.ADG
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.PagesBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.noichigo.ad.beans.CoverIndexBean
import jp.normerio.noichigo.ad.fragment.CharSettingDialogFragment
import jp.normerio.noichigo.ad.fragment.SecretPassInputDialogFragment
import jp.normerio.noichigo.ad.listener.KeywordDialogListener
import jp.normerio.noichigo.ad.utils.BookmarkUtil
import jp.normerio.noichigo.ad.utils.FavoriteAuthorUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import org.apache.commons.lang.StringUtils

/**
 * Book reading screen that listens to list scrolling, clicks, touches, the secret password dialog
 * and the text colour settings dialog.
 */
class BookPageActivity : RootActivity(), AbsListView.OnScrollListener, View.OnClickListener, SecretPassInputDialogFragment.PassInpDialogFragCallable, CharSettingDialogFragment.OnCharSettingChangeListener, View.OnTouchListener {

    private lateinit var charSettingDialogFragment: CharSettingDialogFragment
    private var secretPassword: String? = null
    private lateinit var coverWrapView: View
    private lateinit var adHeaderLL: LinearLayout
    private lateinit var adFooterLL: LinearLayout
    private var topBar: RelativeLayout? = null
    private var bottomBar: ViewGroup? = null
    private lateinit var coverView: View
    private var pagetask: ContentsDataRequestTask? = null
    private var pagesCallback = PagesCallback(this)
    private var rectangleAdg: ADG? = null
    private lateinit var listView: ListView
    private var coverDisp = false
    private var coverDisped = false
    private var gotMaxPageNum: Int = 0
    private var firstPageNum: Int = 0
    private var currentDispPage: Int = 0
    private var error: Int = 0
    private val favoriteAuthorCallBack = FavoriteAuthorCallBack(this)
    private var isFanNow = false
    private var book: CoverBean.DataBean.BookBean? = null
    private var bookId: String? = null
    private var logined: Boolean = false
    private var mem: String? = null
    private var up: String? = null
    private lateinit var coverIndexBean: CoverIndexBean
    private var videoWV: WebView? = null

    // 遷移復帰時用フィールド
    private var screenInfo: TrackingManager.ScreenInfo? = null
    /**
     * Copy of the screen info that request 52123 puts back when it returns.
     */
    private var backupScreenInfo: TrackingManager.ScreenInfo? = null

    private var bookmarkUtil: BookmarkUtil? = null
    private var webUri: Uri? = null
    private var isAppIndexingStart = false
    private var appUri: Uri? = null
    private var appTitle = ""
    private var appDescription = ""
    /**
     * Parameters for the cover request: mem, up and secret_password.
     */
    private val coverApiParamMap: MutableMap<String, Any?> = HashMap()
    private var lastPagesApiParams: MutableMap<String, Any?>? = null

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPause() {
        super.onPause()
        videoWV?.onPause()
        rectangleAdg?.pause() //広告
    }

    override fun onResume() {
        super.onResume()
        videoWV?.onResume()
        rectangleAdg?.start() //広告
    }

    public override fun onStart() {
        super.onStart()
        // Runs once per start, and only after title and description are non-blank. appIndex then
        // needs webUri to be set, or the !! throws.
        if (!isAppIndexingStart && StringUtils.isNotBlank(appTitle) && StringUtils.isNotBlank(appDescription)) {
            FirebaseAppIndex.getInstance().update(appIndex)
            val action = action
            FirebaseUserActions.getInstance().start(action)
            isAppIndexingStart = true
        }
    }

    private val appIndex: Indexable
        get() = Indexables.noteDigitalDocumentBuilder()
                .setName(appTitle)
                .setDescription(appDescription)
                .setUrl(webUri!!.toString())
                .build()

    private val action: Action
        get() = Actions.newView(appTitle, appUri.toString())

    /**
     * Ends the view action before super.onStop and clears the flag, so the next onStart starts it
     * again.
     */
    public override fun onStop() {
        if (isAppIndexingStart) {
            FirebaseUserActions.getInstance().end(action)
            isAppIndexingStart = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Clearing the reference stops any later pause or resume call from reaching the destroyed
        // WebView.
        if (videoWV != null) {
            videoWV!!.destroy()
            videoWV = null
        }
        super.onDestroy()
    }

    /**
     * Any returned data updates the fan state. A missing password keeps the stored one, and the
     * cover request gets the password only when it is non-empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var bundle: Bundle? = null
        if (data != null) {
            bundle = data.extras
            val isFanNow = bundle!!.getBoolean("isFanNow", false)
            setFanNow(isFanNow)
            val secretPassword = bundle.getString("secretPassword", null)
            if (secretPassword != null) {
                this.secretPassword = secretPassword
            }
            if (StringUtils.isNotEmpty(this.secretPassword)) {
                coverApiParamMap["secret_password"] = this.secretPassword!!
            }
        }
        when (requestCode) {
            // Restores the screen info saved before the transition and tracks it again, even when
            // no data came back. resultCode 100 carries the chosen chapter and reloads the page.
            52123 -> {
                setScreenInfo(
                        if (backupScreenInfo != null) backupScreenInfo else getScreenInfo())

                getScreenInfo()?.track(this)
                if (data == null) {
                    return
                }
                if (resultCode == 100) {
                    coverIndexBean = bundle!!.getSerializable("chapter") as CoverIndexBean
                    reloadPage()
                }
            }
            // After a successful return, saves a bookmark at the current page and refreshes the
            // login values.
            2 -> if (RESULT_OK == resultCode) {
                if (bookmarkUtil != null) {
                    bookmarkUtil!!.save(currentDispPage)
                }
                updateLoginState()
            }
            // Repeats the favourite author action once the other screen returns RESULT_OK.
            FavoriteAuthorUtil.REQUEST_CODE_FAVORITE_AUTHOR -> if (RESULT_OK == resultCode) {
                val favoriteAuthorUtil = FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                if (null != book) {
                    favoriteAuthorUtil.processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                    updateLoginState()
                }
            }
            else -> {
            }
        }
    }

    override fun onClick(v: View) {
        // Drops the click while another click event is still running, so rapid taps do not start
        // screens twice.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning()) return

        when (v.id) {
            R.id.settingIB -> showSettingDialog()
            R.id.closeBtn -> {
                val app = application as NoichigoApplication
                // When this is the only tracked activity, opens MainActivity first so closing does
                // not leave an empty task.
                if (app.weakActivityMap.size <= 1) {
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    startActivity(intent)
                }
                finish()
            }
            R.id.becomeFanBtn -> {
                if (book != null) {
                    FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                            .processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                }
            }
            R.id.cancelBtn -> charSettingDialogFragment.dismiss()
            R.id.finishBtn -> charSettingDialogFragment.dismiss()
            R.id.impressionNoteBtn -> {
                if (book != null) {
                    val intent = Intent(this, ImpressionNoteEditActivity::class.java)
                    intent.putExtra("bookId", book!!.id.toString())
                    intent.putExtra("bookTitle", book!!.name)
                    intent.putExtra("authorName", book!!.userName)
                    startActivity(intent)
                }
            }
            R.id.readSecretFanBtn -> {
                if (book != null) {
                    FavoriteAuthorUtil(this@BookPageActivity, favoriteAuthorCallBack)
                            .processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
                }
            }
            R.id.reviewBtn -> if (book != null) {
                // The reader's own book cannot be reviewed, so a centred toast is shown instead.
                if (book!!.reader.ownBook) {
                    val toast = Toast.makeText(BookPageActivity@ this, getString(R.string.cannot_write_review_to_your_book), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val intent = Intent(BookPageActivity@ this, ReviewCreateActivity::class.java)
                    intent.putExtra("bookId", book!!.id)
                    intent.putExtra("title", book!!.name)
                    intent.putExtra("authorName", book!!.userName)
                    startActivity(intent)
                }
            }
            R.id.easyImpressionBtn -> if (book != null) {
                // The reader's own book cannot be voted on, so a centred toast is shown instead.
                if (book!!.reader.ownBook) {
                    val toast1 = Toast.makeText(BookPageActivity@ this, getString(R.string.cannot_feeling_poll_to_your_book), Toast.LENGTH_SHORT)
                    toast1.setGravity(Gravity.CENTER, 0, 0)
                    toast1.show()
                } else {
                    val intent = Intent(BookPageActivity@ this, FeelingCountActivity::class.java)
                    intent.putExtra("bookId", book!!.id)
                    intent.putExtra("name", book!!.name)
                    intent.putExtra("authorName", book!!.userName)
                    intent.putExtra("road", BookMenuActivity::class.java.name)
                    startActivity(intent)
                }
            }
            R.id.keywordBtn1, R.id.keywordBtn2, R.id.keywordBtn3, R.id.keywordBtn4, R.id.keywordBtn5, R.id.keywordBtn6, R.id.keywordBtn7, R.id.keywordBtn8, R.id.keywordBtn9, R.id.keywordBtn10 -> {
                //クリックしたキーワード名を取得
                val keywordName = (v as Button).text.toString()
                //ダイアログのリスナー作成
                keywordDialogListener = KeywordDialogListener(this, keywordName)
                //ダイアログ表示
                val dialog: BooksDialog = BooksDialog.getNewInstance(
                        this, getString(R.string.confirm),
                        getString(R.string.menu_bookmenu_close_confirm),
                        getString(R.string.yes),
                        getString(R.string.no), keywordDialogListener!!
                )
                dialog.show()
            }
            R.id.showCoverBtn -> {
                // The button holds its comment text and read button as view tags under these ids.
                // The three views are always toggled together.
                val commentTV = v.getTag(R.id.coverCommentTV) as TextView
                val readBtn = v.getTag(R.id.readBookBtn) as Button
                val btn = v as Button
                if (commentTV.visibility == View.VISIBLE) {
                    commentTV.visibility = View.GONE
                    readBtn.visibility = View.GONE
                    btn.setText(R.string.show_cover)
                } else {
                    commentTV.visibility = View.VISIBLE
                    readBtn.visibility = View.VISIBLE
                    btn.setText(R.string.close_cover)
                }
            }
        }
    }

    private var keywordDialogListener: KeywordDialogListener? = null

    /**
     * Only opens once the book has loaded, because the dialog needs the book's text and background
     * colours.
     */
    private fun showSettingDialog() {
        if (book != null) {
            charSettingDialogFragment = CharSettingDialogFragment(this, book!!.textIntColor, book!!.backgroundIntColor)
            val fm = supportFragmentManager
            charSettingDialogFragment.show(fm, null)
        }
    }

    /**
     * Missing ids become empty strings, and mem and up are written to the cover parameters even
     * when logged out.
     */
    private fun updateLoginState() {
        val prefs = getSharedPreferences("loginData", Context.MODE_PRIVATE)
        logined = prefs.getBoolean("logined", false)
        mem = prefs.getString("id", "")
        up = prefs.getString("uu", "")
        coverApiParamMap["mem"] = mem
        coverApiParamMap["up"] = up
    }

    /**
     * Full screen shows the ad strips in place of the top and bottom bars. Exactly one of each
     * pair is visible at a time.
     */
    internal fun changeAdView(isFullScreen: Boolean) {
        if (isFullScreen) {
            topBar!!.visibility = View.GONE
            adHeaderLL.visibility = View.VISIBLE
            bottomBar!!.visibility = View.GONE
            adFooterLL.visibility = View.VISIBLE
        } else {
            topBar!!.visibility = View.VISIBLE
            adHeaderLL.visibility = View.GONE
            bottomBar!!.visibility = View.VISIBLE
            adFooterLL.visibility = View.GONE
        }
    }

    /**
     * coverDisped makes sure the cover header is added only once, and the header cannot be
     * selected. When coverDisp is false the cover is still added but its wrapper is hidden.
     */
    private fun getListView() {
        if (!coverDisped) {
            coverDisped = true
            listView.addHeaderView(coverView, null, false)
            if (!coverDisp) {
                coverWrapView.visibility = View.GONE
            }
        }
    }


    /**
     * Remembers the map itself, not a copy, so the entries added below also appear in
     * lastPagesApiParams. bookId is always sent; mem and up are sent only when logged in; the
     * secret password is sent whenever it is non-null.
     */
    private fun loadPages(apiParam: MutableMap<String, Any?>) {

        lastPagesApiParams = apiParam
        apiParam[PagesBean.ApiParam.BookId.value] = bookId
        val prefs = getSharedPreferences("loginData", MODE_PRIVATE)
        val loginFlg = prefs.getBoolean("logined", false)
        if (loginFlg) {
            apiParam[PagesBean.ApiParam.Mem.value] = prefs.getString("id", "")
            apiParam[PagesBean.ApiParam.Up.value] = prefs.getString("uu", "")
        }
        if (secretPassword != null) {
            apiParam["secret_password"] = secretPassword!!
        }

        // Every call replaces pagetask, so isActive checks only see the latest request.
        pagetask = ContentsDataRequestTask(this@BookPageActivity, apiParam)
        pagetask!!.setCallback(pagesCallback)
        pagetask!!.execute(BooksConstants.API_V2_URL + "pages")
    }

    /**
     * Loads pages after the highest page loaded so far, e.g. gotMaxPageNum 5 requests page 6. It
     * needs an earlier request (pagetask non-null) and is skipped while that request is still
     * running or once error is non-zero.
     */
    private fun additionalReading() {
        if (pagetask == null || pagetask!!.isActive) return
        if (error == 0) {
            val params: MutableMap<String, Any?> = HashMap()
            params[PagesBean.ApiParam.PageNumber.value] = gotMaxPageNum + 1
            loadPages(params)
        }
    }

    /**
     * Loads one page before the earliest loaded page, e.g. firstPageNum 4 requests page 3 with
     * limit 1. It skips only while a task is running, so unlike forward loading it also works
     * before any task exists.
     */
    private fun additionalReading4Back() {
        if (pagetask != null && pagetask!!.isActive) return
        firstPageNum--
        if (error == 0) {
            val params: MutableMap<String, Any?> = HashMap()
            params[PagesBean.ApiParam.PageNumber.value] = firstPageNum
            params[PagesBean.ApiParam.Limit.value] = 1
            loadPages(params)
        }
    }
}
