/*
 * Holds the infos and infoId strings. The one-argument constructor leaves infoId null.
 */
package jp.normerio.noichigo.ad.beans

class InfoBean {
    var infos: String? = null
    var infoId: String? = null


    constructor(infos: String) {
        this.infos = infos
    }

    constructor()

    companion object {

        var xmlColumns = arrayOf("infos")

        var parentTag = "infos"
    }

}
