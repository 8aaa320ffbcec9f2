/*
 * Gson adapter for an Int that accepts a string or number token and keeps it only when it parses
 * as a positive integer, so "12" gives 12 while "-3" or "1.5" give 0. Any other token is skipped
 * and yields 0.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ChapterCommentScopeIdAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(input: JsonReader): Int {
        return when (input.peek()) {
            JsonToken.STRING,
            JsonToken.NUMBER -> input.nextString().toIntOrNull()?.takeIf { it > 0 } ?: 0
            else -> {
                input.skipValue()
                0
            }
        }
    }
}
