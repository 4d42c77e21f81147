/*
 * Shows a book menu over the reader, built from intent extras that carry the book cover, optional
 * related books, the starting tab, the current page and the fan state. onCreate stacks four
 * content panels in one container and wires five icon buttons to onClick. activateTabView keeps
 * one panel visible and one tab icon selected, and records screen tracking. The bookmark icon and
 * a successful login result both save a bookmark at the page passed in, while a tap or downward
 * slide on the background closes the menu with RESULT_CANCELED and the fan state.
 */
package jp.normerio.noichigo.ad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.RelatedBookBean
import jp.normerio.noichigo.ad.listener.FlickTouchListener
import jp.normerio.noichigo.ad.utils.BookmarkUtil
import jp.normerio.noichigo.ad.utils.FavoriteAuthorUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.views.MenuChapterView
import jp.normerio.noichigo.ad.views.MenuCommentView
import jp.normerio.noichigo.ad.views.MenuInfoView
import jp.normerio.noichigo.ad.views.RelatedBookLL
import kotlin.properties.Delegates

class BookMenuActivity : RootActivity(), View.OnClickListener  {
    companion object {
        const val EXTRA_BOOKMENU_COVER: String = "BOOKMENU_COVER"
        const val EXTRA_BOOKMENU_RELATED_BOOK: String = "BOOKMENU_RELATED_BOOK"
        const val EXTRA_BOOKMENU_TAB_INDEX: String = "BOOKMENU_TAB_INDEX"
        const val EXTRA_BOOKMENU_CURRENT_PAGENO: String = "BOOKMENU_CURRENT_PAGENO"
        const val EXTRA_BOOKMENU_CURRENT_PAGEID: String = "BOOKMENU_CURRENT_PAGEID"
        const val EXTRA_BOOKMENU_IS_FAN_NOW: String = "BOOKMENU_IS_FAN_NOW"
        const val EXTRA_BOOKMENU_SECRET_PASSWORD: String = "BOOKMENU_SECRET_PASSWORD"
        /**
         * Length of the background fade-in in onResume, in milliseconds.
         */
        private const val MENU_DISPLAY_TIME: Int = 800
    }

    private lateinit var menuBg: View
    private var chapterView: MenuChapterView? = null
    private var commentView: MenuCommentView? = null
    private var infoView: MenuInfoView? = null
    private var relatedBookSV: ScrollView? = null
    private var book: CoverBean.DataBean.BookBean? = null
    private var secretPassword: String? = null

    private lateinit var indexIconView: ImageButton
    private lateinit var recommendIconView: ImageButton
    private lateinit var bookmarkIconView: ImageButton
    private lateinit var infoIconView: ImageButton
    private lateinit var commentIconView: ImageButton
    /**
     * Last icon passed to activateTabView, used to skip tracking when the same tab is tapped
     * again.
     */
    private var preSelectedIconView: View? = null
    override lateinit var screenInfo: TrackingManager.ScreenInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        this.window.statusBarColor = ContextCompat.getColor(this, R.color.transparency)

        // The related-book extra is optional, and a null value is passed on to RelatedBookLL as
        // is.
        val relatedBook:RelatedBookBean? = if (intent.getSerializableExtra(EXTRA_BOOKMENU_RELATED_BOOK) != null) intent.getSerializableExtra(EXTRA_BOOKMENU_RELATED_BOOK) as RelatedBookBean else null
        // The cover extra must be present, because a missing value fails the cast to the non-null
        // bean type that all four panels need.
        book = intent.getSerializableExtra(EXTRA_BOOKMENU_COVER) as CoverBean.DataBean.BookBean
        isFanNow = intent.getBooleanExtra(EXTRA_BOOKMENU_IS_FAN_NOW, false)
        secretPassword = intent.getStringExtra(EXTRA_BOOKMENU_SECRET_PASSWORD)

        setContentView(R.layout.activity_bookmenu)
        menuBg = findViewById(R.id.menuBackgroundView);
        // Taps and downward slides on the dimmed background close the menu through
        // BackViewFlickListener.
        menuBg.setOnTouchListener (BackViewFlickListener(this))

        val menuView = findViewById<ViewGroup>(R.id.menuView)

        // Panels are added in this order, and only activateTabView later decides which one is
        // visible.
        chapterView = MenuChapterView(this, book!!, secretPassword)
        menuView.addView(chapterView)

        infoView = MenuInfoView(this, book!!)
        menuView.addView(infoView)

        commentView = MenuCommentView(this, book!!)
        menuView.addView(commentView)

        // The related-book list is wrapped in a ScrollView so it can scroll: full width, with
        // height that fits its content.
        this.relatedBookSV = ScrollView(this)
        val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relatedBookSV!!.addView(RelatedBookLL(this, this, relatedBook), layoutParams)
        menuView.addView(relatedBookSV)

