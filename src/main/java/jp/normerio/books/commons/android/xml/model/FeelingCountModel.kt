/*
 * Simple XML binding for a feeling count result: a common status block and one graph element of
 * totals, parsed from a root element named root. Unknown elements are skipped, and any missing one
 * leaves its property null. Inside this class Common is the nested class below, which shadows the
 * package-level Common.
 */
package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * フィーリングのカウントのXMLを読み込むModel
 */
@Root(name = "root", strict = false)
class FeelingCountModel {

    // 共通部
    @get:Element(required = false, name = "common")
    @set:Element(required = false, name = "common")
    var common: Common? = null

    /**
     * A single graph element, not a list; it stays null when the response has no graph.
     */
    @get:Element(required = false, name = "graph")
    @set:Element(required = false, name = "graph")
    var graph: Graph? = null


    /**
     * 共通部Bean
     */
    class Common {
        // Aliveフラグ
        @get:Element(required = false, name = "alive")
        @set:Element(required = false, name = "alive")
        var alive: String? = null

        // AliveMessage
        @get:Element(required = false, name = "aliveMessage")
        @set:Element(required = false, name = "aliveMessage")
        var aliveMessage: String? = null
    }

    /**
     * Holds a total and three feeling and feeling-value pairs keyed by number, all as raw Strings.
     * Callers must parse any counts they need and handle null, since each element is optional on
     * its own.
     */
    class Graph {

        // 合計
        @get:Element(required = false, name = "totalCnt")
        @set:Element(required = false, name = "totalCnt")
        var totalCnt: String? = null

        // オプション1
        @get:Element(required = false, name = "feeling1")
        @set:Element(required = false, name = "feeling1")
        var feeling1: String? = null

        // オプション2
        @get:Element(required = false, name = "feeling2")
        @set:Element(required = false, name = "feeling2")
        var feeling2: String? = null

        // オプション3
        @get:Element(required = false, name = "feeling3")
        @set:Element(required = false, name = "feeling3")
        var feeling3: String? = null

        // オプション1
        @get:Element(required = false, name = "feeling1Val")
        @set:Element(required = false, name = "feeling1Val")
        var feeling1Val: String? = null

        // オプション2
        @get:Element(required = false, name = "feeling2Val")
        @set:Element(required = false, name = "feeling2Val")
        var feeling2Val: String? = null

        // オプション3
        @get:Element(required = false, name = "feeling3Val")
        @set:Element(required = false, name = "feeling3Val")
        var feeling3Val: String? = null
    }
}
