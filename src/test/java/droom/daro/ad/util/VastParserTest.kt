/*
 * Checks that VastParser.parseVast reads a VAST root that has no version attribute as version 3.0,
 * and that it still returns the skipoffset of the Linear element.
 */
package droom.daro.ad.util

import org.junit.Assert.assertEquals
import org.junit.Test

class VastParserTest {

    @Test
    fun `a VAST root without a version reads as 3_0 and keeps its skip offset`() {
        val vast = """
            <VAST><Ad id="a1"><InLine><AdTitle>t</AdTitle>
              <Creatives><Creative><Linear skipoffset="00:00:05"><Duration>00:00:30</Duration>
                <MediaFiles><MediaFile type="video/mp4" width="640" height="360">https://cdn.example/v.mp4</MediaFile></MediaFiles>
              </Linear></Creative></Creatives>
            </InLine></Ad></VAST>
        """.trimIndent()

        val data = VastParser.parseVast(vast)!!

        assertEquals("3.0", data.version)
        assertEquals("00:00:05", data.skipOffset)
    }
}
