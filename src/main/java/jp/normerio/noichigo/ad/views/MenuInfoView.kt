/*
 * Builds the information panel shown on a book menu screen. The secondary constructor inflates the
 * layout and fills in the book's title, author, genre, page and character counts, views and last
 * update date from the given book. It then requests author info for the book's member ID and fills
 * in the author fields when the JSON reply arrives. The fan button toggles favorite-author status
 * through FavoriteAuthorUtil, whose reply reaches FavoriteAuthorCallBack; that callback flips
 * isFanNow, whose setter swaps the icon and copies the value to the activity. Only the secondary
 * constructor sets activity, book and mainView, which later code dereferences with !!.
 */
package jp.normerio.noichigo.ad.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.enums.HttpStatusCodeEnum
import jp.normerio.books.commons.android.jackson.bean.CoverBean
import jp.normerio.books.commons.android.jackson.bean.FavoriteAuthorBean
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.noichigo.ad.BookMenuActivity
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.SearchResultActivity
import jp.normerio.noichigo.ad.beans.AuthorInfoBean
import jp.normerio.noichigo.ad.enums.GenreEnum
import jp.normerio.noichigo.ad.utils.FavoriteAuthorUtil
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter
import jp.normerio.noichigo.ad.utils.Utility

import org.apache.commons.lang.StringUtils

/**
 * One click handler serves both the fan button and the info button area, dispatching on view id.
 */
class MenuInfoView(context: Context) : LinearLayout(context), View.OnClickListener {

    private val menuInfoDialogListener = MenuInfoDialogListener()
    private var activity: BookMenuActivity? = null
    private var favoriteAuthorCallBack: FavoriteAuthorCallBack? = null
    var favoriteAuthorUtil: FavoriteAuthorUtil? = null
    private var book: CoverBean.DataBean.BookBean? = null
    private var mainView: View? = null
    private var fanBtn: ImageButton? = null
    /**
     * Stays null until an author-info reply parses; setAuthorInfoData reads it.
     */
    private var author: AuthorInfoBean? = null

