/*
 * Builds a panel of up to three related-book cards from a RelatedBookBean and handles taps on
 * them. The constructor inflates the view_recommend layout into this LinearLayout and fills one
 * card for each entry of the bean's data list. It spreads each book's keywords over ten buttons,
 * then hides cards, keyword rows and the whole panel according to the counts. Every clickable view
 * registers this object as its listener, and onClick routes by view id, reading back the book id
 * or sibling views stored as tags during setup. Book and keyword taps open a BooksDialog with a
 * newly built dialog listener, while the cover button toggles the cover text in place.
 */
package jp.normerio.noichigo.ad.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.books.commons.android.jackson.bean.RelatedBookBean
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.RootActivity
import jp.normerio.noichigo.ad.listener.KeywordDialogListener
import jp.normerio.noichigo.ad.listener.ReadBookDialogListener

/**
 * Takes the bean once at construction, and all display setup happens in init. The bean's data list
 * is read again in onClick to find a tapped book's name.
 */
class RelatedBookLL(context: Context, activity: RootActivity,private val relatedBookBean: RelatedBookBean?) : LinearLayout(context) , View.OnClickListener{

    /**
     * Held through a WeakReference, so this view alone does not keep the activity from being
     * collected. Each tap fetches it again.
     */
    private val weakActivity: WeakReference<RootActivity> = WeakReference(activity)
    /**
     * These two fields hold the listener built for the most recent keyword or book dialog, and
     * each tap replaces it.
     */
    private var keywordDialogListener: KeywordDialogListener? = null
    private var readBookDialogListener: ReadBookDialogListener? = null

