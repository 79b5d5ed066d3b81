package com.quadevia.webanalytics

import android.app.Activity
import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part: an activity, React Native's context, and the module from its package. */
class Host(withActivity: Boolean = true) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = ReactApplicationContext(activity.application).apply { if (withActivity) onHostResume(activity) }
  val module = WebAnalyticsPackage().createNativeModules(context).single() as WebAnalyticsModule
  val outcomes = mutableListOf<Any?>()
  val promise = object : Promise {
    override fun resolve(value: Any?) { outcomes += value }
    override fun reject(throwable: Throwable) { outcomes += throwable }
  }
  val webView get() = WebAnalyticsModule::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(module) as WebView?
  val posted get() = webView?.let { shadowOf(it).lastEvaluatedJavascript }

  /** Starts the page and, since Robolectric's WebView runs none, ends its load. */
  fun load(html: String = "") {
    module.initializeWebMode(html, promise)
    shadowOf(webView).webViewClient.onPageFinished(webView, "http://localhost")
  }
}
