/*
 * Shows a fixed list of about-app entries and opens the chosen one in a WebViewFragment. Nothing
 * is fetched: callAPI4List hands a null result straight to the base class callback, which runs
 * parseListData, then notifies the adapter and hides the progress view. parseListData picks the
 * entries by build flavor, builds the adapter and wires the click listener. A tap builds
 * WebViewFragment arguments from the AboutAppEnum entry and swaps the page in through the parent
 * fragment's manager, with a back stack entry. The adapter reaches dataList through a weak
 * reference to the fragment.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import jp.normerio.books.commons.android.enums.SiteKbnEnum
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.enums.AboutAppEnum
import jp.normerio.noichigo.ad.utils.TrackingManager
import java.lang.ref.WeakReference

/**
 * アプリ説明書等へのリンク一覧表示
 */

class AboutAppListFragment : BaseListFragment(), AdapterView.OnItemClickListener {

    /** リストデータ  */
    private var dataList: List<AboutAppEnum>? = null

    override var screenInfo: TrackingManager.ScreenInfo? = null

    /**
     * The entries are local, so loading completes at once and synchronously with a null result,
     * which parseListData ignores.
     */
    internal override fun callAPI4List() {
        this.listApiCallback.onFinishTask(null)
    }

    internal override fun parseListData(result: String?) {
        // The site kind comes from the build flavor: "noichigo" loads the NI entries and "berrys"
        // the BC entries.
        if (BuildConfig.FLAVOR == "noichigo") {
            this.dataList = AboutAppEnum.getAboutAppEnums(SiteKbnEnum.NI)
        } else if (BuildConfig.FLAVOR == "berrys") {
            this.dataList = AboutAppEnum.getAboutAppEnums(SiteKbnEnum.BC)
        }
        this.adapter = AboutAppAdapter(this)
        // listView was set in onCreateView, which runs before onActivityCreated triggers this
        // method.
        this.listView!!.onItemClickListener = this
        this.listView!!.adapter = this.adapter
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        activity?.let { activity ->
            parentFragment?.let { parentFragment ->

                val app = activity.application as NoichigoApplication
                // A tap is dropped while another tap's handling is still running, so a quick
                // double tap opens one page.
                if (app.doubleClickChecker.nowEventRunning()) {
                    // 他のタップ処理実行中は処理を抜ける
                    return
                }
                // リストから選択されたアイテムの取得
                val aae = dataList!![position]

                // The parent's manager is used so the WebView replaces the whole AboutAppFragment
                // in contentBelowHeader, not just the child list container.
                val transaction = parentFragment.parentFragmentManager.beginTransaction()

                val bundle = Bundle()
                // トラッキング用画面情報
                bundle.putSerializable(WebViewFragment.ARG_TRACKING_SCREEN, aae.screenInfo)
                // The page gets a back button and may follow links inside the WebView.
                bundle.putBoolean(WebViewFragment.ARG_BACK_BTN_FLG, true)
                bundle.putBoolean(WebViewFragment.ARG_ALLOW_INTERNAL_TRANSITION, true)
                // コンテンツURL
                bundle.putString(WebViewFragment.ARG_URL, aae.url)
                // WebView画面に遷移
                val f = WebViewFragment()
                f.arguments = bundle
                // The tag lets other code look this fragment up by name.
                transaction.replace(R.id.contentBelowHeader, f, "WebViewFragment")

                // Back pops this entry and the about screen returns; its view is rebuilt, and a
                // new list is loaded.
                transaction.addToBackStack("aboutAppContents")
                transaction.commit()
            }
        }
    }

    /** アプリについて一覧アダプタ */
    private class AboutAppAdapter(fragment: AboutAppListFragment) : BaseAdapter() {

        /**
         * A weak reference keeps the adapter from holding the fragment alive on its own.
         */
        private var weakFragment = WeakReference<AboutAppListFragment>(fragment)

        override fun getCount(): Int {
            weakFragment.get()?.let {
                // dataList is read live, so the count follows whatever parseListData last set.
                return it.dataList!!.size
            }
            return 0
        }

        override fun getItem(position: Int): Any {
            weakFragment.get()?.let {
                return it.dataList!![position]
            }
            return Any()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Row views are reused when the list passes one in; otherwise row_about_app is inflated
         * without a parent. Only the label text is bound.
         */
        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View? {
            weakFragment.get()?.let {
                it.activity?.let { activity ->
                    var convertView = _convertView
                    if (convertView == null) {
                        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        convertView = inflater.inflate(R.layout.row_about_app, null)
                    }

                    convertView!!.findViewById<TextView>(R.id.settingNameTV).text =
                            (getItem(position) as AboutAppEnum).label
                    return convertView
                }
            }
            return null
        }
    }
}
