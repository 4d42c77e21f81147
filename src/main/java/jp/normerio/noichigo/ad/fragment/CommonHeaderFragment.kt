/*
 * Builds a header bar with a back button, a title and an optional action button, all configured
 * through fragment arguments. onAttach picks the back button listener, onCreateView reads the
 * arguments into the target-type fields, and onClick acts on those fields. The back button can
 * finish the activity, send a local broadcast, pop a back stack or step back in a web view. The
 * action button either sends a local broadcast or opens BookPageActivity at the cover page.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import jp.normerio.noichigo.ad.BookPageActivity
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.PushNotificationSettingActivity
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.Constants
import jp.normerio.noichigo.ad.utils.TrackingManager

class CommonHeaderFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * Argument keys read in onCreateView; the target types and broadcast actions are stored
         * under them as enum values, not strings.
         */
        const val ARG_TITLE = "title"
        const val ARG_ACTION_BTN_TEXT = "actionBtnText"
        const val ARG_VISIBILITY = "visibility"
        const val ARG_BACK_BTN_TARGET_TYPE = "backBtnTargetType"
        const val ARG_BACK_LOCAL_BROADCAST_ACTION = "backLocalBroadcastAction"
        const val ARG_ACTION_BTN_TARGET_TYPE = "actionBtnTargetType"
        const val ARG_LOCAL_BROADCAST_ACTION = "localBroadcastAction"
        const val ARG_BOOK_ID = "bookId"
    }

    private var backBtn: ImageButton? = null
    private var actionBtn: Button? = null
    private var headerTitleTV: TextView? = null
    override var screenInfo: TrackingManager.ScreenInfo? = null
    private var backBtnClickListener: View.OnClickListener? = null
    private var backBtnTargetType: BackBtnTargetType = BackBtnTargetType.Activity
    private var backLocalBroadcastAction: LocalBroadcastActionEnum? = null
    /**
     * When set, a back click pops this manager's back stack and backBtnTargetType is ignored.
     */
    internal var fragmentManager4Back: FragmentManager? = null
    private var actionBtnTargetType: ActionBtnTargetType? = null
    private var localBroadcastAction: LocalBroadcastActionEnum? = null
    private var bookId: Int? = null

    /**
     * Selects what the back button does in onClick; Activity is used when the argument is absent.
     */
    enum class BackBtnTargetType {
        Activity,
        Broadcast,
        Parent
    }

    /**
     * Read continues to opening BookPageActivity with bookId, while Broadcast sends
     * localBroadcastAction and returns.
     */
    enum class ActionBtnTargetType {
        Read,
        Broadcast
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_common_header, container, false)
        val bundle = arguments
        // Without arguments the views are never looked up, so the button fields stay null and no
        // listener, text or visibility is set here.
        if (bundle != null) {
            view.visibility = bundle.getInt(ARG_VISIBILITY, View.VISIBLE)
            backBtn = view.findViewById(R.id.backBtn)
            headerTitleTV = view.findViewById(R.id.headerTitleTV)
            actionBtn = view.findViewById(R.id.actionBtn)
            // onAttach runs before onCreateView, so backBtnClickListener is already chosen here,
            // even though the view fields were still null when onAttach tried to use them.
            backBtn!!.setOnClickListener(backBtnClickListener)
            headerTitleTV!!.text = bundle.getString(ARG_TITLE)
            backBtnTargetType = if (bundle.get(ARG_BACK_BTN_TARGET_TYPE) == null) {
                BackBtnTargetType.Activity
            } else {
                bundle.get(ARG_BACK_BTN_TARGET_TYPE) as BackBtnTargetType
            }
            // A missing action type leaves the action button with its layout visibility and no
            // listener from this method.
            actionBtnTargetType = bundle.get(ARG_ACTION_BTN_TARGET_TYPE) as ActionBtnTargetType?
            if (actionBtnTargetType != null) {
                actionBtn!!.setOnClickListener(this)
                actionBtn!!.visibility = View.VISIBLE
                // Falls back to the read_book string when no button text is given.
                actionBtn!!.text = bundle.getString(ARG_ACTION_BTN_TEXT, getString(R.string.read_book))
                if (actionBtnTargetType == ActionBtnTargetType.Broadcast) {
                    localBroadcastAction = bundle.get(ARG_LOCAL_BROADCAST_ACTION) as LocalBroadcastActionEnum?
                } else if (bundle.get(ARG_BOOK_ID) != null) {
                    bookId = bundle.getInt(ARG_BOOK_ID)
                }
            }
            backLocalBroadcastAction = bundle.get(ARG_BACK_LOCAL_BROADCAST_ACTION) as LocalBroadcastActionEnum?
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A PushNotificationSettingActivity host supplies its own back listener, and every other
        // host routes back clicks to onClick here; the listeners are set again in case the views
        // already exist.
        backBtnClickListener = if (context is PushNotificationSettingActivity) {
            context.backBtnListener
        } else {
            this
        }
        backBtn?.setOnClickListener(backBtnClickListener)
        actionBtn?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        activity?.let {
            // Clicks are dropped while the application's doubleClickChecker reports an event
            // running.
            if ((it.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                return
            }
            if (view == backBtn) {
                if (fragmentManager4Back != null) {
                    fragmentManager4Back?.popBackStack()
                    return
                }
                when (backBtnTargetType) {
                    BackBtnTargetType.Activity -> {
                        it.finish()
                    }
                    BackBtnTargetType.Broadcast -> {
                        // For LoginBackBtn the activity finishes and the broadcast is still sent
                        // afterwards.
                        if (backLocalBroadcastAction == LocalBroadcastActionEnum.LoginBackBtn) {
                            it.finish()
                        }
                        val intent = Intent(backLocalBroadcastAction?.actionName)
                        LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                    }
                    BackBtnTargetType.Parent -> {
                        var goBackFlg = false
                        val fragmentManager = parentFragmentManager
                        // Only the most recently added fragment in the parent manager is checked;
                        // if it is a WebViewFragment whose webView can go back, the web history
                        // steps back and the back stack is left alone.
                        val fragment = fragmentManager.fragments.last()
                        if (fragment is WebViewFragment) {
                            val wv = fragment.webView
                            if (wv != null) {
                                if (wv.canGoBack()) {
                                    goBackFlg = true
                                    wv.goBack()
                                }
                            }
                        }
                        if (!goBackFlg) {
                            fragmentManager.popBackStack()
                        }
                    }
                }

            } else if (view == actionBtn) {
                if (actionBtnTargetType != null) {
                    when (actionBtnTargetType!!) {
                        // Read has no branch of its own and continues to the BookPageActivity
                        // launch below.
                        ActionBtnTargetType.Read -> {
                        }
                        ActionBtnTargetType.Broadcast -> {
                            val intent = Intent(localBroadcastAction?.actionName)
                            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
                            return
                        }
                    }
                }
                // Opens the book at Constants.PAGE_NUMBER_COVER, passing bookId as a string extra.
                val intent = Intent(it, BookPageActivity::class.java)
                intent.putExtra("bookId", bookId.toString())
                intent.putExtra("pageNum", Constants.PAGE_NUMBER_COVER)
                startActivity(intent)
            }
        }
    }
}
