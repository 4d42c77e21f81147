/*
 * Downloads one body image off the main thread, then either shows it in the ImageView or removes
 * that view from the layout when loading fails.
 */
package jp.normerio.noichigo.ad

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

import com.squareup.picasso.Picasso

import java.io.IOException
import java.net.URL

import jp.normerio.books.commons.android.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本文中の画像をメインスレッド以外で読み込み、ImageViewに設定する。
 * ImageViewは呼び出し元で本文(linearLayout)に追加済み。読み込めなかった場合は空のまま残さず取り除く。
 */
suspend fun addImageCoroutine(context: Context, url: URL, imageView: ImageView, linearLayout: LinearLayout) {
    // Picasso's get() loads synchronously, so it runs on the IO dispatcher; only IOException is
    // caught, and other exceptions reach the caller.
    val bitmap = withContext(Dispatchers.IO) {
        try {
            Picasso.with(context).load(url.toString()).get()
        } catch (e: IOException) {
            LogUtil.e(e)
            null
        }
    }
    // Execution resumes in the caller's context, so callers must launch this on the main thread,
    // where views may be changed.
    if (bitmap != null) {
        imageView.setImageBitmap(bitmap)
    } else {
        linearLayout.removeView(imageView)
    }
}
