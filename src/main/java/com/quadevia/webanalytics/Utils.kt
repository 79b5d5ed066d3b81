/*
 * Turns a React Native ReadableMap into a JSONObject built from its toHashMap result.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.ReadableMap

import org.json.JSONObject

object Utils {
  fun convertMapToJson(readableMap: ReadableMap): JSONObject {
    return JSONObject(readableMap.toHashMap())
  }
}
