/*
 * Checks that privacy signals reach the bid request body. Each test sets values through DaroSdk or
 * the IAB shared preferences, sends one banner request, and reads the regs, user and device
 * objects from the JSON the server recorded. The base class resets privacy state after each test,
 * so values don't carry over between tests.
 */
package droom.daro.ad

import android.preference.PreferenceManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class DaroSdkPrivacyTest : AdServerTestBase() {

    /**
     * The default 204 answer makes this a no-fill, but the request has already been recorded.
     */
    private fun sentRequest(): JsonObject {
        requestBanner()
        return takeRequest()!!.json()
    }

    /**
     * Ints become numeric primitives, and anything else must be a String.
     */
    private fun regs(vararg fields: Pair<String, Any>) =
        JsonObject(fields.associate { (key, value) -> key to if (value is Int) JsonPrimitive(value) else JsonPrimitive(value as String) })

    @Test
    fun `the public setters reach regs and the user consent`() {
        DaroSdk.setGdpr(DaroConsentStatus.DISAGREE, "TC-STRING")
        DaroSdk.setCcpa("1YNN")
        DaroSdk.setCoppa(DaroCoppaStatus.NOT_CHILD)

        val body = sentRequest()

        // NOT_CHILD becomes coppa 0, and a GDPR status with a TC string yields gdpr 1 with the
        // string as the user consent.
        assertEquals(regs("coppa" to 0, "gdpr" to 1, "us_privacy" to "1YNN"), body["regs"])
        assertEquals(JsonPrimitive("TC-STRING"), body["user"]!!.jsonObject["consent"])
        assertNotNull(body["device"]!!.jsonObject["ifa"])
    }

    @Test
    fun `a child's advertising id is withheld`() {
        DaroSdk.setCoppa(DaroCoppaStatus.CHILD)

        val device = sentRequest()["device"]!!.jsonObject

        // For a child, the ifa field is dropped and lmt is set to 1.
        assertNull(device["ifa"])
        assertEquals(JsonPrimitive(1), device["lmt"])
    }

    @Test
    fun `the IAB preference keys are used until SDK values override them`() {
        // commit() writes synchronously, so the values are in place before the request is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("IABTCF_gdprApplies", 0)
            .putString("IABTCF_TCString", "IAB-TC")
            .putString("IABUSPrivacy_String", "1NNN")
            .commit()

        // COPPA that nothing set stays unknown and is left out.
        val fromPreferences = sentRequest()
        assertEquals(regs("gdpr" to 0, "us_privacy" to "1NNN"), fromPreferences["regs"])
        assertEquals(JsonPrimitive("IAB-TC"), fromPreferences["user"]!!.jsonObject["consent"])

        // The update calls take priority over the stored IAB keys, and the COPPA flag now adds
        // coppa 1.
        DaroSdk.updateGdprSignal(true, "SDK-TC")
        DaroSdk.updateUsPrivacySignal("1YYN")
        DaroSdk.updateCoppaSignal(true)

        val fromSdk = sentRequest()
        assertEquals(regs("coppa" to 1, "gdpr" to 1, "us_privacy" to "1YYN"), fromSdk["regs"])
        assertEquals(JsonPrimitive("SDK-TC"), fromSdk["user"]!!.jsonObject["consent"])
    }
}
