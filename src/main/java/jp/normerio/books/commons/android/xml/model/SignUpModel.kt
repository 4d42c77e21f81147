package jp.normerio.books.commons.android.xml.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * サインアップモデル
 *
 */
@Root(name = "root" , strict = false)
class SignUpModel {
    /**
     * Both getter and setter carry the annotation, so Simple XML binds this through the property
     * accessors. Because required=false, a missing common element leaves this null.
     */
    @get:Element(name = "common" , required = false)
    @set:Element(name = "common" , required = false)
    var common: Common? = null

    /**
     * Stays null when the mem element is absent, so callers must null-check it before reaching
     * res.
     */
    @get:Element(name = "mem" , required = false)
    @set:Element(name = "mem" , required = false)
    var mem: Mem? = null

    /**
     * This is a nested class, not an inner one. Its implicit no-argument constructor lets Simple
     * XML create it while reading.
     */
    class Mem{
        @get:Element(name = "res" , required = false)
        @set:Element(name = "res" , required = false)
        var res: Res? = null
    }

    class Res{
        /**
         * Each element's text is kept as a raw String. An absent element stays null instead of
         * failing the parse.
         */
        @get:Element(name ="data" , required = false)
        @set:Element(name ="data" , required = false)
        var data:String? = null

        @get:Element(name ="errors" , required = false)
        @set:Element(name ="errors" , required = false)
        var errors:String? = null

        @get:Element(name ="uu" , required = false)
        @set:Element(name ="uu" , required = false)
        var uu: String? = null

        @get:Element(name ="us" , required = false)
        @set:Element(name ="us" , required = false)
        var us: String? = null

    }

    class Common{

        /**
         * Stored as text rather than a Boolean, so any value inside alive is kept as written.
         */
        @get:Element(name="alive" , required = false)
        @set:Element( name="alive" , required = false)
        var alive: String? = null

        @get:Element(name="aliveMessage" , required = false)
        @set:Element( name="aliveMessage" , required = false)
        var aliveMessage: String? = null
    }


}
