/*
 * Declares a class whose sole constructor accepts a JSON object and discards it.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class q {

    public q(JSONObject object) {
    }
}