    /**
     * The callback is built before FavoriteAuthorUtil because the util takes it as its reply
     * handler.
     */
    constructor(activity: BookMenuActivity, book: CoverBean.DataBean.BookBean) : this(activity) {
        this.activity = activity

        this.favoriteAuthorCallBack = FavoriteAuthorCallBack(activity, book, this)
        this.favoriteAuthorUtil = FavoriteAuthorUtil(activity, this.favoriteAuthorCallBack!!)

        this.book = book

        // Inflating with this as parent but attachToRoot false gives the root proper layout
        // params; addView then attaches it exactly once.
        mainView = LayoutInflater.from(context).inflate(R.layout.view_bookmenu_info, this, false)
        addView(mainView!!)

        mainView!!.findViewById<TextView>(R.id.menu_info_title).text = book.name
        mainView!!.findViewById<TextView>(R.id.menu_info_author).text = book.userName + "/著"

        fanBtn = mainView!!.findViewById<ImageButton>(R.id.becomeFanBtn)
        fanBtn!!.setOnClickListener(this)

        mainView!!.findViewById<TextView>(R.id.menu_info_bookno).text =
                book.id.toString()
        // The sub-genre name, when not empty, is appended in parentheses, e.g. label "Romance"
        // with sub-genre "Office" becomes "Romance(Office)".
        var genreName = GenreEnum.valueOf(book.genre1.toInt()).label
        val subGenreName = UtilConverter.getSubgenreNameFromId(book.genre1.toString(),
                book.subGenre1.toString())
        if (!StringUtils.isEmpty(subGenreName)) {
            genreName = genreName + String.format("(%s)", subGenreName)
        }
        mainView!!.findViewById<TextView>(R.id.menu_info_genre).text = genreName
        mainView!!.findViewById<ImageView>(R.id.menu_info_genreIV).setImageResource(
                UtilConverter.getGenreIcon(book.genre1.toString()))
        var pageText = ""
        // The book's owner always sees the full page count, followed by a part-public page suffix
        // or a not-public marker; other readers see a single count.
        if (book.reader.ownBook) {
            // The ",d" flag inserts grouping separators, e.g. 12345 becomes "12,345" in a locale
            // that groups with commas.
            pageText += String.format(context.getString(R.string.bookmenu_cover_tatalpage),
                    String.format("%1\$,d", book.pageCount))

            if (book.isPartPublic(1)) {
                // The unescaped $ is still a literal here, because a comma cannot start a Kotlin
                // string template, so the pattern matches the escaped ones.
                pageText += String.format(context.getString(R.string.cover_part_page),
                        String.format("%1$,d", book.getPartPublicPage(1)))
            } else if (!book.isPublic(1)) {
                pageText += context.getString(R.string.not_public_with_brackets)
            }
        } else {
            /* 一般読者用表示 */
            if (book.isPartPublic(1)) {
                /* 一部公開 */
                if (BuildConfig.FLAVOR == "berrys" && book.isFameBc) {
                    /* 書籍の全ページ数を表示 */
                    pageText += String.format(context.getString(R.string.bookmenu_cover_tatalpage),
                            String.format("%1\$,d", book.pageCount))
                } else {
                    // A non-owner of a part-public book sees only the public page count, unless
                    // this is the berrys flavor and isFameBc is set.
                    pageText += String.format(context.getString(R.string.bookmenu_cover_tatalpage),
                            String.format("%1$,d", book.getPartPublicPage(1)))
                }
            } else {
                pageText += String.format(context.getString(R.string.bookmenu_cover_tatalpage),
                        String.format("%1\$,d", book.pageCount))
            }
        }

        mainView!!.findViewById<TextView>(R.id.menu_info_pageno).text = pageText

        // finished is nullable and forced with !!, so a null value throws here; unfinished books
        // lose every compound drawable on the page count.
        if (!book.finished!!) {
            mainView!!.findViewById<TextView>(R.id.menu_info_pageno)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Width 3 pads short numbers with leading spaces, e.g. 7 becomes "  7", while 1234 becomes
        // "1,234".
        mainView!!.findViewById<TextView>(R.id.menu_info_pvno).text =
                String.format("%1\$,3d", book.totalPv)

        // The character count mirrors the page-count rules: the owner sees the full count plus a
        // suffix, and other readers see either the public or the full count.
        var characterNoText = ""
        if (book.reader.ownBook) {
            characterNoText +=
                    String.format("%1\$,d", book.allTotalCharacterCount)
            if (book.isPartPublic(1)) {
                // totalCharacterCount is passed to the resource format string unformatted, unlike
                // the grouped counts elsewhere.
                characterNoText += String.format(context.getString(R.string.part_pub_char_number),
                        book.totalCharacterCount)
            } else if (!book.isPublic(1)) {
                characterNoText += context.getString(R.string.not_public_with_brackets)
            }
        } else {
            if (book.isPartPublic(1)) {
                if (BuildConfig.FLAVOR == "berrys" && book.isFameBc) {
                    /* 書籍の全文字数を表示 */
                    characterNoText +=
                            String.format("%1\$,d", book.allTotalCharacterCount)
                } else {
                    characterNoText +=
                            String.format("%1\$,d", book.totalCharacterCount)
                }
            } else {
                characterNoText +=
                        String.format("%1\$,d", book.allTotalCharacterCount)
            }
        }
        mainView!!.findViewById<TextView>(R.id.menu_info_totalcharno).text = characterNoText
        mainView!!.findViewById<TextView>(R.id.menu_info_lastupdate).text =
                SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(book.lastUpdated)
        mainView!!.findViewById<View>(R.id.menu_info_button_area).setOnClickListener(this)

        // The request runs asynchronously; AuthorInfoCallback is an inner class, so its reply
        // writes this view's author field.
        val param = HashMap<String, Any?>()
        param["member_id"] = book.memberId
        val task = ContentsDataRequestTask(activity, param)
        task.setCallback(AuthorInfoCallback())
        task.execute(BooksConstants.API_URL + "/api/author-info.json")
    }

    /**
     * Fields change only when the reply status equals OK; any other status leaves the author rows
     * as the layout defines them.
     */
    private fun setAuthorInfoData() {
        if (author != null) {
            if (author!!.status == HttpStatusCodeEnum.OK.value) {
                val authorData = author!!.data
                mainView!!.findViewById<TextView>(R.id.menu_info_memberno).text = authorData!!.member_id
                setAuthorInfoText(R.id.menu_info_gender, R.id.menu_info_gender_area, authorData.q1)
                setAuthorInfoText(R.id.menu_info_birth, R.id.menu_info_birth_area, authorData.q2)
                setAuthorInfoText(R.id.menu_info_selfintro, R.id.menu_info_selfintro_area, authorData.profile)
                // The five favorite_author fields are joined by newlines, skipping empty ones.
                // favorite_authors, when set, is then put directly in front, with no separator.
                var favAuthors: String? = listOf(authorData.favorite_author, authorData.favorite_author2, authorData.favorite_author3,
                        authorData.favorite_author4, authorData.favorite_author5).filter { StringUtils.isNotEmpty(it) }.joinToString("\n")
                // Example: favorite_authors "A" with the others "B" and "C" gives "AB\nC". If none
                // of the five is set, favorite_authors alone is used, and a null value hides the
                // row.
                favAuthors = if (StringUtils.isEmpty(favAuthors)) authorData.favorite_authors else authorData.favorite_authors.orEmpty() + favAuthors
                setAuthorInfoText(R.id.menu_info_favauthor, R.id.menu_info_favauthor_area, favAuthors)

                // Each logged name is labelled with the date it took effect: the first with
                // created_at, later ones with the previous log's created_at. Logs [x at t1, y at
                // t2], created_at t0 and current name z give
                // "x(初回登録:t0)\ny(変更1回目:t1)\nz(変更2回目:t2)".
                var usernameHistory = ""
                val histories = authorData.logs
                if (!histories.isNullOrEmpty()) {
                    var createdAt = authorData.created_at
                    var index = 0
                    for (history in histories) {
                        val number = if (index == 0) { "初回登録" } else {
                            String.format("変更%d回目", index)
                        }
                        if (StringUtils.isEmpty(usernameHistory)) {
                            usernameHistory = String.format("%s(%s:%s)", history.text, number, createdAt)
                        } else {
                            usernameHistory = String.format("%s\n%s(%s:%s)",
                                    usernameHistory, history.text, number, createdAt)
                        }
                        // createdAt moves forward only after use, so each entry carries its
                        // predecessor's change date.
                        createdAt = history.created_at
                        index += 1
                    }
                    // The current user_name is appended last, numbered by the count of logs; with
                    // no logs the history stays empty and its row is hidden.
                    usernameHistory = String.format("%s\n%s(変更%d回目:%s)",
                            usernameHistory, authorData.user_name, index, createdAt)
                }
                setAuthorInfoText(R.id.menu_info_usernamehistory, R.id.menu_info_usernamehistory_area,
                        usernameHistory)
            }
        }
    }

    /**
     * Null or empty text hides the whole row; otherwise a trailing newline is added. Nothing here
     * makes a hidden row visible again.
     */
    private fun setAuthorInfoText(id: Int, areaid: Int, text: String?) {
        if (StringUtils.isEmpty(text)) {
            mainView!!.findViewById<View>(areaid).visibility = View.GONE
        } else {
            mainView!!.findViewById<TextView>(id).text = text + "\n"
        }
    }

    /**
     * Hands the current fan state back in a cancelled result so the caller can still update, then
     * closes the menu activity.
     */
    private fun showGetError() {
        val toast = Toast.makeText(activity,
                activity!!.getString(R.string.menu_msg_failedtoget), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()

        val intent = Intent()
        intent.putExtra("isFanNow", activity!!.isFanNow)
        activity!!.setResult(Activity.RESULT_CANCELED, intent)
        activity!!.finish()
    }

    override fun onClick(view: View) {
        // Returns early while the application's double-click checker reports an event still
        // running, so rapid taps start at most one action.
        if ((activity!!.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }

        when (view.id) {
            R.id.becomeFanBtn -> {
                // The current state is passed so the util can choose between registering and
                // cancelling; the state itself changes only when FavoriteAuthorCallBack sees a
                // success reply.
                favoriteAuthorUtil!!.processFavoriteAuthor(isFanNow, book!!.memberId, book!!.userName)
            }
            R.id.menu_info_button_area -> {
                val dialog = BooksDialog.getNewInstance(activity!!,
                        activity!!.getString(R.string.confirm),
                        activity!!.getString(R.string.menu_bookmenu_close_confirm),
                        activity!!.getString(R.string.yes),
                        activity!!.getString(R.string.no),
                        menuInfoDialogListener)
                dialog.show()
            }
        }
    }

    /**
     * The setter keeps the button icon and the activity's copy of the value in step; the icon
     * update is skipped if fanBtn is unset, but activity!! throws if activity is unset.
     */
    var isFanNow = false
        set(value) {
            field = value
            if (fanBtn != null) {
                if (value) {
                    fanBtn!!.setImageResource(R.drawable.fan_icon_h)
                } else {
                    fanBtn!!.setImageResource(R.drawable.fan_icon)
                }
            }
            activity!!.isFanNow = value
        }

    private inner class AuthorInfoCallback : AsyncTaskCallback<String, Exception> {
        /**
         * If parsing throws, author keeps its previous value, null on a first reply, so the parse
         * error message is followed by showGetError closing the activity.
         */
        override fun onFinishTask(result: String?) {
            val mapper = ObjectMapper()
            try {
                author = mapper.readValue(result, AuthorInfoBean::class.java)
            } catch (e: IOException) {
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(activity!!)
            }

            if (author == null) {
                showGetError()
            } else {
                setAuthorInfoData()
            }
        }

        /**
         * A failed request shows an error but, unlike a null parse result, leaves the activity
         * open.
         */
        override fun onFailedTask(status: String?, err: Exception?) {
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }

    private inner class MenuInfoDialogListener : BooksDialogListener {
        /**
         * Yes opens a username search for the book's author, filtered by member ID, and then
         * closes the book menu pager.
         */
        override fun doPositiveClick() {
            val intent = Intent(activity, SearchResultActivity::class.java)
            intent.putExtra("searchKeyword", book!!.userName)
            intent.putExtra("searchType", SearchResultActivity.SEARCH_TYPE_USERNAME)
            intent.putExtra("searchFinish", false)
            intent.putExtra("searchMemberId",book!!.memberId)
            activity!!.startActivity(intent)
            activity!!.finishPager()
        }

        /**
         * No does nothing here.
         */
        override fun doNegativeClick() {
        }

    }

    /**
     * A nested class rather than an inner one, holding only weak references, so a reply arriving
     * after the activity or view is collected returns without acting.
     */
    private class FavoriteAuthorCallBack
    (activity: BookMenuActivity, private val book: CoverBean.DataBean.BookBean, menuInfoView: MenuInfoView) : AsyncTaskCallback<String, Exception> {
        private val weakActivity = WeakReference(activity)
        private val weakMenuInfoView = WeakReference(menuInfoView)
        // Status codes returned by the favorite-author API
        private val STATUS_NORMAL = 200
        // This status triggers the message telling the user they cannot be a fan of themselves.
        private val STATUS_SELF_ERR = 40501

        override fun onFinishTask(result: String?) {
            val activity = weakActivity.get() ?: return
            val menuInfoView = weakMenuInfoView.get() ?: return

            val mapper = ObjectMapper()
            try {
                val favoriteAuthor = mapper.readValue(result, FavoriteAuthorBean::class.java)
                if (favoriteAuthor.getStatus() == STATUS_NORMAL) {
                    // The direction is read from the activity's copy, which the isFanNow setter
                    // keeps equal to the view's state; a success reply inverts it.
                    if (activity.isFanNow) {
                        menuInfoView.isFanNow = false
                        val fanCancelMessage = R.string.cancel_fan_membership
                        val toast = Toast.makeText(activity, fanCancelMessage, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else {
                        menuInfoView.isFanNow = true
                        // The tracking event is sent only on registration, not on cancellation.
                        val params = mapOf(
                                TrackingManager.KarteEventParam.AuthorId to book.memberId.toString(),
                                TrackingManager.KarteEventParam.AuthorName to book.userName
                        )
                        TrackingManager.sendEvent4Karte(
                                TrackingManager.KarteEvent.FanRegistration, params)
                        val fanRegisteredMessage = R.string.registered_as_fan
                        val toast = Toast.makeText(activity, fanRegisteredMessage, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }

                } else if (favoriteAuthor.getStatus() == STATUS_SELF_ERR) {
                    val message = activity.getString(R.string.cannot_be_fan_yourself)
                    val toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    // Any other status shows an update failure and leaves the fan state unchanged.
                    val message = activity.getString(R.string.menu_msg_failedtoupdate)
                    val toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            } catch (e: IOException) {
                // A reply that cannot be parsed shows the parsing error message, leaves the fan
                // state as it was, and is not logged, unlike in AuthorInfoCallback.
                Utility.dispErrMsg4PersingErr(activity)
            }

        }

        // If the activity is already gone, the failure is dropped silently.
        override fun onFailedTask(status: String?, err: Exception?) {
            val activity = weakActivity.get() ?: return
            Utility.dispErrMsg4FailedTask(activity, err)
        }
    }
}
