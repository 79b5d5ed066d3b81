/*
 * Checks the module inside a Robolectric host: how initializeWebMode sets up the WebView, what
 * JavaScript call each bridge method posts, and when promises resolve or reject. Each test gets a
 * fresh Host whose promise records outcomes in order, and each test reads the last evaluated
 * script as the posted result.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAnalyticsModuleTest {
  private val host = Host()
  private val m = host.module
  private fun map(vararg pairs: Pair<String, Any?>) = JavaOnlyMap(mapOf(*pairs))
  private fun posts(script: String?) = assertEquals(script, host.posted)
  /**
   * Asserts that exactly count outcomes have arrived so far, each a resolved empty map.
   */
  private fun resolvedEmpty(count: Int) =
    assertEquals(List(count) { HashMap<String, Any?>() }, host.outcomes.map { (it as ReadableMap).toHashMap() })

  @Test fun registersAsWebAnalytics() = assertEquals("WebAnalytics", m.getName())

  @Test fun initializeWebModeLoadsPageAndResolvesWhenFinished() {
    m.initializeWebMode("<p>hi</p>", host.promise)
    val web = shadowOf(host.webView)
    assertEquals("http://localhost <p>hi</p>", web.lastLoadDataWithBaseURL.run { "$baseUrl $data" })
    host.webView!!.settings.run { assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled && allowFileAccess) }
    // Loading the data alone resolves nothing; the promise waits for onPageFinished.
    resolvedEmpty(0)
    web.webViewClient.onPageFinished(host.webView, "http://localhost")
    resolvedEmpty(1)
  }

  @Test fun initializeWebModeWithoutActivityRejects() {
    // With no current activity, initializeWebMode rejects instead of building a WebView.
    host.context.onHostResume(null)
    m.initializeWebMode("", host.promise)
    assertTrue(host.outcomes.single() is Exception)
  }

  /**
   * The debug flag and user id are read when an instance is added, and an empty user id leaves
   * user_id out of the config.
   */
  @Test fun debugModeAndUserIdReachOnlyLaterInstances() {
    val h = Host(withActivity = false)
    h.module.debugMode(true)
    h.context.onHostResume(h.activity)
    h.load()
    h.module.addInstance(map("name" to "a"), h.promise)
    assertEquals("""addProject("a", "{\"name\":\"a\",\"debug_mode\":true}")""", h.posted)
    h.module.setUserId("u1", h.promise)
    h.module.addInstance(map("name" to "b"), h.promise)
    assertEquals("""addProject("b", "{\"name\":\"b\",\"debug_mode\":true,\"user_id\":\"u1\"}")""", h.posted)
    h.module.setUserId("", h.promise)
    h.module.addInstance(map("name" to "c"), h.promise)
    assertEquals("""addProject("c", "{\"name\":\"c\",\"debug_mode\":true}")""", h.posted)
  }

  @Test fun removeInstancePostsEscapedName() {
    host.load()
    m.removeInstance("a\"b", host.promise)
    posts("""deleteProject("a\"b")""")
    // Two outcomes: one from the page load and one from the removal.
    resolvedEmpty(2)
  }

  @Test fun logsKeepNestedMapsAndArrays() {
    host.load()
    m.logEvent("buy", map("item" to mapOf("id" to 7), "tags" to listOf("a", "b"), "price" to 9.5), host.promise)
    // Nested maps and lists come out as JSON objects and arrays, and the whole JSON is passed to
    // the page as one escaped string argument.
    posts("""logEvent("buy", "{\"item\":{\"id\":7},\"price\":9.5,\"tags\":[\"a\",\"b\"]}")""")
    m.logPageView(map("page" to "home"), host.promise)
    posts("""logPageView("{\"page\":\"home\"}")""")
    m.logScreenView(map("screen" to "cart"), host.promise)
    posts("""logScreenView("{\"screen\":\"cart\"}")""")
    resolvedEmpty(4)
  }

  @Test fun unconvertibleDataRejects() {
    host.load()
    // Delegates everything to an empty map except toHashMap, which throws, so conversion fails
    // inside each log method.
    val broken = object : ReadableMap by map() { override fun toHashMap() = throw IllegalStateException() }
    m.logEvent("e", broken, host.promise)
    m.logPageView(broken, host.promise)
    m.logScreenView(broken, host.promise)
    posts(null)
    // The first outcome belongs to the load, and each of the three log calls rejects with the
    // thrown exception itself.
    assertEquals(List(3) { true }, host.outcomes.drop(1).map { it is IllegalStateException })
  }

  @Test fun nothingIsPostedWithoutWebViewOrActivityButPromisesResolve() {
    // Before the load there is no WebView, yet the call still resolves.
    m.logPageView(map(), host.promise)
    host.load()
    host.context.onHostResume(null)
    m.logEvent("e", map(), host.promise)
    posts(null)
    // Three outcomes: the early log, the load and logEvent.
    resolvedEmpty(3)
  }
}
