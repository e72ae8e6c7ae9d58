package com.zalberix.player.di

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/** Reads a Double sent as a JSON number or as a numeric string ("12.5"). */
class FlexibleDoubleDeserializer : JsonDeserializer<Double> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double {
        val value = json.asJsonPrimitive
        if (value.isNumber) return value.asDouble
        return value.asString.trim().toDoubleOrNull() ?: throw JsonParseException("Not a number: $value")
    }
}
