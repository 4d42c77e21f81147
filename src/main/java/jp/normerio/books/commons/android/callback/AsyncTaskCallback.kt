package jp.normerio.books.commons.android.callback

/**
 * AsyncTaskから復帰用のコールバッククラス
 *
 */
interface AsyncTaskCallback<T, T1> {

    /**
     * 処理完了時の復帰
     *
     * @param result
     */
    fun onFinishTask(result: T?)

    /**
     * 処理失敗時の復帰
     *
     * @param err
     */
    fun onFailedTask(status: T?, err: T1?)
}
