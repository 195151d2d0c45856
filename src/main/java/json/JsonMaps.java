/*
 * Turns an org.json object into ordered Java maps by delegating to HaloSupportUtils, returning a
 * raw, unchecked LinkedHashMap.
 */
package json;

import app.halo.common.HaloSupportUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/** JSON helpers of the protection proof. */
public final class JsonMaps {
    private JsonMaps() {
    }

    /** The object as nested LinkedHashMaps and lists, in key order, with JSON null as null. */
    public static LinkedHashMap toLinkedMap(JSONObject json) {
        return HaloSupportUtils.jsonObjectToMap(json);
    }
}
