/*
 * Shows the settings menu as a list whose rows depend on the "logined" flag in the "loginData"
 * shared preferences, and sends row taps to other screens or to a logout confirmation.
 * parseListData rebuilds the entries and a new adapter on every resume and again after a logout
 * finishes, while callAPI4List fetches nothing and reports the load as finished at once. The
 * screen-changing taps replace both the header container and the content area through the parent
 * fragment manager and push the pair onto the back stack. The adapter, the dialog listener and the
 * logout callback reach the fragment only through weak references, so they do nothing once it has
 * been collected. Both click handlers return early while the application's doubleClickChecker
 * reports an event running.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.callback.bean.JsonContentsWithCookies
import jp.normerio.books.commons.android.dialog.BooksDialog
import jp.normerio.books.commons.android.dialog.BooksDialogListener
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.SendEmailActivity
import jp.normerio.noichigo.ad.enums.SettingEnum
import jp.normerio.noichigo.ad.utils.Const
import jp.normerio.noichigo.ad.utils.LoginDataController
import jp.normerio.noichigo.ad.utils.TrackingManager

import androidx.fragment.app.FragmentManager

import java.lang.ref.WeakReference

class SettingListFragment : BaseListFragment(), AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Only parseListData assigns this list. The adapter and onItemClick dereference it with !!, so
     * they depend on parseListData having run first.
     */
    private var dataList: List<SettingEnum>? = null
    /**
     * Holds the latest logout confirmation; each LOG_OUT tap replaces it with a new instance.
     */
    private var logOutDialog: BooksDialog? = null

    override var screenInfo: TrackingManager.ScreenInfo? = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Setting)

    override fun onResume() {
        super.onResume()

        // Rebuilding on every resume, and not only once, lets the menu follow a login state that
        // changed while this screen was hidden.
        parseListData(null)
    }

    override fun callAPI4List() {
        // Passes null straight to the list callback, so the load counts as done without any
        // request.
        listApiCallback.onFinishTask(null)
    }

    override fun parseListData(result: String?) {
        val activity = activity
        if (activity != null) {
            // The menu depends on whether the user is logged in
            val preferences = activity.getSharedPreferences("loginData", Context.MODE_PRIVATE)
            val logined = preferences.getBoolean("logined", false)
            // A missing "logined" key reads as false, so a fresh install gets
            // getSettingEnum4NoLogin(); only a stored true selects the logged-in menu.
            dataList = if (logined) SettingEnum.getSettingEnum4Login() else SettingEnum.getSettingEnum4NoLogin()
            // A new adapter is built on each call and bound to the list, so rows always reflect
            // the dataList assigned just above.
            adapter = SettingListAdapter(this)
            // listView!! throws if this runs before the list view exists or after it is gone.
            listView!!.onItemClickListener = this
            listView!!.adapter = adapter
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = activity
        if (activity != null) {
            val application = activity.application as NoichigoApplication
            // Returns while another event is running, so a quick double tap cannot start two
            // transactions or open two dialogs.
            if (application.doubleClickChecker.nowEventRunning()) {
                return
            }

            var bundle: Bundle
            val manager: FragmentManager
            // Positions index dataList directly, and enum constants are compared by identity. Any
            // item not matched below, such as USER_REGIST, does nothing on a row tap; its row
            // reacts only through its button.
            if (this.dataList!![position] === SettingEnum.ABOUT_APP) {
                val nextHeader = CommonHeaderFragment()
                bundle = Bundle()
                // The new header shows the item's label, and its back button targets the parent.
                bundle.putString(CommonHeaderFragment.ARG_TITLE, SettingEnum.ABOUT_APP.label)
                bundle.putSerializable(
                    CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE,
                    CommonHeaderFragment.BackBtnTargetType.Parent
                )
                nextHeader.arguments = bundle
                val transitFragment = AboutAppFragment()
                manager = parentFragmentManager
                val transaction = manager.beginTransaction()
                transaction.replace(R.id.headerContainer, nextHeader)
                transaction.replace(R.id.contentBelowHeader, transitFragment)
                // Both replacements share one back-stack entry, so a single back press restores
                // the list and its original header together.
                transaction.addToBackStack(AboutAppFragment::class.java.name)
                transaction.commit()
            } else if (this.dataList!![position] === SettingEnum.USER_INFO_ADMIN) {
                manager = parentFragmentManager
                val transaction = manager.beginTransaction()

                val nextHeader = CommonHeaderFragment()
                bundle = Bundle()
                bundle.putString(CommonHeaderFragment.ARG_TITLE, SettingEnum.USER_INFO_ADMIN.label)
                bundle.putSerializable(
                    CommonHeaderFragment.ARG_BACK_BTN_TARGET_TYPE,
                    CommonHeaderFragment.BackBtnTargetType.Parent
                )
                nextHeader.arguments = bundle
                val transitFragment = WebViewFragment()
                bundle = Bundle()
                bundle.putBoolean(WebViewFragment.ARG_ALLOW_INTERNAL_TRANSITION, true)
                // The web page opens at Const.REGIST_INFO_EDIT with internal navigation allowed,
                // the overlay hidden and tracking reported as AccountManagement.
                bundle.putString(WebViewFragment.ARG_URL, Const.REGIST_INFO_EDIT)
                bundle.putBoolean(WebViewFragment.ARG_OVERLAY_HIDDEN, true)
                bundle.putSerializable(
                    WebViewFragment.ARG_TRACKING_SCREEN,
                    TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.AccountManagement)
                )
                transitFragment.arguments = bundle
                transaction.replace(R.id.headerContainer, nextHeader)
                // The "WebViewFragment" tag lets other code find this fragment with
                // findFragmentByTag.
                transaction.replace(
                    R.id.contentBelowHeader,
                    transitFragment,
                    "WebViewFragment"
                )
                transaction.addToBackStack(WebViewFragment::class.java.name)
                transaction.commit()
            } else if (this.dataList!![position] === SettingEnum.LOG_OUT) {
                // The listener holds this fragment weakly, so a dialog outliving the screen does
                // not keep the fragment alive.
                logOutDialog = BooksDialog.getNewInstance(
                    activity,
                    activity.getString(R.string.confirm),
                    activity.getString(R.string.log_out_question),
                    activity.getString(R.string.yes),
                    activity.getString(R.string.no),
                    LogOutDialogListener(this)
                )
                if (logOutDialog != null) {
                    logOutDialog!!.show()
                }
            }
        }
    }

    /**
     * Synchronized on the fragment instance, so two onClick calls cannot overlap.
     */
    @Synchronized
    override fun onClick(v: View) {
        val activity = activity
        if (activity != null) {
            val application = activity.application as NoichigoApplication
            if (application.doubleClickChecker.nowEventRunning()) {
                return
            }

            // Only the register button is handled. The adapter attaches this listener to it on
            // USER_REGIST rows.
            if (v.id == R.id.registerBtn) {
                val intent = Intent(activity, SendEmailActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Reads the fragment's dataList through a weak reference, so the adapter reports an empty list
     * once the fragment is gone.
     */
    private class SettingListAdapter constructor(fragment: SettingListFragment) :
        BaseAdapter() {
        private val weakFragment: WeakReference<SettingListFragment> = WeakReference(fragment)

        override fun getCount(): Int {
            val fragment = weakFragment.get() ?: return 0
            return fragment.dataList!!.size
        }

        override fun getItem(position: Int): Any? {
            val fragment = weakFragment.get() ?: return null
            return fragment.dataList!![position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val fragment = weakFragment.get()
            if (fragment != null) {
                val activity = fragment.activity
                if (activity != null) {
                    var mConvertView = convertView
                    if (mConvertView == null) {
                        val mInflater = activity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE
                        ) as LayoutInflater
                        // With a null root, the row's own root layout parameters are dropped, and
                        // the parent list supplies defaults.
                        mConvertView = mInflater.inflate(R.layout.row_setting, null)
                    }

                    val item = getItem(position) as SettingEnum?
                    if (item != null) {
                        val registerLL = mConvertView!!.findViewById<LinearLayout>(R.id.userRegistrationLL)
                        val settingNameTV = mConvertView.findViewById<TextView>(R.id.settingNameTV)
                        // Recycled rows may come from either kind, so each branch sets both
                        // visibilities. Otherwise a reused row could show the register layout and
                        // the name at the same time.
                        if (item === SettingEnum.USER_REGIST) {
                            registerLL.visibility = View.VISIBLE
                            settingNameTV.visibility = View.GONE

                            val registerBtn = mConvertView.findViewById<Button>(R.id.registerBtn)
                            // The listener is set again on every bind because the button belongs
                            // to a possibly recycled row.
                            registerBtn.setOnClickListener(fragment)
                        } else {
                            registerLL.visibility = View.GONE
                            settingNameTV.visibility = View.VISIBLE
                            settingNameTV.text = item.label
                        }
                    }
                    return mConvertView
                }
            }
            // Returns null when the fragment or its activity is gone.
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

    }

    /**
     * Runs the logout only when the user confirms. The callback is built once at construction and
     * is reused for every positive click.
     */
    private class LogOutDialogListener internal constructor(fragment: SettingListFragment) :
        BooksDialogListener {
        private var controller: LoginDataController? = null
        private val weakFragment: WeakReference<SettingListFragment> = WeakReference(fragment)
        private val apiCallback: LogOutAPICallback = LogOutAPICallback(fragment)

        override fun doPositiveClick() {
            val fragment = weakFragment.get()
            if (fragment != null) {
                val activity = fragment.activity
                if (activity != null) {
                    // Builds a new controller on each confirmation and keeps it in a field while
                    // the logout runs.
                    controller = LoginDataController.getNewInstance(activity)
                    controller!!.logOut(apiCallback)
                }
            }
        }

        override fun doNegativeClick() {
            // NOP
        }

        private class LogOutAPICallback internal constructor(fragment: SettingListFragment) :
            AsyncTaskCallback<JsonContentsWithCookies, Exception> {
            private val weakFragment: WeakReference<SettingListFragment> = WeakReference(fragment)

            /**
             * Re-reads the login flag and rebuilds the menu. Nothing happens if the fragment has
             * been collected.
             */
            override fun onFinishTask(result: JsonContentsWithCookies?) {
                val fragment = weakFragment.get()
                fragment?.parseListData(null)
            }

            /**
             * On failure the menu is left as it was, and the user gets no message.
             */
            override fun onFailedTask(status: JsonContentsWithCookies?, err: Exception?) {
                // NOP
            }
        }
    }
}
