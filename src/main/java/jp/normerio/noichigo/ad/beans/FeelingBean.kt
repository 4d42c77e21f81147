/*
 * Holds a feeling's numeric id, image name and display name.
 */
package jp.normerio.noichigo.ad.beans

class FeelingBean {
    var feelingId: Int? = null
    var feelingImgName: String? = null
    var feelingName: String? = null
}
