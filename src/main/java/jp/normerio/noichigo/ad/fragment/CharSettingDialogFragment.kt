/*
 * A dialog for the reader's text size and color scheme. Each radio choice is written to
 * SharedPreferences under its enum name and reported at once through OnCharSettingChangeListener;
 * the companion getters read the same keys back, with defaults. The work's own colors travel in
 * the arguments Bundle, so the Original scheme can still restore them after the dialog is
 * recreated.
 */
package jp.normerio.noichigo.ad.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment

import jp.normerio.noichigo.ad.R
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager

/**
 * 本文の文字サイズと配色の設定ダイアログ。
 * 選ぶとすぐに保存して呼び出し元に通知する(次に読む本でもgetSize・getColorTypeで読み出す)。
 * キャンセル・完了ボタンは呼び出し元(View.OnClickListener)がクリックを受け取って閉じる。
 */
class CharSettingDialogFragment() : DialogFragment() {

    /**
     * 設定変更の通知先
     */
    private var listener: OnCharSettingChangeListener? = null

    /**
     * @param listener 設定変更の通知先。View.OnClickListenerでもあればボタンのクリックも受け取る
     * @param textColor 作品の文字色(配色「作品の配色」のときに使う)
     * @param bgColor 作品の背景色(同上)
     */
    constructor(listener: OnCharSettingChangeListener, textColor: Int, bgColor: Int) : this() {
        // The listener is held only in this field and is lost when the framework recreates the
        // fragment through the no-argument constructor; the colors go into arguments, which
        // survive recreation.
        this.listener = listener
        arguments = Bundle().apply {
            putInt(ARG_TEXT_COLOR, textColor)
            putInt(ARG_BG_COLOR, bgColor)
        }
    }

    /**
     * Recovers a listener after recreation only if the host activity implements the interface;
     * otherwise choices are still saved, but nobody is notified.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // 再生成されたときは呼び出し元のActivityを通知先にする
        if (listener == null && context is OnCharSettingChangeListener) {
            listener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_char_setting, null)

        // If the listener is not also a View.OnClickListener, both buttons get a null listener and
        // clicking them does nothing.
        val clickListener = listener as? View.OnClickListener
        view.findViewById<View>(R.id.cancelBtn).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.finishBtn).setOnClickListener(clickListener)

        // 文字サイズ
        val charSizeRG = view.findViewById<RadioGroup>(R.id.charSizeRG)
        // The saved value is checked before the change listener is set, so opening the dialog
        // neither saves nor notifies.
        charSizeRG.check(getSize(activity).radioButtonId)
        charSizeRG.setOnCheckedChangeListener { _, checkedId ->
            val size = CharSize.values().firstOrNull { it.radioButtonId == checkedId }
            // A checked id matching no CharSize, such as -1 after the group is cleared, is
            // skipped.
            if (size != null) {
                // Values are stored by enum name, so renaming a constant makes getSize miss the
                // saved value and fall back to Normal.
                save(activity, ConstCommon.SP_CHAR_SIZE, size.name)
                // A size change reports null colors, so the listener keeps its current colors.
                listener?.onSettingChange(size, null, null)
            }
        }

        // 配色
        val colorTypeRG = view.findViewById<RadioGroup>(R.id.colorTypeRG)
        colorTypeRG.check(getColorType(activity).radioButtonId)
        colorTypeRG.setOnCheckedChangeListener { _, checkedId ->
            val colorType = ColorType.values().firstOrNull { it.radioButtonId == checkedId }
            // Original has null colors, so it falls back to the argument colors; Bundle.getInt
            // gives 0 for a missing key.
            if (colorType != null) {
                save(activity, ConstCommon.SP_CHAR_COLOR_TYPE, colorType.name)
                // 作品の配色は作品の色に戻す
                listener?.onSettingChange(null,
                        colorType.textColor ?: arguments?.getInt(ARG_TEXT_COLOR),
                        colorType.backgroundColor ?: arguments?.getInt(ARG_BG_COLOR))
            }
        }

        // No builder buttons are set; closing through cancel or finish is left to the listener's
        // click handler.
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        // トラッキング
        TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.CharSetting).track(activity)
    }

    /**
     * 文字サイズ(sp)
     */
    enum class CharSize(val charSize: Float, internal val radioButtonId: Int) {
        /**
         * Sizes are in sp, so Large is 20. radioButtonId ties each constant to its button in the
         * layout, both for the initial check and for mapping a click back to the constant.
         */
        Small(14f, R.id.charSizeSmall),
        Normal(16f, R.id.charSizeNormal),
        Large(20f, R.id.charSizeLarge),
        XLarge(24f, R.id.charSizeXLarge)
    }

    /**
     * 配色。Originalは作品の色を使うので色を持たない
     */
    enum class ColorType(val backgroundColor: Int?, val textColor: Int?, internal val radioButtonId: Int) {
        /**
         * Each constant gives the background color first and the text color second; Sepia uses
         * fixed RGB values.
         */
        Original(null, null, R.id.colorOriginal),
        White(Color.WHITE, Color.BLACK, R.id.colorWhite),
        Black(Color.BLACK, Color.WHITE, R.id.colorBlack),
        Sepia(Color.rgb(0xF4, 0xEC, 0xD8), Color.rgb(0x5B, 0x46, 0x36), R.id.colorSepia)
    }

    /**
     * 設定変更の通知を受けるインターフェース
     */
    interface OnCharSettingChangeListener {
        /**
         * @param size 文字サイズ。変わっていなければnull
         * @param textColor 文字色。変わっていなければnull
         * @param bgColor 背景色。変わっていなければnull
         */
        fun onSettingChange(size: CharSize?, textColor: Int?, bgColor: Int?)
    }

    companion object {
        private const val ARG_TEXT_COLOR = "textColor"
        private const val ARG_BG_COLOR = "bgColor"

        /**
         * 保存されている文字サイズ。未設定ならNormal
         */
        fun getSize(context: Context): CharSize {
            // An unset key and an unknown stored name both fall back to Normal.
            val name = context.getSharedPreferences(ConstCommon.SP_DATA_CHAR_SETTING, Context.MODE_PRIVATE)
                    .getString(ConstCommon.SP_CHAR_SIZE, null)
            return CharSize.values().firstOrNull { it.name == name } ?: CharSize.Normal
        }

        /**
         * 保存されている配色。未設定ならOriginal
         */
        fun getColorType(context: Context): ColorType {
            val name = context.getSharedPreferences(ConstCommon.SP_DATA_CHAR_SETTING, Context.MODE_PRIVATE)
                    .getString(ConstCommon.SP_CHAR_COLOR_TYPE, null)
            return ColorType.values().firstOrNull { it.name == name } ?: ColorType.Original
        }

        /**
         * apply() writes to disk asynchronously, but later reads through getSize or getColorType
         * in the same process see the new value at once.
         */
        private fun save(context: Context, key: String, value: String) {
            context.getSharedPreferences(ConstCommon.SP_DATA_CHAR_SETTING, Context.MODE_PRIVATE)
                    .edit().putString(key, value).apply()
        }
    }
}
