/*
 * Runs a sign-up form opened from a link whose query carries an email and a key. Each resume sends
 * those two values to the signup endpoint, and the confirm button checks the form on the device
 * before posting the whole form to the same endpoint. Both requests share one callback, which
 * branches on the response's data code rather than on which request was sent. A confirm code opens
 * the confirmation screen with every stored field as an extra, input-error codes become one toast,
 * and fatal codes show toasts and close the screen. The screen also closes when the confirmation
 * screen returns the completion result code.
 */
package jp.normerio.noichigo.ad

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import jp.normerio.books.commons.android.callback.AsyncTaskCallback
import jp.normerio.books.commons.android.constants.BooksConstants
import jp.normerio.books.commons.android.task.ContentsDataRequestTask
import jp.normerio.books.commons.android.util.AlphaNumSymbolInpFilter
import jp.normerio.books.commons.android.util.CommonUtility
import jp.normerio.books.commons.android.util.IOUtil
import jp.normerio.books.commons.android.util.LogUtil
import jp.normerio.books.commons.android.util.Validator
import jp.normerio.books.commons.android.xml.model.SignUpModel
import jp.normerio.noichigo.ad.fragment.CommonHeaderFragment
import jp.normerio.noichigo.ad.utils.ConstCommon
import jp.normerio.noichigo.ad.utils.TrackingManager
import jp.normerio.noichigo.ad.utils.UtilConverter
import jp.normerio.noichigo.ad.utils.Utility

import org.simpleframework.xml.core.Persister

/**
 * Form values are copied from the views into fields in onClick, and the callback forwards those
 * stored fields to the confirmation screen without reading the views again.
 */
