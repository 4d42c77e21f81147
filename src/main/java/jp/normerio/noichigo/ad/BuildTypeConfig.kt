package jp.normerio.noichigo.ad

/**
 * ビルドタイプ別の設定値
 */
object BuildTypeConfig {

    /**
     * KARTEのアプリケーションキー。nullの場合はKARTEを使わない。
     */
    val KARTE_APPLICATION_KEY: String? = null

    /**
     * AdMobの広告ユニットID(Googleが公開しているテスト用のID)
     */
    enum class AdmobAdUnitId(val value: String) {
        /** ページのヘッダーバナー */
        Header("ca-app-pub-3940256099942544/6300978111"),
        /** ページのフッターバナー */
        Footer("ca-app-pub-3940256099942544/6300978111"),
        /** 読む前のインタースティシャル */
        BeforeReading("ca-app-pub-3940256099942544/1033173712")
    }
}