        indexIconView = this.findViewById(R.id.bookmenuicon01)
        recommendIconView = this.findViewById(R.id.bookMenuRelatedBookIB)
        bookmarkIconView = this.findViewById(R.id.bookmenuicon03)
        infoIconView = this.findViewById(R.id.bookmenuicon04)
        commentIconView = this.findViewById(R.id.bookmenuicon05)

        indexIconView.setOnClickListener(this)
        recommendIconView.setOnClickListener(this)
        bookmarkIconView.setOnClickListener(this)
        infoIconView.setOnClickListener(this)
        commentIconView.setOnClickListener(this)

        // Defaults to 1 (CHAPTER). BOOKMARK (3) or any unknown id matches no branch, so no tab is
        // activated and panel visibility stays as the views set it.
        val tabIndex: Int = intent.getIntExtra(EXTRA_BOOKMENU_TAB_INDEX, 1)
        if (tabIndex == BOOKMENU_TAB_INDEX.CHAPTER.id) {
            this.activateTabView(indexIconView, true)
        } else if (tabIndex == BOOKMENU_TAB_INDEX.KEYWORD.id) {
            this.activateTabView(recommendIconView, true)
        } else if (tabIndex == BOOKMENU_TAB_INDEX.INFO.id) {
            this.activateTabView(infoIconView, true)
        } else if (tabIndex == BOOKMENU_TAB_INDEX.COMMENT.id) {
            this.activateTabView(commentIconView, true)
        }

