package jp.normerio.noichigo.ad.listener

/**
 * Lets a fragment answer whether it takes over the back press.
 */
interface FragmentOnBackPressedListener {

    fun shouldOverrideOnBackPressed() : Boolean

}
