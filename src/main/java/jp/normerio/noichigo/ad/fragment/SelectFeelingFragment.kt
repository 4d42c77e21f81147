/*
 * Shows the list of feelings a search can be narrowed to and reports the tapped one back to the
 * previous screen. onCreateView builds one FeelingBean per entry of the companion feelingIds array
 * into dataList, hooks up SearchFeelingAdapter and puts a titled CommonHeaderFragment into the
 * header container. The adapter reads dataList through a weak reference to the fragment.
 * onItemClick turns the tapped position straight into feelingIds[position], so list positions,
 * dataList indices and feelingIds indices must stay in the same order. It sends the id as a local
 * broadcast and pops the parent back stack.
 */
package jp.normerio.noichigo.ad.fragment

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.Serializable
import java.lang.ref.WeakReference
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.beans.FeelingBean
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter

class SelectFeelingFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Tracking screen reported for this fragment, always SearchFeeling.
     */
    override var screenInfo: TrackingManager.ScreenInfo? =
        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.SearchFeeling)

    private var listView: ListView? = null
    private var adapter: SearchFeelingAdapter? = null
    /**
     * Filled only in onCreateView; index i holds the bean for feelingIds[i], which is also list
     * position i.
     */
    private val dataList = ArrayList<FeelingBean>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.activity_search_feeling, container, false)

        listView = rootView.findViewById(R.id.searchFeelingtListView)

        // Set before dataList is filled and with no notifyDataSetChanged afterwards; the adapter
        // reads dataList live in getCount, so the rows added below in this same call are seen when
        // the list asks for them.
        this.adapter = SearchFeelingAdapter(this)
        this.listView!!.adapter = adapter

        // one row per feeling; the leading null row means "no feeling selected". The rows of an
        // earlier view of this instance are dropped first, so a recreated view does not list
        // them twice.
        this.dataList.clear()
        for (i in feelingIds.indices) {
            val bean = FeelingBean()
            bean.feelingId = feelingIds[i]
            // The null row passes an empty string to the converter, which supplies its name.
            bean.feelingName = UtilConverter.getFeelingNameFromId(feelingIds[i]?.toString() ?: "", false)

            this.dataList.add(bean)
        }

        val fragmentTransaction = this.childFragmentManager.beginTransaction()
        val args = Bundle()
        val headerFragment = CommonHeaderFragment()
        args.putString(CommonHeaderFragment.ARG_TITLE, this.resources.getString(R.string.searchFeeling))
        // The header's back action uses the same parent fragment manager that onItemClick pops.
        headerFragment.fragmentManager4Back = this.parentFragmentManager
        headerFragment.arguments = args
        // replace: a header kept from an earlier view (back stack, rotation) is not stacked
        // under the new one
        fragmentTransaction.replace(
            R.id.headerContainer, headerFragment
        )
        fragmentTransaction.commit()

        this.listView!!.onItemClickListener = this

        return rootView
    }

    /**
     * Position maps straight to feelingIds: position 0 sends a null feeling, position 3 sends 3.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = this.activity
        if (activity != null) {
            // A tap that comes while nowEventRunning() reports true is ignored, and nothing is
            // broadcast or popped.
            if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                return
            }

            val fragmentManager = this.parentFragmentManager

            val broadCastIntent = Intent(LocalBroadcastActionEnum.SelectedFeeling4Search.actionName)
            // The cast to Serializable? picks the Serializable overload of putExtra, so the null
            // row can be sent too; a boxed Int is Serializable.
            broadCastIntent.putExtra(
                SearchFragment.Extra.Feeling.name,
                feelingIds[position] as Serializable?
            )
            LocalBroadcastManager.getInstance(activity.applicationContext)
                .sendBroadcast(broadCastIntent)

            // Local broadcasts are delivered on the main thread after this handler returns, so the
            // pop is queued before receivers see the feeling.
            fragmentManager.popBackStack()
        }
    }

    private class SearchFeelingAdapter(fragment: SelectFeelingFragment) : BaseAdapter() {
        /**
         * Weak, so the adapter does not keep the fragment alive; once it is gone, getCount gives 0
         * and getView gives null.
         */
        private val weakFragment: WeakReference<SelectFeelingFragment> = WeakReference(fragment)

        override fun getCount(): Int {
            return this.weakFragment.get()?.dataList?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return this.weakFragment.get()?.dataList?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val fragment = this.weakFragment.get()
            if (fragment == null) {
                return null
            } else {
                // No rows are built while the fragment is detached from its activity.
                val activity = fragment.activity ?: return null

                var view = convertView

                // A recycled row is reused as is; a new one is inflated only when the list passes
                // none.
                if (convertView == null) {
                    val inflater =
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    view = inflater.inflate(R.layout.row_search_feeling, null)
                }

                val bean = getItem(position) as FeelingBean?
                if (bean != null) {
                    val feelingNameTV = view!!.findViewById<TextView>(R.id.feelingNameTV)
                    val feelingIV = view.findViewById<ImageView>(R.id.feelingIV)

                    feelingNameTV.text = bean.feelingName
                    feelingIV!!.setImageBitmap(
                        BitmapFactory.decodeResource(
                            activity.resources,
                            UtilConverter.getFeelingIcon(if (bean.feelingId == null) "" else bean.feelingId.toString())
                        )
                    )
                }
                return view
            }
        }
    }

    companion object {
        private val feelingIds = arrayOf(
            null,
            1, 2, 3, 4, 5,
            6, 7, 8, 9, 10,
            11, 12, 13, 14, 15
        )
    }
}
