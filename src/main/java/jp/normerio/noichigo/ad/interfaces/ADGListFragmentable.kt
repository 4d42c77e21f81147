/*
 * Exposes two optional ADG instances and lets callers pause or start them.
 */
package jp.normerio.noichigo.ad.interfaces

import com.socdm.d.adgeneration.ADG

interface ADGListFragmentable {

    fun getAdg1(): ADG?
    fun getAdg2(): ADG?

    fun pauseAdg()

    fun startAdg()

}