    init {
        // Inflating with this as root and attaching attaches the layout's children to this view
        // and returns this view itself, so the cast below yields this same LinearLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.view_recommend, this)
        val ll = view as LinearLayout
        // With a null bean or a null data list nothing below runs, so every card, keyword row and
        // the panel keep whatever visibility the layout defines.
        if(relatedBookBean?.data != null)
        {
            // Captured before the loop, it drives the card hiding after the loop. It counts every
            // entry, including those past the third.
            val totalBookCount = relatedBookBean.data!!.size

            // Entry i fills card i+1. Entries from the fourth on have no card and are skipped, and
            // a card view that cannot be found also skips its entry.
            relatedBookBean.data!!.forEachIndexed { index: Int, data: RelatedBookBean.Data? ->
                val recommendArea: RelativeLayout?
                when (index) {
                    0 -> {
                        recommendArea = ll.findViewById<RelativeLayout>(R.id.recommendArea1)
                    }
                    1 -> {
                        recommendArea = ll.findViewById<RelativeLayout>(R.id.recommendArea2)
                    }
                    2 -> {
                        recommendArea = ll.findViewById<RelativeLayout>(R.id.recommendArea3)
                    }
                    else -> return@forEachIndexed
                }
                // Skipping here leaves that card untouched, but it is still shown or hidden by
                // totalBookCount below.
                if (recommendArea == null) {
                    return@forEachIndexed
                }
                val bookNameTV = recommendArea.findViewById<TextView>(R.id.bookNameTV)
                val authorNameTV = recommendArea.findViewById<TextView>(R.id.authorNameTV)
                val genreNameTV = recommendArea.findViewById<TextView>(R.id.genreNameTV)
                val pageCountTV = recommendArea.findViewById<TextView>(R.id.pageCountTV)
                val coverCommentTV =
                    recommendArea.findViewById<TextView>(R.id.coverCommentTV)
                val keywordLabelTV = recommendArea.findViewById<TextView>(R.id.keywordLabelTV)


                val readBookBtn = recommendArea.findViewById<Button>(R.id.readBookBtn)
                // The book id travels on the view as a tag keyed by R.id.bookId, and onClick reads
                // it back with a cast to Int.
                readBookBtn.setTag(R.id.bookId, data?.bookId)
                readBookBtn.setOnClickListener(this)
                val showCoverBtn = recommendArea.findViewById<Button>(R.id.showCoverBtn)
                // The cover button carries its own card's cover text and read button as tags, so
                // onClick can toggle the right card without searching the view tree.
                showCoverBtn.setTag(R.id.coverCommentTV, coverCommentTV)
                showCoverBtn.setTag(R.id.readBookBtn, readBookBtn)
                showCoverBtn.setOnClickListener(this)
                val bookLinkRL =
                    recommendArea.findViewById<RelativeLayout>(R.id.bookLinkRL)
                // The whole book link row opens the same read dialog as the read button, using the
                // same id tag.
                bookLinkRL.setTag(R.id.bookId, data?.bookId)
                bookLinkRL.setOnClickListener(this)
                //キーワード
                val keywordArea1 =
                    recommendArea.findViewById<LinearLayout>(R.id.keywordArea1)
                val keywordArea2 =
                    recommendArea.findViewById<LinearLayout>(R.id.keywordArea2)
                val keywordArea3 =
                    recommendArea.findViewById<LinearLayout>(R.id.keywordArea3)

                // Twelve buttons sit in three rows of four. The rows share the ids keywordBtn1 to
                // keywordBtn4, so each lookup is scoped to its row. Counting row by row gives
                // slots 0 to 11, and only slots 0 to 9 ever receive text or a click listener.
                val keywordArea1Btn1 = keywordArea1.findViewById<Button>(R.id.keywordBtn1)
                val keywordArea1Btn2 = keywordArea1.findViewById<Button>(R.id.keywordBtn2)
                val keywordArea1Btn3 = keywordArea1.findViewById<Button>(R.id.keywordBtn3)
                val keywordArea1Btn4 = keywordArea1.findViewById<Button>(R.id.keywordBtn4)
                val keywordArea2Btn1 = keywordArea2.findViewById<Button>(R.id.keywordBtn1)
                val keywordArea2Btn2 = keywordArea2.findViewById<Button>(R.id.keywordBtn2)
                val keywordArea2Btn3 = keywordArea2.findViewById<Button>(R.id.keywordBtn3)
                val keywordArea2Btn4 = keywordArea2.findViewById<Button>(R.id.keywordBtn4)
                val keywordArea3Btn1 = keywordArea3.findViewById<Button>(R.id.keywordBtn1)
                val keywordArea3Btn2 = keywordArea3.findViewById<Button>(R.id.keywordBtn2)
                val keywordArea3Btn3 = keywordArea3.findViewById<Button>(R.id.keywordBtn3)
                val keywordArea3Btn4 = keywordArea3.findViewById<Button>(R.id.keywordBtn4)

                bookNameTV.text = data?.bookName
                // The author, genre and page-count lines use string resources as format patterns
                // around the entry's values.
                authorNameTV.text =
                    String.format(
                        context.getString(R.string.issued_product_author),
                        data?.userName
                    )
                genreNameTV.text = String.format(context.getString(R.string.var_genre_name), data?.genreName)
                pageCountTV.text =
                    String.format(context.getString(R.string.var_page_count), data?.pageCount.toString())
                // The cover comment starts hidden, and the cover button in onClick toggles it.
                coverCommentTV.text = data?.cover
                coverCommentTV.visibility = View.GONE

                // A null keyword list leaves all keyword rows, buttons and the label as the layout
                // defines them. Only a non-null list, even an empty one, runs the hiding logic
                // below.
                val keywords = data?.keywords
                if (keywords != null) {
                    // Ends equal to the list size: 0 for an empty list, otherwise the last index
                    // plus one.
                    var keywordCount = 0

                    // Keyword k is written into slot k and every later slot up to slot 9, so each
                    // later keyword overwrites the earlier ones from its own slot on. In the end
                    // slot s shows keyword s if it exists, and otherwise the last keyword. With
                    // three keywords A, B and C, slots 0 to 2 show A, B and C, while slots 3 to 9
                    // show C and are hidden below. Keywords from index 10 on match no branch and
                    // are not shown.
                    keywords.forEachIndexed { keyIndex: Int, keyword: String? ->
                        when (keyIndex) {
                            0 -> {
                                keywordArea1Btn1.text = keyword
                                keywordArea1Btn2.text = keyword
                                keywordArea1Btn3.text = keyword
                                keywordArea1Btn4.text = keyword
                                keywordArea2Btn1.text = keyword
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword

                            }
                            1 -> {
                                keywordArea1Btn2.text = keyword
                                keywordArea1Btn3.text = keyword
                                keywordArea1Btn4.text = keyword
                                keywordArea2Btn1.text = keyword
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword

                            }
                            2 -> {
                                keywordArea1Btn3.text = keyword
                                keywordArea1Btn4.text = keyword
                                keywordArea2Btn1.text = keyword
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword

                            }
                            3 -> {
                                keywordArea1Btn4.text = keyword
                                keywordArea2Btn1.text = keyword
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword

                            }
                            4 -> {
                                keywordArea2Btn1.text = keyword
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword

                            }
                            5 -> {
                                keywordArea2Btn2.text = keyword
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword
                            }
                            6 -> {
                                keywordArea2Btn3.text = keyword
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword
                            }
                            7 -> {
                                keywordArea2Btn4.text = keyword
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword
                            }
                            8 -> {
                                keywordArea3Btn1.text = keyword
                                keywordArea3Btn2.text = keyword
                            }
                            9 -> {
                                keywordArea3Btn2.text = keyword
                            }
                        }
                        // Updated on every pass, so after the loop it holds the count the
                        // visibility rules below depend on.
                        keywordCount = keyIndex + 1
                    }
                    // A row is removed outright when no keyword reaches it. Row 3 needs at least 9
                    // keywords, row 2 at least 5 and row 1 at least 1. With 6 keywords, row 3
                    // becomes GONE while rows 1 and 2 stay.
                    if (keywordCount <= 8) {
                        keywordArea3.visibility = View.GONE
                    }
                    if (keywordCount <= 4) {
                        keywordArea2.visibility = View.GONE
                    }
                    // An empty list also hides the keyword label, so the card shows no keyword
                    // section at all.
                    if (keywordCount <= 0) {
                        keywordArea1.visibility = View.GONE
                        keywordLabelTV.visibility = View.GONE
                    }


                    // Within the rows that remain, slots at or beyond the count become INVISIBLE
                    // rather than GONE, so they keep their space in the row. With 6 keywords,
                    // slots 6 and 7 (row 2, buttons 3 and 4) become invisible. Slots 10 and 11,
                    // the last two buttons of row 3, are made invisible in every branch.
                    when (keywordCount) {
                        0 -> {
                            keywordArea1Btn1.visibility = View.INVISIBLE
                            keywordArea1Btn2.visibility = View.INVISIBLE
                            keywordArea1Btn3.visibility = View.INVISIBLE
                            keywordArea1Btn4.visibility = View.INVISIBLE
                            keywordArea2Btn1.visibility = View.INVISIBLE
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        1 -> {
                            keywordArea1Btn2.visibility = View.INVISIBLE
                            keywordArea1Btn3.visibility = View.INVISIBLE
                            keywordArea1Btn4.visibility = View.INVISIBLE
                            keywordArea2Btn1.visibility = View.INVISIBLE
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        2 -> {
                            keywordArea1Btn3.visibility = View.INVISIBLE
                            keywordArea1Btn4.visibility = View.INVISIBLE
                            keywordArea2Btn1.visibility = View.INVISIBLE
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        3 -> {
                            keywordArea1Btn4.visibility = View.INVISIBLE
                            keywordArea2Btn1.visibility = View.INVISIBLE
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        4 -> {
                            keywordArea2Btn1.visibility = View.INVISIBLE
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        5 -> {
                            keywordArea2Btn2.visibility = View.INVISIBLE
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        6 -> {
                            keywordArea2Btn3.visibility = View.INVISIBLE
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        7 -> {
                            keywordArea2Btn4.visibility = View.INVISIBLE
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        8 -> {
                            keywordArea3Btn1.visibility = View.INVISIBLE
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        9 -> {
                            keywordArea3Btn2.visibility = View.INVISIBLE
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                        // 10件以上 (11件目からはボタンが無い)
                        else -> {
                            // Ten or more keywords fill every slot from 0 to 9, which leaves only
                            // slots 10 and 11 to hide.
                            keywordArea3Btn3.visibility = View.INVISIBLE
                            keywordArea3Btn4.visibility = View.INVISIBLE
                        }
                    }

                    // Only the ten slots that can hold a keyword get this listener. Hidden ones
                    // are registered too, but an invisible button or one inside a GONE row
                    // receives no taps.
                    keywordArea1Btn1.setOnClickListener(this)
                    keywordArea1Btn2.setOnClickListener(this)
                    keywordArea1Btn3.setOnClickListener(this)
                    keywordArea1Btn4.setOnClickListener(this)
                    keywordArea2Btn1.setOnClickListener(this)
                    keywordArea2Btn2.setOnClickListener(this)
                    keywordArea2Btn3.setOnClickListener(this)
                    keywordArea2Btn4.setOnClickListener(this)
                    keywordArea3Btn1.setOnClickListener(this)
                    keywordArea3Btn2.setOnClickListener(this)
                }

            }


            //総冊数に応じて不要なエリアを非表示
            when (totalBookCount) {
                // Cards beyond the entry count are removed. One entry hides cards 2 and 3, two
                // entries hide card 3, and three or more keep all three.
                0 -> {
                    ll.findViewById<View>(R.id.recommendArea1).visibility = View.GONE
                    ll.findViewById<View>(R.id.recommendArea2).visibility = View.GONE
                    ll.findViewById<View>(R.id.recommendArea3).visibility = View.GONE
                }
                1 -> {
                    ll.findViewById<View>(R.id.recommendArea2).visibility = View.GONE
                    ll.findViewById<View>(R.id.recommendArea3).visibility = View.GONE
                }
                2 -> {
                    ll.findViewById<View>(R.id.recommendArea3).visibility = View.GONE
                }
            }

            //冊数が0なら表示しない
            if (totalBookCount == 0) {
                // Any non-zero count sets the panel VISIBLE explicitly, whatever visibility it had
                // before.
                ll.visibility = View.GONE
            } else {
                ll.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Every tap first passes a shared duplicate-event check and then dispatches by view id. A view
     * whose id matches no branch does nothing.
     */
    override fun onClick(v: View) {
        val application = weakActivity.get()!!.application as NoichigoApplication
        // When the application's doubleClickChecker reports nowEventRunning, this tap is ignored.
        if(application.doubleClickChecker.nowEventRunning()){return}

        // Returns without action if the activity has already been collected.
        val activity = weakActivity.get()?: return
        when (v.id) {
            R.id.bookLinkRL,R.id.readBookBtn ->
            {
                // This is the id set as a tag in init, which bookLinkRL and readBookBtn both
                // carry.
                val bookId = v.getTag(R.id.bookId) as Int
                // A null data list ends the tap here without opening a dialog.
                val dataList = relatedBookBean?.data ?: return
                // The name comes from a linear scan for the first entry whose bookId equals the
                // tapped id. If none matches, or that entry's name is null, the dialog gets this
                // empty name.
                var bookName = ""
                for (data in dataList) {
                    if(data.bookId == bookId )
                    {
                        data.bookName?.let { bookName = it }
                        break
                    }
                }
                // Stored in the field first, and that same instance is then handed to the dialog.
                readBookDialogListener = ReadBookDialogListener(activity,bookId.toString(),bookName)

                // Shows a yes/no confirmation with the confirm title and the bookmenu close
                // message. What happens on either answer is decided by ReadBookDialogListener.
                BooksDialog.getNewInstance(
                    activity,
                    context.getString(R.string.confirm),
                    context.getString(R.string.menu_bookmenu_close_confirm),
                    context.getString(R.string.yes),
                    context.getString(R.string.no),
                    readBookDialogListener as BooksDialogListener
                ).show()
            }
            R.id.showCoverBtn ->
            {
                // The sibling views come from the tags set in init, so each cover button only ever
                // touches its own card.
                val coverCommentTV = v.getTag(R.id.coverCommentTV) as TextView
                val readBookBtn = v.getTag(R.id.readBookBtn) as Button
                // Cover text and read button are shown and hidden together, and the button label
                // flips between show_cover and close_cover. The cover text starts GONE, so the
                // first tap reveals both.
                if (coverCommentTV.visibility == View.VISIBLE) {
                    coverCommentTV.visibility = View.GONE
                    readBookBtn.visibility = View.GONE
                    (v as Button).setText(R.string.show_cover)
                } else {
                    coverCommentTV.visibility = View.VISIBLE
                    readBookBtn.visibility = View.VISIBLE
                    (v as Button).setText(R.string.close_cover)
                }
            }
            // Keyword buttons are matched by id. In this layout their ids are keywordBtn1 to
            // keywordBtn4, repeated in each row, so all ten tappable slots land in this branch.
            R.id.keywordBtn1,
            R.id.keywordBtn2,
            R.id.keywordBtn3,
            R.id.keywordBtn4,
            R.id.keywordBtn5,
            R.id.keywordBtn6,
            R.id.keywordBtn7,
            R.id.keywordBtn8,
            R.id.keywordBtn9,
            R.id.keywordBtn10 ->
            {
                // The keyword is read back from the button's text, which is the text set in init.
                val keyword = (v as Button).text.toString()

                // The listener is built with this view's context, while the dialog itself is shown
                // on the activity.
                keywordDialogListener = KeywordDialogListener(context,keyword)

                // Uses the same confirmation dialog and strings as the book case, but the answer
                // goes to the keyword listener.
                BooksDialog.getNewInstance(
                    activity,
                    context.getString(R.string.confirm),
                    context.getString(R.string.menu_bookmenu_close_confirm),
                    context.getString(R.string.yes),
                    context.getString(R.string.no),
                    keywordDialogListener as BooksDialogListener
                ).show()
            }
        }
    }
}
