/*
 * A serializable index entry for either a chapter or a section, with its title.
 */
package jp.normerio.noichigo.ad.beans

import java.io.Serializable

import org.apache.commons.lang.StringUtils

class CoverIndexBean : Serializable {
    var chapterId: String? = null
    /** 基本的にnullでChapterを表す */
    var sectionId: String? = null
    /** ChapterかSectionタイトル */
    var chapSecName: String? = null

    companion object {

        private const val serialVersionUID = -8960067764706306463L
        /** DUMMY CHAPTER ID  */
        const val DUMMY_CHAPTER_ID = "-1"
    }

    /**
     * True when sectionId is null or "". StringUtils.isEmpty already covers null, and " " is not
     * empty, so it counts as a section.
     */
    val isChapter: Boolean
        get() = sectionId == null || StringUtils.isEmpty(sectionId)
}
