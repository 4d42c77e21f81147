package jp.normerio.noichigo.ad.utils

import android.util.Log
import android.widget.ListView

object ListViewHelper {

    /**
     * 全項目の高さの合計で ListView の高さを設定する
     */
    fun getListViewSize(myListView: ListView) {
        val myListAdapter = myListView.adapter
                ?: // adapter が無い場合、何もしない
                return
        //get listview height
        var totalHeight = 0
        val adapterCount = myListAdapter.count
        for (position in 0 until adapterCount) {
            val listItem = myListAdapter.getView(position, null, myListView)
            // MeasureSpec 0 is UNSPECIFIED, so each item reports its natural height.
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        //set listview height
        val params = myListView.layoutParams
        // Dividers sit only between items. For example, 3 items of 100 px with a 2 px divider give
        // 300 + 2·2 = 304, and no items give 0.
        params.height = totalHeight + myListView.dividerHeight * maxOf(myListAdapter.count - 1, 0)
        myListView.layoutParams = params
        // print height of adapter on log
        Log.i("height of listItem:", totalHeight.toString())
    }
}
