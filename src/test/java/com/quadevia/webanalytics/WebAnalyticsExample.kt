/*
 * Walks the module through one session in order: debug flag, page load, user id, instance add,
 * three kinds of log, then instance removal. After each call it prints that call's promise outcome
 * and the last script the page was asked to evaluate.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls the module as a React Native app's JavaScript would and prints what the page gets. */
@RunWith(RobolectricTestRunner::class)
class WebAnalyticsExample {
  @Test fun run() {
    val host = Host()
    val m = host.module
    // Runs one call, then pops the newest outcome: a resolved map prints as its contents, and an
    // empty list prints as pending.
    fun show(call: String, post: () -> Unit) {
      post()
      val o = host.outcomes.removeLastOrNull()
      println("$call: ${if (o is ReadableMap) "resolved ${o.toHashMap()}" else o ?: "pending"}; page gets: ${host.posted}")
    }
    // Set before addInstance, so the shop instance's config carries the debug flag.
    m.debugMode(true)
    // The page declares every function the module calls into: addProject, deleteProject, logEvent,
    // logPageView and logScreenView.
    show("initializeWebMode") {
      host.load("<script>function addProject(n, c) {} function deleteProject(n) {} function logEvent(n, d) {}" +
        " function logPageView(d) {} function logScreenView(d) {}</script>")
    }
    show("setUserId") { m.setUserId("user-1", host.promise) }
    show("addInstance") { m.addInstance(JavaOnlyMap(mapOf("name" to "shop")), host.promise) }
    show("logEvent") { m.logEvent("buy", JavaOnlyMap(mapOf("price" to 9.5)), host.promise) }
    show("logPageView") { m.logPageView(JavaOnlyMap(mapOf("page" to "home")), host.promise) }
    show("logScreenView") { m.logScreenView(JavaOnlyMap(mapOf("screen" to "cart")), host.promise) }
    show("removeInstance") { m.removeInstance("shop", host.promise) }
  }
}
