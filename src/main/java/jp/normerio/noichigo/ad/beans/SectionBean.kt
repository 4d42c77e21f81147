/*
 * Holds a section id and name as nullable strings, with column names ordered like the two-argument
 * constructor and no parent tag.
 */
package jp.normerio.noichigo.ad.beans

/*
  header data section Id, section name
 */

class SectionBean {
    var sectionId: String? = null
    var sectionName: String? = null

    constructor(
        sectionId: String,
        sectionName: String
    ) {
        this.sectionId = sectionId
        this.sectionName = sectionName
    }

    constructor()

    companion object {
        var xmlColumns = arrayOf(
            "section_id",
            "section_name"
        )
    }
}
