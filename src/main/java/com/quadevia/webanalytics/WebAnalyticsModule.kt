/*
 * Bridges analytics calls from React Native JavaScript into a hidden WebView that runs a
 * caller-supplied HTML page. initializeWebMode builds the WebView on the UI thread and loads the
 * HTML. The instance and log methods convert their ReadableMap to JSON and call global page
 * functions through evaluateJavascript. The fields webView, userId and debugModeEnabled are shared
 * across these calls. userId and the debug flag reach the page only inside addInstance, so they
 * must be set before it to have effect.
 */
package com.quadevia.webanalytics

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import org.json.JSONObject

class WebAnalyticsModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  /**
   * Replaced on each initializeWebMode call and only written on the UI thread; until then every
   * webView?. call below does nothing.
   */
  private var webView: WebView? = null
  private var userId: String? = null
  /**
   * Read only in addInstanceToWb, so changing it later does not reach instances that were already
   * added.
   */
  private var debugModeEnabled = false

  override fun getName(): String {
    return "WebAnalytics"
  }

  // debug mode
  @ReactMethod
  fun debugMode(enabled: Boolean) {
    debugModeEnabled = enabled
    val activity: Activity? = currentActivity
    if (null != activity) {
      activity.runOnUiThread {
        // This static setting applies to every WebView in the process; with no activity the flag
        // is still stored but debugging is not toggled.
        WebView.setWebContentsDebuggingEnabled(enabled)
      }
    }
  }

  // log
  @ReactMethod
  fun logEvent(name: String, data: ReadableMap, promise: Promise) {
    try {
      // A failed conversion lands in the catch and rejects the promise.
      val configJSON: JSONObject = Utils.convertMapToJson(data)
      logEventToWb(name, configJSON)
      // Resolves once the script call is queued on the UI thread, not when the page has run it.
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun logPageView(data: ReadableMap, promise: Promise) {
    try {
      val configJSON: JSONObject = Utils.convertMapToJson(data)
      logPageViewToWb(configJSON)
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun logScreenView(data: ReadableMap, promise: Promise) {
    try {
      val configJSON: JSONObject = Utils.convertMapToJson(data)
      logScreenViewToWb(configJSON)
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  // config (context)
  @ReactMethod
  fun setUserId(userId: String?, promise: Promise) {
    try {
      this.userId = userId
      promise.resolve(Arguments.createMap())
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  // instance
  @ReactMethod
  fun addInstance(config: ReadableMap, promise: Promise) {
    val name = config.getString("name")
    val configJSON: JSONObject = Utils.convertMapToJson(config)
    addInstanceToWb(name, configJSON)
    promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun removeInstance(name: String, promise: Promise) {
    removeInstanceFromWb(name)
    promise.resolve(Arguments.createMap())
  }

  // initialization of the WebView
  @ReactMethod
  fun initializeWebMode(html: String, promise: Promise) {
    val activity: Activity? = currentActivity
    if (null != activity) {
      activity.runOnUiThread {
        try {
          // create WebView
          if(currentActivity == null) {
            // Checked again because the activity may be gone by the time the posted block runs.
            promise.reject(Exception("Can't initialize WebView, missing activity context"))
            return@runOnUiThread
          }

          val wb = WebView(currentActivity!!)

          wb.settings.javaScriptEnabled = true
          wb.settings.allowContentAccess = true
          wb.settings.allowFileAccess = true
          wb.settings.allowFileAccessFromFileURLs = true
          wb.settings.allowUniversalAccessFromFileURLs = true
          wb.settings.databaseEnabled = true
          wb.settings.domStorageEnabled = true
          wb.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
              super.onPageFinished(view, url)
              // Resolving only after the load lets callers await it before using the page's global
              // functions.
              promise.resolve(Arguments.createMap())
            }
          }
          wb.webChromeClient = WebChromeClient()

          // load the HTML content
          wb.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null)

          // The old view is destroyed before the field points to the new one, so later queued
          // calls reach only the new page.
          this.webView?.destroy()
          this.webView = wb
        } catch (e: Exception) {
          e.printStackTrace()
          promise.reject(e)
        }
      }
    } else {
      promise.reject(Exception("Can't initialize WebView, missing activity context"))
    }

   
  }

  private fun addInstanceToWb(name: String?, config: JSONObject) {
    // Mutates the JSON built from the caller's map; user_id is left out when the id is null or
    // empty.
    config.put("debug_mode", this.debugModeEnabled)
    if (!this.userId.isNullOrEmpty()) {
      config.put("user_id", this.userId)
    }
    val activity: Activity? = currentActivity
    if (null != activity) {
      // JSONObject.quote turns the name and the serialized config into JS string literals, so the
      // page receives strings, not objects. For example, the name main arrives as "main", and a
      // null name arrives as the text "null" through toString().
      activity.runOnUiThread {
        // arguments are passed as escaped JS string literals
        webView?.evaluateJavascript("addProject(${JSONObject.quote(name.toString())}, ${JSONObject.quote(config.toString())})", null)
      }
    }
  }

  private fun removeInstanceFromWb(name: String) {
    val activity: Activity? = currentActivity
    if (null != activity) {
      activity.runOnUiThread {
        // The name is quoted the same way, so it arrives as a single string argument.
        webView?.evaluateJavascript("deleteProject(${JSONObject.quote(name)})", null)
      }
    }
  }

  private fun logEventToWb(name: String, data: JSONObject) {
    val activity: Activity? = currentActivity
    if (null != activity) {
      activity.runOnUiThread {
        // The event name and its JSON text go as two string arguments to the page's logEvent.
        webView?.evaluateJavascript(
          "logEvent(${JSONObject.quote(name)}, ${JSONObject.quote(data.toString())})",
          null
        )
      }
    }
  }

  private fun logPageViewToWb(data: JSONObject) {
    val activity: Activity? = currentActivity
    if (null != activity) {
      activity.runOnUiThread {
        // Only the data is passed here, as one quoted JSON string.
        webView?.evaluateJavascript(
          "logPageView(${JSONObject.quote(data.toString())})",
          null
        )
      }
    }
  }

  private fun logScreenViewToWb(data: JSONObject) {
    val activity: Activity? = currentActivity

    if (null != activity) {
      activity.runOnUiThread {
        // Same pattern as logPageViewToWb, but it calls the page's logScreenView.
        webView?.evaluateJavascript(
          "logScreenView(${JSONObject.quote(data.toString())})",
          null
        )
      }
    }
  }
}
