package droom.daro.sdk.bid.json

import com.cynetia.rtbcore.json.JsonValue

/** Appends a string field to a JSON field list; an empty value adds nothing. */
object StringFieldAppender {
    /**
     * Whitespace-only values are not empty, so they are still added.
     */
    fun addStringField(value: String, key: String, fields: MutableList<Pair<String, JsonValue>>) {
        if (value.isNotEmpty()) fields.add(key to JsonValue.JsonString(value))
    }
}
