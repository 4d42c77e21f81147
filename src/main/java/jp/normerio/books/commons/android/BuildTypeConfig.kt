/*
 * Holds fixed server settings as plain vals that BooksConstants joins into its API base URLs.
 */
package jp.normerio.books.commons.android

object BuildTypeConfig {
    val PRODUCTION = true

    /** APIサーバースキーマ  */
    val API_SCHEME = "https://"

    /** APIサーバードメイン  */
    val API_DOMAIN = "api.reader-portal.example"

    val NOICHIGO_SPN_DOMAIN = "www.story-site.example"
    /**
     * Object properties initialise in declaration order, so NOICHIGO_SPN_DOMAIN must stay above
     * this line.
     */
    val NOICHIGO_SSL_URL = "https://$NOICHIGO_SPN_DOMAIN"

    /** BASIC認証ユーザー名  */
    val BASIC_AUTH_USER_NAME = ""

    /** BASIC認証パスワード  */
    val BASIC_AUTH_PASSWORD = ""

    /** BASIC認証ユーザー名  */
    val NI_BASIC_AUTH_USER_NAME = ""

    /** BASIC認証パスワード  */
    val NI_BASIC_AUTH_PASSWORD = ""
}
