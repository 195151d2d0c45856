package jsonutil

import app.halo.common.HaloSupportUtils
import org.json.JSONObject

/** The keys the object holds now. */
fun JSONObject.jsonKeys(): Set<String> = keys().asSequence().toSet()

/** The object as nested maps and lists, in key order, with JSON null as null. */
@Suppress("UNCHECKED_CAST")
fun JSONObject.jsonObjectToMap(): LinkedHashMap<String, Any?> =
    HaloSupportUtils.jsonObjectToMap(this) as LinkedHashMap<String, Any?>
