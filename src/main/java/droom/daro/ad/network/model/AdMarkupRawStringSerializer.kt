/*
 * Lets a JSON field hold a string, another primitive, an object or an array, and always yields a
 * String: a JSON string gives its unquoted content, and anything else gives its JSON text. Null
 * maps to JsonNull in both directions.
 */
package droom.daro.ad.network.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object AdMarkupRawStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("AdMarkupRawString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String?) {
        (encoder as JsonEncoder).encodeJsonElement(value?.let(::JsonPrimitive) ?: JsonNull)
    }

    override fun deserialize(decoder: Decoder): String? {
        // The cast makes this serializer usable only with the Json format; any other decoder
        // throws ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // Example: the number 5 yields "5", and the object {"a":1} yields the text {"a":1}.
        return when (element) {
            JsonNull -> null
            is JsonPrimitive -> if (element.isString) element.content else element.toString()
            else -> element.toString()
        }
    }
}
