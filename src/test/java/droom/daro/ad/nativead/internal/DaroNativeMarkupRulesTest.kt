package droom.daro.ad.nativead.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The markup rules the loader relies on: what cannot be repaired, and how a rating is read. */
@RunWith(RobolectricTestRunner::class)
class DaroNativeMarkupRulesTest {
    @Test
    fun markupThatCannotBeRepairedIsRejected() {
        // Each markup must throw IllegalArgumentException. The markup is the assertion message, so
        // a failure names the input that got through.
        listOf(
            """{"native":{"assets":[{"id":1,"title":{"text":"Head""", // cut inside a string
            """{"native":{"assets":[}}""", // a closer that does not match
            """"just a string"""", // a wrapped string that holds no document
            """{"ad":{"assets":[]}}""", // no native object
        ).forEach { markup ->
            assertThrows(markup, IllegalArgumentException::class.java) { DaroNativeMarkupParser.parse(markup) }
        }
    }

    @Test
    fun ratingIsReadAsFractionStarsOrNumberAndUnreadableIsZero() {
        // Always adds a title asset with id 1. A non-null value adds a data asset with id 13 and
        // type 3 that holds the rating, and null adds no rating asset at all.
        fun rating(value: String?): Double? {
            val asset = value?.let { """,{"id":13,"data":{"type":3,"value":"$it"}}""" }.orEmpty()
            val markup = DaroNativeMarkupParser.parse("""{"native":{"assets":[{"id":1,"title":{"text":"H"}}$asset]}}""").markup
            return with(NativeResponseParser) { markup.extractRating() }
        }

        assertEquals(4.5, rating("4.5/5")!!, 0.0)
        // Three filled stars out of five read as 3.0.
        assertEquals(3.0, rating("★★★☆☆")!!, 0.0)
        assertEquals(4.0, rating("4")!!, 0.0)
        // Text that fits none of the three forms reads as 0.0, not null. Only a missing asset
        // gives null.
        assertEquals(0.0, rating("4.5 stars")!!, 0.0)
        assertNull(rating(null))
    }
}
