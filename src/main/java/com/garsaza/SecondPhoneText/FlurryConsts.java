/*
 * Builds a parameter map for an analytics event holding exactly one key and value.
 */
package com.garsaza.SecondPhoneText;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters for Flurry events.
 */
public class FlurryConsts {

    public static Map<String, String> getMap(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }
}
