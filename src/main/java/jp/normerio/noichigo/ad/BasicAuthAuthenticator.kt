/*
 * OkHttp calls authenticate when a response carries an authentication challenge; it copies the
 * rejected request, adds an Authorization header built by Credentials.basic and returns it for
 * OkHttp to send.
 */
package jp.normerio.noichigo.ad

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

object BasicAuthAuthenticator : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val isNoichigo = (BuildConfig.FLAVOR == "noichigo")
        if (!isNoichigo) {
            BuildConfig.FLAVOR == "berrys"
        }
        val credential = Credentials.basic("", "")    // ユーザー名, パスワード
        return response.request.newBuilder()
            .header("Authorization", credential)
            .build()
    }
}
