/*
 * Holds a genre's numeric id, image name and display name.
 */
package jp.normerio.noichigo.ad.beans

class GenreBean {
    var genreId: Int? = null
    var genreImgName: String? = null
    var genreName: String? = null
}
