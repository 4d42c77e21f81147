/*
 * Shows the list of genres a search can be narrowed to and reports the tapped one back to the
 * previous screen. onCreateView picks the genre id order from the build flavor, builds one
 * GenreBean per id into dataList, hooks up SearchGenreAdapter and puts a titled
 * CommonHeaderFragment into the header container. The adapter reads dataList through a weak
 * reference to the fragment and keeps one row view per position. onItemClick maps the tapped
 * position straight to genreIds[position], sends it as a local broadcast and pops the parent back
 * stack. Positions, dataList indices and genreIds indices must stay in the same order.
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
import jp.normerio.noichigo.ad.BuildConfig
import jp.normerio.noichigo.ad.NoichigoApplication
import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.beans.GenreBean
import jp.normerio.noichigo.ad.enums.LocalBroadcastActionEnum
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter

class SelectGenreFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Assigned in onCreateView, and only for the flavors "noichigo" and "berrys"; for any other
     * flavor it stays null.
     */
    private var genreIds: Array<Int?>? = null
    /**
     * Tracking screen reported for this fragment, always SearchGenre.
     */
    override var screenInfo: TrackingManager.ScreenInfo? =
        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.SearchGenre)

    private var listView: ListView? = null
    private var adapter: SearchGenreAdapter? = null
    /**
     * Index i holds the bean for genreIds[i], which is also list position i.
     */
    private val dataList = ArrayList<GenreBean>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.activity_search_genre, container, false)

        // genre order differs per app flavor
        if (BuildConfig.FLAVOR == "noichigo") {
            // The same ids appear in a different order per flavor, so a position means a different
            // genre: position 4 is genre 7 here but genre 4 under berrys.
            genreIds = arrayOf<Int?>(
                null, 1, 2, 3, 7, 4, 6,
                12, 14, 10, 9, 13,
                99
            )
        } else if (BuildConfig.FLAVOR == "berrys") {
            genreIds = arrayOf<Int?>(
                null, 1, 7, 12, 4, 2, 3,
                6, 14, 10, 9, 13,
                99
            )
        }

        listView = rootView.findViewById(R.id.searchGenreListView)

        // The adapter is attached while dataList is still empty; notifyDataSetChanged below makes
        // the list read the filled data.
        setAdapters()

        // one row per genre; the leading null row means "no genre selected". The rows of an
        // earlier view of this instance are dropped first, so a recreated view does not list
        // them twice.
        this.dataList.clear()
        for (i in genreIds!!.indices) {
            val bean = GenreBean()
            bean.genreId = genreIds!![i]
            // The null row passes an empty string to the converter, which supplies its name.
            bean.genreName = UtilConverter.getSearchGenreNameFromId(genreIds!![i]?.toString() ?: "", false)

            this.dataList.add(bean)
        }

        // Makes the list ask getCount again, now that dataList holds every genre row.
        this.adapter!!.notifyDataSetChanged()

        this.listView!!.onItemClickListener = this

        val fragmentTransaction = this.childFragmentManager.beginTransaction()
        val args = Bundle()
        val headerFragment = CommonHeaderFragment()
        args.putString(CommonHeaderFragment.ARG_TITLE, this.resources.getString(R.string.select_genre))
        headerFragment.arguments = args
        // The header's back action uses the same parent fragment manager that onItemClick pops.
        headerFragment.fragmentManager4Back = this.parentFragmentManager
        // replace: a header kept from an earlier view (back stack, rotation) is not stacked
        // under the new one
        fragmentTransaction.replace(
            R.id.headerContainer,
            headerFragment
        )
        fragmentTransaction.commit()

        return rootView
    }

    private fun setAdapters() {
        this.adapter = SearchGenreAdapter(this)
        this.listView!!.adapter = this.adapter
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = this.activity
        if (activity != null) {
            // A tap that comes while nowEventRunning() reports true is ignored, and nothing is
            // broadcast or popped.
            if ((activity.application as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
                return
            }

            val fragmentManager = this.parentFragmentManager

            val broadCastIntent = Intent(LocalBroadcastActionEnum.SelectedGenre4Search.actionName)
            broadCastIntent.putExtra(
                SearchFragment.Extra.Genre.name,
                genreIds!![position] as Serializable?
            )
            LocalBroadcastManager.getInstance(activity.applicationContext)
                .sendBroadcast(broadCastIntent)
            // Local broadcasts are delivered on the main thread after this handler returns, so the
            // pop is queued before receivers see the genre.
            fragmentManager.popBackStack()
        }
    }

    private class SearchGenreAdapter(fragment: SelectGenreFragment) : BaseAdapter() {
        /**
         * Weak, so the adapter does not keep the fragment alive; once it is gone, getCount gives 0
         * and getView gives null.
         */
        private val weakFragment: WeakReference<SelectGenreFragment> = WeakReference(fragment)
        // row views cached by position
        private val rowViews = ArrayList<View?>()

        override fun getCount(): Int {
            val fragment = this.weakFragment.get()
            return fragment?.dataList?.size ?: 0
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

                var view: View
                // convertView is never used: a position below rowViews.size gets its stored view
                // back, and any other position inflates a new row and appends it.
                if (this.rowViews.size <= position) {
                    val inflater =
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    view = inflater.inflate(R.layout.row_search_genre, null)
                    this.rowViews.add(view)
                } else {
                    view = this.rowViews[position]!!
                }

                val genreNameTV = view.findViewById<TextView>(R.id.genreNameTV)
                val genreIV = view.findViewById<ImageView>(R.id.genreIV)

                val bean = getItem(position) as GenreBean?
                if (bean != null) {
                    genreNameTV.text = bean.genreName
                    // The null row shows no icon, and its image is cleared so an earlier bitmap
                    // does not stay on it.
                    if (bean.genreId == null) {
                        genreIV!!.setImageBitmap(null)
                    } else {
                        genreIV!!.setImageBitmap(
                            BitmapFactory.decodeResource(
                                activity.resources,
                                UtilConverter.getGenreIcon(bean.genreId.toString())
                            )
                        )
                    }
                }
                return view
            }
        }
    }
}
