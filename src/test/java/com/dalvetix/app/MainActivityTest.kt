package com.dalvetix.app

import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat.Builder
import androidx.core.view.WindowInsetsCompat.Type
import com.getcapacitor.MessageHandler
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.Api

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "120" })
    .let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
  private val web = shadowOf(activity.bridge.webView)
  private val prefs = activity.getSharedPreferences("sc_bank", 0)
  private val api = Api("t1")

  @After fun stop() = api.stop()

  private fun page(method: String, options: String) = (web.getJavascriptInterface("androidBridge") as MessageHandler)
    .postMessage("""{"type":"message","callbackId":"1","pluginId":"BankListener","methodName":"$method","options":$options}""")

  private fun queued(fp: String, url: String? = null, token: String? = null) = prefs.edit().putString("api", url).putString("token", token)
    .putString("outbox", """[{"fingerprint":"$fp","_at":${System.currentTimeMillis()}}]""").commit()

  private fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test fun startsTheBridgeWithThePluginAndThePage() {
    assertTrue(activity.bridge.getPlugin("BankListener").instance is BankListenerPlugin)
    assertEquals("https://localhost", web.lastLoadedUrl)
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse("https://localhost/")
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = mutableMapOf<String, String>()
    }
    val html = activity.bridge.localServer.shouldInterceptRequest(request).data.readBytes().decodeToString()
    assertTrue(html.contains("window.Capacitor") && html.contains("Notification access"))
    queued("a", api.url, "t1")
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("a", JSONObject(api.taken.poll(10, TimeUnit.SECONDS))["fingerprint"])
  }

  @Test fun paintsPaperAndPadsClearOfBarsAndKeyboard() {
    val content = activity.findViewById<View>(android.R.id.content)
    listOf(activity.window.decorView, content).forEach { assertEquals(Color.parseColor("#F4EFE4"), (it.background as ColorDrawable).color) }
    assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    val bars = Builder().setInsets(Type.systemBars(), Insets.of(0, 24, 0, 48))
    ViewCompat.dispatchApplyWindowInsets(content, bars.build())
    assertEquals(listOf(24, 48), listOf(content.paddingTop, content.paddingBottom))
    ViewCompat.dispatchApplyWindowInsets(content, bars.setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build())
    assertEquals(300, content.paddingBottom)
  }

  @Test fun backAsksThePageFirst() {
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(web.lastEvaluatedJavascript.contains("window.scBack"))
    web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    activity.onBackPressedDispatcher.onBackPressed()
    web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test fun configureFromThePageStoresWhereBankOutSends() {
    queued("b")
    page("configure", """{"api":"${api.url}","token":"t1","tills":[{"key":"k","port":8080}]}""")
    assertEquals("b", JSONObject(api.taken.poll(10, TimeUnit.SECONDS))["fingerprint"])
    assertEquals(listOf(api.url, "t1", """[{"key":"k","port":8080}]"""), listOf("api", "token", "tills").map { prefs.getString(it, null) })
  }

  @Test fun openSettingsStartsNotificationAccess() {
    page("openSettings", "{}")
    await { shadowOf(activity.application).peekNextStartedActivity() != null }
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
  }
}