        // Must be assigned before onBookmarkTap reads it, since the notNull delegate throws when
        // read unset; with no extra, the bookmark goes to page 0.
        recentlyReadPage = intent.getIntExtra(EXTRA_BOOKMENU_CURRENT_PAGENO, 0)
        // A page id of 0 is stored as null, so 0 means no page id.
        recentlyReadPageId = intent.getIntExtra(EXTRA_BOOKMENU_CURRENT_PAGEID, 0).let { if (it == 0) null else it}
        // Reads the same extra as in the step above, so isFanNow ends with the same value.
        isFanNow = intent.getBooleanExtra(EXTRA_BOOKMENU_IS_FAN_NOW, false)
    }

    override fun onResume() {
        super.onResume()
        // Fades the background from transparent to opaque over MENU_DISPLAY_TIME, and fillAfter
        // keeps the final alpha.
        var anim = AlphaAnimation(0.0f, 1.0f).apply { duration = MENU_DISPLAY_TIME.toLong()
            fillAfter  = true }
        findViewById<View>(R.id.menuBackgroundView).startAnimation(anim);
        // Reloads the comment panel's cover on every resume, including the first one after
        // onCreate.
        commentView?.let { it.reloadCover() }
    }

    override fun onDestroy() {
        // Panel references are cleared here, so any later activateTabView call would fail on its
        // !! reads.
        chapterView = null
        relatedBookSV =  null
        infoView = null
        commentView = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 2 with RESULT_OK saves the bookmark, the same as tapping bookmarkIconView.
        if (requestCode == ACTIVITY_REQUEST_CODE_LOGIN) {
            if (Activity.RESULT_OK == resultCode) {
                onBookmarkTap()
            }
        } else if (requestCode == FavoriteAuthorUtil.REQUEST_CODE_FAVORITE_AUTHOR) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes the current fan state and the book's author id and name to the info
                // panel's favorite-author helper.
                infoView!!.favoriteAuthorUtil!!.processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
            }
        }
    }

    override fun onClick(v: View) {
        // Ignores the tap while the application-wide checker reports an event still running, so
        // rapid taps are not handled twice.
        if ((application as NoichigoApplication).doubleClickChecker.nowEventRunning())
            return

        // bookmarkIconView is not a tab. It saves a bookmark and leaves the tab selection unchanged.
        if (v === bookmarkIconView) {
            onBookmarkTap()
            return
        } else {
            activateTabView(v)
        }
    }

    private fun activateTabView (v: View, isFirstAccess: Boolean = false) {
        // Track only when switching to a different tab after the initial display
        val needTrack = !(isFirstAccess || preSelectedIconView == v)
        preSelectedIconView = v

        // The bookmark icon is never selected, because it is not a tab.
        indexIconView.isSelected = false
        recommendIconView.isSelected = false
        infoIconView.isSelected = false
        commentIconView.isSelected = false
        v.isSelected = true


        chapterView!!.visibility = View.GONE
        infoView!!.visibility = View.GONE
        commentView!!.visibility = View.GONE
        relatedBookSV!!.visibility = View.GONE

        // onClick and onCreate only pass one of the four tab icons, so exactly one branch below
        // assigns pageEnum before it is read.
        lateinit var pageEnum: TrackingManager.ScreenEnum
        if (v === indexIconView) {
            pageEnum = TrackingManager.ScreenEnum.BookMenuIndex
            chapterView!!.visibility = View.VISIBLE
        } else if (v === recommendIconView) {
            pageEnum = TrackingManager.ScreenEnum.BookMenuRecommend
            relatedBookSV!!.visibility = View.VISIBLE
        } else if (v === infoIconView) {
            pageEnum = TrackingManager.ScreenEnum.BookMenuInfo
            infoView!!.visibility = View.VISIBLE
            // Gives the info panel the activity's current fan state each time it is shown.
            infoView!!.isFanNow = isFanNow
        } else if (v === commentIconView) {
            pageEnum = TrackingManager.ScreenEnum.BookMenuComment
            commentView!!.visibility = View.VISIBLE
        }

        // screenInfo is replaced on every call, even when nothing is tracked, so it always matches
        // the visible tab.
        screenInfo = TrackingManager.ScreenInfo(pageEnum)

        if (needTrack) {
            screenInfo.track(this)

            // Author info opens also send an event with the author id as a string, the name and
            // the product count.
            if (v == infoIconView && book != null) {
                TrackingManager.sendEvent4Karte(TrackingManager.KarteEvent.OpenAuthorInfo,
                        mapOf(TrackingManager.KarteEventParam.AuthorId to book!!.memberId.toString(),
                              TrackingManager.KarteEventParam.AuthorName to book!!.userName,
                              TrackingManager.KarteEventParam.AuthorProductCount to book!!.authorProductCount))
            }
        }
    }

    private var recentlyReadPageId: Int? = null
    /**
     * Delegates.notNull throws IllegalStateException if read before onCreate assigns it.
     */
    private var recentlyReadPage: Int by Delegates.notNull<Int>()
    var isFanNow: Boolean = false

    /**
     * ブックマーク処理
     */
    private fun onBookmarkTap() {
        // Saves a bookmark for the page number received in the intent extras.
        BookmarkUtil(this, book!!).save(recentlyReadPage)
    }

    /**
     *  BookPagerActivityを閉じる
     */
    fun finishPager() {
        // The loop below walks the application's weak activity map in its key order. It stops
        // before the last key and after at most three entries. The third entry is finished only if
        // it is a SearchResultActivity; otherwise the method returns and leaves it in the map.
        // Each processed entry is removed, even if its weak reference was already cleared.
        if (application == null) return

        var weakActivityMap = (application as NoichigoApplication).weakActivityMap
        val keys = weakActivityMap.keys
        val itr = keys.iterator()

        val mapSize = keys.size
        var count : Int = 0
        while(itr.hasNext()) {
            count++

            if (count == mapSize) break;
            if (count > 3) break;

            val activity = weakActivityMap[itr.next()]!!.get()
            if (activity != null) {
                if (count == 3 && SearchResultActivity::class.java.name != activity.javaClass.name) {
                    return;
                }

                activity.callSuperFinish()
            }

            itr.remove()
        }
    }

    override fun finish() {
        // A zero-length fade to transparent hides the background at once, so only the menu_hide
        // exit transition is seen.
        var anim = AlphaAnimation(1.0f, 0.0f).apply { duration = 0
            fillAfter  = true }
        menuBg.startAnimation(anim);
        super.finish()
        // Must follow super.finish so the transition applies to this closing: no enter animation
        // and menu_hide as the exit.
        overridePendingTransition(0, R.anim.menu_hide)
    }

    /**
     * Ids match the values sent in EXTRA_BOOKMENU_TAB_INDEX.
     */
    enum class BOOKMENU_TAB_INDEX(val id: Int) {
        CHAPTER(1),
        KEYWORD(2),
        BOOKMARK(3),
        INFO(4),
        COMMENT(5)
    }

    private class BackViewFlickListener(activity: Activity) : FlickTouchListener() {
        /**
         * Held weakly so the listener does not keep a finished activity alive.
         */
        internal var activity:WeakReference<Activity> = WeakReference(activity)

        override fun onDownerSlide(v: View) {
            close()
        }

        override fun onTapped(v: View) {
            close()
        }

        /**
         * Left, right and upward slides do nothing.
         */
        override fun onLeftSlide(v: View) {
        }

        override fun onRightSlide(v: View) {
        }

        override fun onUpperSlide(v: View) {
        }

        private fun close() {
            (activity.get() as BookMenuActivity).let {
                // Returns the fan state under "isFanNow" even though the result is
                // RESULT_CANCELED, so the caller can update its state.
                val intent = Intent().apply { putExtra("isFanNow", it.isFanNow) }
                it.setResult(Activity.RESULT_CANCELED, intent)
                it.finish()
            }
        }
    }
}
