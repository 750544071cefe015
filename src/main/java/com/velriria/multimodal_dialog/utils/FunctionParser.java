package com.velriria.multimodal_dialog.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the tool calls of a dialog response: payload.output.extra_info (a JSON string or object)
 * carries "commands", a JSON array (or its string form) of {name, params} calls.
 */
public class FunctionParser {

    /**
     * The commands array as a JSON string, or "" when the response holds no call.
     */
    public static String extractFunctionJson(String response) {
        try {
            JSONObject output = new JSONObject(response).getJSONObject("payload").getJSONObject("output");
            JSONObject extraInfo = new JSONObject(String.valueOf(output.opt("extra_info")));
            JSONArray calls = new JSONArray(String.valueOf(extraInfo.opt("commands")));
            return calls.length() > 0 ? calls.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