class UserRegistrationActivity : RootActivity(), View.OnClickListener {
    companion object {
        /**
         * These are the values sent as the "action" request parameter. onResume sends INPUT_ACTION
         * with only email and key, and onClick sends CONFIRM_ACTION with the whole form.
         */
        private const val INPUT_ACTION = "1" //初回の1
        private const val CONFIRM_ACTION = "2" //確認の2
        /**
         * These are compared with the data field of the parsed response in SignUpCallback.
         * DATA_INPUT is matched but does nothing, so the form simply stays open.
         */
        private const val DATA_INPUT = "1" //1:入力
        private const val DATA_CONFIRM = "2" //2:確認
        private const val DATA_INPUT_ERROR = "8" //8:入力エラー
        private const val DATA_ERROR = "9" //9:エラー

        //サーバーから返るエラーコード別のメッセージ
        private const val ERROR_NO1_MSG = "18才未満の方は、Berry'sCafeに登録することができません。"
        /**
         * Each ERROR_NO message is chosen by the code with the same number in the comma-separated
         * errors list of an input-error response. A code with no constant here adds a line break
         * but no text.
         */
        private const val ERROR_NO2_MSG = "ログインIDを入力してください。"
        private const val ERROR_NO3_MSG = "ログインIDは半角英数4-12桁で入力してください。"
        private const val ERROR_NO4_MSG = "入力されたログインIDは既に使われています。"
        private const val ERROR_NO5_MSG = "パスワードを入力してください。"
        private const val ERROR_NO6_MSG = "ログインIDとユーザーネームには異なるものを入力してください。"
        private const val ERROR_NO7_MSG = "ユーザーネームを入力してください。"
        private const val ERROR_NO8_MSG = "ユーザーネームは10文字以内で入力してください。"
        private const val ERROR_NO9_MSG = "入力されたユーザーネームは既に使われています。"
        private const val ERROR_NO10_MSG = "ユーザーネームに絵文字を使わないで下さい。"
        private const val ERROR_NO11_MSG = "半角スペースだけのユーザーネームは使用できません。"
        private const val ERROR_NO12_MSG = "使用不可能なユーザーネームです。"
        private const val ERROR_NO13_MSG = "性別を選択してください。"
        private const val ERROR_NO14_MSG = "郵便番号を入力してください。"
        private const val ERROR_NO15_MSG = "郵便番号を7桁の半角数字で入力してください。"
        private const val ERROR_NO16_MSG = "秘密の質問の答えを入力してください。"
        private const val ERROR_NO17_MSG = "秘密の質問の答えは、ひらがなで入力してください。"
        private const val ERROR_NO18_MSG = "メルマガ希望を選択してください。"
        private const val ERROR_NO22_MSG = "パスワードは半角英数・記号のうち2種類以上を組み合わせて、8桁以上で入力してください。"
    }
    /**
     * The value is fixed per screen and used for tracking.
     */
    override val screenInfo : TrackingManager.ScreenInfo = TrackingManager.ScreenInfo(TrackingManager.ScreenEnum.Signup)
    //メルアド部分
    private var email: String? = ""
    /**
     * This value comes from the opening link's query. Together with email it is sent in both
     * requests and forwarded to the confirmation screen. Both fields are nullable because
     * getQueryParameter returns null when the parameter is absent.
     */
    private var key: String? = ""
    private lateinit var mailAddressTV: TextView
    //パスワード
    private lateinit var passwordET: EditText
    //パスワード重複確認
    private lateinit var repeatingPasswordET: EditText
    //ユーザーネーム
    private lateinit var userNameET: EditText
    //性別
    private lateinit var sexRG: RadioGroup
    /**
     * In onClick, sexRadio0 maps to ConstCommon.SEX_WOMAN and sexRadio1 to ConstCommon.SEX_MAN. If
     * neither is checked, sex is sent as "0".
     */
    private lateinit var sexRadio0: RadioButton
    private lateinit var sexRadio1: RadioButton
    //生年月日　年
    private lateinit var birthYearSpinner: Spinner
    //生年月日　月
    private lateinit var birthMonthSpinner: Spinner
    //生年月日　日
    private lateinit var birthDaySpinner: Spinner
    //パスワード入力用の英数記号フィルタ
    private val alpNumSymFilter = AlphaNumSymbolInpFilter()
    //郵便番号
    private lateinit var postalCodeET: EditText
    //職業スピナー
    private lateinit var jobSpinner: Spinner
    //秘密の質問スピナー
    private lateinit var secretQuestionSpinner: Spinner
    //答え
    private lateinit var secretQuestionAnswerET: EditText
    //メルマガNiCB
    private lateinit var mailMagaNiCB: CheckBox
    //メルマガBcCB
    private lateinit var mailMagaBcCB: CheckBox
    //知ったきっかけスピナー
    private lateinit var howToKnowSpinner: Spinner
    //確認ボタン
    private lateinit var confirmBtn: Button
    //パスワード
    private var password: String? = ""
    //パスワード入力文字数制限
    private val passwordFilters = arrayOf<InputFilter>(alpNumSymFilter,
            InputFilter.LengthFilter(20))
    //秘密の質問入力文字数制限
    private val secretAnswerFilters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(10))
    //userName絵文字不可、長さ制限
    private val userNameFilters = arrayOf<InputFilter>(ThreeByteEmojiNoFilter(),
            InputFilter.LengthFilter(10))
    //サロゲートペアの文字(UTF-8で4バイト)を入力不可にする
    private class ThreeByteEmojiNoFilter: InputFilter{
        // The whole inserted chunk is rejected, not just the bad characters. If any char is
        // undefined in Unicode or is half of a surrogate pair, an empty string is returned and
        // nothing from this insert is added, so pasting three letters and one emoji drops all
        // four. Otherwise the source is returned unchanged, and the next filter in the array, the
        // 10-char limit, still applies.
        override fun filter(source: CharSequence, start: Int, end: Int,
                            dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            var ret:CharSequence? = source
            var strs = source.toString().toCharArray();
            for (c in strs) {
                var b = Character.isDefined(c)
                if(b == false){
                    ret = ""
                    break
                }
                // Surrogate halves occur only for code points above U+FFFF, which are the ones
                // taking four bytes in UTF-8. Checking each char therefore catches them without
                // decoding code points.
                if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
                    ret = ""
                    break
                }
            }
            return ret
        }
    }
    //ユーザーネーム
    private var userName: String? = ""
    //性別
    private var sex = ""
    //生年月日
    private var birthYear = ""
    private var birthMonth = ""
    private var birthDay = ""
    //郵便番号
    private var postalCode: String? = ""
    //職業
    private var jobInt = 0
    //秘密の質問
    private var secretQuestionInt = 0
    //秘密の答え
    private var secretQuestionAnswer = ""
    //メルマガNi
    private var mailMagaNi = ""
    //メルマガBc
    private var mailMagaBc = ""
    //知ったきっかけ
    private var howToKnowInt = 0
    /**
     * Binds every view, attaches the input filters, fills the year, job and how-to-know spinners,
     * and installs the header. No request is sent here; the first server check starts in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // This call must come before content is set, because the framework refuses window features
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトル非表示
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);//設定するなら↑の間にこれ
        mailAddressTV = findViewById(R.id.mailAddressTV)
        passwordET = findViewById(R.id.passwordET)
        repeatingPasswordET = findViewById(R.id.repeatingPasswordET)
        userNameET = findViewById(R.id.userNameET)
        sexRG = findViewById(R.id.sexRG)
        sexRadio0 = findViewById(R.id.sexRadio0)
        sexRadio1 = findViewById(R.id.sexRadio1)
        birthYearSpinner = findViewById(R.id.birthYearSpinner)
        birthMonthSpinner = findViewById(R.id.birthMonthSpinner)
        birthDaySpinner = findViewById(R.id.birthDaySpinner)
        postalCodeET = findViewById(R.id.postalCodeET)
        jobSpinner = findViewById(R.id.jobSpinner)
        secretQuestionSpinner = findViewById(R.id.secretQuestionSpinner)
        secretQuestionAnswerET = findViewById(R.id.secretQuestionAnswerET)
        mailMagaNiCB = findViewById(R.id.mailMagaNiCB)
        mailMagaBcCB = findViewById(R.id.mailMagaBcCB)
        howToKnowSpinner = findViewById(R.id.howToKnowSpinner)
        confirmBtn = findViewById(R.id.confirmBtn)
        // The activity itself is the listener, and onClick compares the clicked view with
        // confirmBtn.
        confirmBtn.setOnClickListener(this)

        //パスワード入力制限セット
        passwordET.setFilters(passwordFilters)
        //パスワード重複入力制限セット
        repeatingPasswordET.setFilters(passwordFilters)
        //秘密の質問入力制限セット
        secretQuestionAnswerET.setFilters(secretAnswerFilters)
        // The emoji filter runs before the 10-char limit, so a rejected chunk never reaches the
        // length check.
        userNameET.setFilters(userNameFilters)

        val c = Calendar.getInstance()
        // 初め99にする為に現在の年-100
        val startYear = c.get(Calendar.YEAR) - 100
        // yearAdapter生成
        val yearAdapter = ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item)
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // 93 - 1 is evaluated before the range, so i runs from 0 to 92 and 93 years are added.
        // With current year Y, the list runs from Y-99 up to Y-7.
        for (i in 0..93 - 1) {
            val year = startYear + i + 1
            yearAdapter.add(year.toString())
        }
        birthYearSpinner.setAdapter(yearAdapter)
        // デフォルト選択
        birthYearSpinner.setSelection(84)

        /////////////////////////
        // 職業spinner
        /////////////////////////
        // adapter
        val jobAdapter = ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item)
        jobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Job labels follow a placeholder at position 0, in the map's key iteration order. onClick
        // turns the chosen label back into an id with UtilConverter.getJobId, and an id of 0 is
        // reported as no job chosen.
        val jobMap = UtilConverter.getJobMap(1)
        val jobIt = jobMap.keys.iterator()
        jobAdapter.add("選択してください")
        while (jobIt.hasNext()) {
            jobAdapter.add(jobMap.get(jobIt.next()))
        }
        jobSpinner.setAdapter(jobAdapter)
        // The berrys flavor starts on the placeholder and the noichigo flavor preselects the first
        // job in the map. Any other flavor keeps the spinner's default position.
        if(BuildConfig.FLAVOR == "berrys"){
            jobSpinner.setSelection(0)
        }else if(BuildConfig.FLAVOR == "noichigo"){
            jobSpinner.setSelection(1)
        }

        /////////////////////////
        // 知ったきっかけspinner
        /////////////////////////
        // adapter
        val howToKnowAdapter = ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item)
        howToKnowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Same layout as the job spinner. onClick converts the label with
        // UtilConverter.getEntryQ1Id and treats 0 as not chosen.
        val entryMap = UtilConverter.getEntryMap(1)
        val entryIt = entryMap.keys.iterator()
        howToKnowAdapter.add("選択してください")
        while (entryIt.hasNext()) {
            howToKnowAdapter.add(entryMap.get(entryIt.next()))
        }
        howToKnowSpinner.setAdapter(howToKnowAdapter)
        ///////////////////
        // ヘッダーの設定
        ///////////////////
        val fragmentManager = supportFragmentManager
        // The shared header fragment gets its title through the "title" argument and replaces
        // whatever is in headerContainer.
        val ft = fragmentManager.beginTransaction()
        var header = CommonHeaderFragment();
        var headerArgs = Bundle();
        headerArgs.putString("title",
                resources.getString(R.string.new_user_registration));
        header.setArguments(headerArgs);
        ft.replace(R.id.headerContainer, header);
        ft.commit()

    }//onCreate

    /**
     * One callback instance serves both the initial check and the confirm post, so the response's
     * data code alone decides what happens.
     */
    private val signUpCallback = SignUpCallback()
    private inner class SignUpCallback : AsyncTaskCallback<String, Exception> {
        // Parses the XML body into SignUpModel and dispatches on res.data. A null body, a missing
        // mem, res or errors element, or any parse failure throws inside the try and ends in the
        // parse-error message instead of a crash.
        override fun onFinishTask(resStr: String?) {
            try {
                val inStrm = IOUtil.getByteArrayInputStream(resStr!!)
                val model = Persister().read(SignUpModel::class.java, inStrm, false)
                val result = model.mem!!.res!!
                when (result.data) {
                    DATA_INPUT -> {

                    }
                    // Sends the values stored by the last onClick, not the current view contents.
                    // Request code 0 is what onActivityResult checks for.
                    DATA_CONFIRM -> {
                        //confirmへ遷移
                        var confIntent = Intent(this@UserRegistrationActivity, UserRegistConfActivity::class.java)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_MAIL_ADDRESS, email)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_KEY,key)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_PASSWORD,password)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_USER_NAME,userName)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_SEX,sex)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_BIRTH_YEAR,birthYear)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_BIRTH_MONTH,birthMonth)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_BIRTH_DAY,birthDay)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_POSTAL_CODE,postalCode)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_JOB_INT,jobInt)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_SECRET_QUESTION_INT,secretQuestionInt)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_SECRET_QUESTION_ANSWER,secretQuestionAnswer)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_MAIL_MAGA_NI,mailMagaNi)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_MAIL_MAGA_BC,mailMagaBc)
                        confIntent.putExtra(ConstCommon.STRING_EXTRA_HOW_TO_KNOW_INT,howToKnowInt)
                        startActivityForResult(confIntent, 0);
                    }
                    DATA_INPUT_ERROR -> {
                        var msg = ""
                        // dropLastWhile removes empty trailing pieces, so "3,9," gives codes 3 and
                        // 9, shown as two lines joined by \r\n. An empty errors string leaves no
                        // codes and shows an empty toast.
                        val list = result.errors!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // The first flag skips the separator before the first code only.
                        var first = true
                        for (errCode in list) {
                            if (first) {
                                first = false
                            } else {
                                msg += "\r\n"
                            }
                            when (errCode) {
                                "1" -> msg += ERROR_NO1_MSG
                                "2" -> msg += ERROR_NO2_MSG
                                "3" -> msg += ERROR_NO3_MSG
                                "4" -> msg += ERROR_NO4_MSG
                                "5" -> msg += ERROR_NO5_MSG
                                "6" -> msg += ERROR_NO6_MSG
                                "7" -> msg += ERROR_NO7_MSG
                                "8" -> msg += ERROR_NO8_MSG
                                "9" -> msg += ERROR_NO9_MSG
                                "10" -> msg += ERROR_NO10_MSG
                                "11" -> msg += ERROR_NO11_MSG
                                "12" -> msg += ERROR_NO12_MSG
                                "13" -> msg += ERROR_NO13_MSG
                                "14" -> msg += ERROR_NO14_MSG
                                "15" -> msg += ERROR_NO15_MSG
                                "16" -> msg += ERROR_NO16_MSG
                                "17" -> msg += ERROR_NO17_MSG
                                "18" -> msg += ERROR_NO18_MSG
                                "22" -> msg += ERROR_NO22_MSG
                            }
                        }
                        val toast = Toast.makeText(this@UserRegistrationActivity, msg, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                    // Each recognised code (19, 20 or 21) gets its own toast. The screen closes
                    // afterwards in every case, even if no code matched.
                    DATA_ERROR -> {
                        val list = result.errors!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (errCode in list) {
                            when (errCode) {
                                "20" -> {//期限切れのエラーコード
                                    val toast = Toast.makeText(this@UserRegistrationActivity,
                                            "仮登録情報の期限が切れております。もう一度メール送信からやり直してください。",
                                            Toast.LENGTH_LONG)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                                "19" -> {
                                    val toast = Toast.makeText(this@UserRegistrationActivity,
                                            "該当の仮登録情報がありません。もう一度メール送信からやり直してください。",
                                            Toast.LENGTH_LONG)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                                "21"->{
                                    val toast = Toast.makeText(this@UserRegistrationActivity,
                                            "このメールアドレスは既に登録済みです。",
                                            Toast.LENGTH_LONG)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                            }
                        }
                        finish()
                    }
                }
                return
            } catch(e: java.lang.Exception) {
                // Logs the exception and shows the generic parse-error message through the
                // application context.
                LogUtil.e(e)
                Utility.dispErrMsg4PersingErr(this@UserRegistrationActivity.getApplicationContext())
            }
        }

        // Runs instead of onFinishTask when the request itself fails. The screen stays open, so
        // the user can retry with the button.
        override fun onFailedTask(status: String?, err: Exception?) {
            Utility.dispErrMsg4FailedTask(this@UserRegistrationActivity, err)
        }
    }

    /**
     * This runs on every resume, including the return from the confirmation screen, so the
     * action-1 check is sent again each time.
     */
    override fun onResume() {
        super.onResume()
        ////////////////////
        //IntentからEmailとkeyを取得
        ////////////////////
        val preUri = getIntent().data
        if (preUri != null) {
            email = preUri.getQueryParameter("email")
            key = preUri.getQueryParameter("key")
        }

        // A missing email or key closes the screen before any request is sent.
        if(email == null || email=="" || key == "" || key == null){
            var toast = Toast.makeText(this, "該当情報が見つかりません。", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            finish()
        }else {
            val params = HashMap<String, Any?>()
            params.put("action", INPUT_ACTION)
            params.put("email", email)
            params.put("key", key)
            var task = ContentsDataRequestTask(this, params)
            task.setCallback(signUpCallback)
            task.execute(BooksConstants.API_URL + "/api/signup.xml")

            // The address is shown at once, before the server answers.
            mailAddressTV.setText(email)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Reads all inputs into fields, checks them locally, and then either posts them with
     * CONFIRM_ACTION or shows every problem found in one toast. Values that pass here can still
     * come back as codes in the input-error branch of the callback.
     */
    override fun onClick(view: View) {
        //ダブルクリック処理
        if ((this.getApplication() as NoichigoApplication).doubleClickChecker.nowEventRunning()) {
            return
        }
        if (view == confirmBtn) {
            //選択されたアイテムを取得

            password = passwordET.text.toString()
            var repeatingPassword = repeatingPasswordET.text.toString()
            userName = userNameET.text.toString()
            sex = "0"
            if (sexRadio0.isChecked()) {
                sex = ConstCommon.SEX_WOMAN
            }
            if (sexRadio1.isChecked()) {
                sex = ConstCommon.SEX_MAN
            }
            birthYear = birthYearSpinner.getSelectedItem() as String
            birthMonth = birthMonthSpinner.getSelectedItem() as String
            birthDay = birthDaySpinner.getSelectedItem() as String
            postalCode = postalCodeET.text.toString()
            // The selected label is converted back to an id; a result of 0 is reported below as no
            // job selected.
            jobInt = UtilConverter.getJobId(jobSpinner.getSelectedItem() as String, 1)!!
            // The question is stored by spinner position rather than by id, so position 0 counts
            // as no question selected.
            secretQuestionInt = secretQuestionSpinner.getSelectedItemPosition()
            secretQuestionAnswer = secretQuestionAnswerET.text.toString()
            mailMagaNi = ConstCommon.MAIL_MAGAZINE_OFF
            if (mailMagaNiCB.isChecked()) {
                mailMagaNi = ConstCommon.MAIL_MAGAZINE_ON
            }
            mailMagaBc = ConstCommon.MAIL_MAGAZINE_OFF
            if (mailMagaBcCB.isChecked()) {
                mailMagaBc = ConstCommon.MAIL_MAGAZINE_ON
            }
            howToKnowInt = UtilConverter.getEntryQ1Id(1, howToKnowSpinner.getSelectedItem() as String)!!

            //エラーメッセージ一覧
            val errorMsgList = ArrayList<String>()
            //パスワード
            if (password == null || password == "") {
                errorMsgList.add(ERROR_NO5_MSG)
            }else if(Validator.IsPasswordFormat(password!!) == false) {
                errorMsgList.add(ERROR_NO22_MSG)
            }else{
                if(repeatingPassword == null|| repeatingPassword == ""||repeatingPassword != password ){
                    var str = "パスワードが一致しません。";
                    errorMsgList.add(str)
                }
            }
            //ユーザーネーム
            if (userName == null || userName == "") {
                errorMsgList.add("ユーザー名を入力してください。")
            }
            //生年月日
            var birthDate = "$birthYear$birthMonth$birthDay"
            if (Utility.isDate(birthDate) == false) {
                errorMsgList.add("生年月日を正しく入力してください。")
            }
            //18歳以上かどうか（Berrys版のみ）
            if (BuildConfig.FLAVOR == "berrys"
                    && UtilConverter.getAge(birthYear.toInt(), birthMonth.toInt(), birthDay.toInt()) < 18) {
                errorMsgList.add("18才未満の方は、登録できません。")
            }
            //郵便番号
            if(postalCode == null || postalCode == "" || postalCode!!.length != 7){
                var str = "郵便番号を7桁で入力してください。";
                errorMsgList.add(str)
            }
            //職業
            if (jobInt == 0) {
                var str = "職業を選択してください。";
                errorMsgList.add(str)
            }
            //秘密の質問
            if (secretQuestionInt == 0) {
                var str = "秘密の質問を選択してください。";
                errorMsgList.add(str)
            }
            // Unlike the age check above, this one applies in every flavor, but only when the Bc
            // newsletter box is ticked.
            if(mailMagaBcCB.isChecked()&&UtilConverter.getAge(birthYear.toInt(),birthMonth.toInt(),birthDay.toInt())<18)
            {
                errorMsgList.add("18才未満の方はBerry's Cafeのメルマガは受け取れません。");
            }
            //知ったきっかけ
            if (howToKnowInt==0) {
                var str = "知ったきっかけを選択してください。";
                errorMsgList.add(str)
            }
            // With no local errors, every stored field is sent with CONFIRM_ACTION. The gender,
            // birthday, dm and member.* keys carry the values read above, while version, appId and
            // autoFilledUserIdFlg are fixed strings.
            if (errorMsgList.isEmpty()) {
                //エラーが無ければ登録
                val versionName = CommonUtility.getVersionName(this);
                var params = HashMap<String, Any?>()
                params.put("action", CONFIRM_ACTION)
                params.put("email", email)
                params.put("key", key)
                params.put("gender", sex)
                params.put("birthday", birthDate)
                params.put("dmNi", mailMagaNi)
                params.put("dmBc", mailMagaBc)
                params.put("member.password", password)
                params.put("member.userName", userName)
                params.put("member.zip", postalCode)
                params.put("member.job", jobInt.toString())
                params.put("member.entryQ1", howToKnowInt.toString())
                params.put("member.reminderQuestion", secretQuestionInt.toString())
                params.put("member.reminderAnswer", secretQuestionAnswer)
                params.put("version", "1")
                params.put("appVersion", versionName)
                params.put("appId", "1")
                params.put("autoFilledUserIdFlg", "true")

                var task = ContentsDataRequestTask(this, params)
                task.setCallback(signUpCallback)
                task.execute(BooksConstants.API_URL + "/api/signup.xml");
            } else {
                //エラーがあれば表示して登録しない
                var msgLine = ""
                var first = true;
                for (oneMsg in errorMsgList) {
                    if (first) {
                        msgLine = oneMsg
                        first = false
                    } else {
                        msgLine += "\r\n" + oneMsg
                    }
                }
                var toast = Toast.makeText(this, msgLine, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes only when the confirmation screen, started with request code 0, returns
        // ConstCommon.USER_REGISTRATION_CODE_FETAL. Any other result leaves this form open, and
        // onResume then sends the initial check again.
        if (requestCode == 0 && resultCode == ConstCommon.USER_REGISTRATION_CODE_FETAL) {
            //確認画面で登録完了したら終了
            finish()
        }
    }
}
