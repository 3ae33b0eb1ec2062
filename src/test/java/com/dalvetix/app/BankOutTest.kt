package com.dalvetix.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Api
import stubs.Till

@RunWith(RobolectricTestRunner::class)
class BankOutTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val prefs = ctx.getSharedPreferences("sc_bank", 0)
  private val api = Api("t1")
  private val till = Till("k1")

  @After fun stop() { api.stop(); till.stop() }

  private fun set(vararg values: Pair<String, String>) = prefs.edit().apply { values.forEach { putString(it.first, it.second) } }.commit()

  private fun fp(fingerprint: String) = JSONObject().put("fingerprint", fingerprint)

  private fun outboxOf(vararg fps: String, at: Long = System.currentTimeMillis()) = JSONArray(fps.map { fp(it).put("_at", at) }).toString()

  private fun next(q: BlockingQueue<String>) = JSONObject(q.poll(10, TimeUnit.SECONDS))

  private fun awaitOutbox(done: (String) -> Boolean): JSONArray {
    val deadline = System.currentTimeMillis() + 10000
    while (!done(prefs.getString("outbox", "[]")!!) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return JSONArray(prefs.getString("outbox", "[]"))
  }

  private fun posted(title: String, text: String?) = StatusBarNotification("com.bank", "com.bank", 1, null, Process.myUid(), 0,
    Notification.Builder(ctx, "bank").setContentTitle(title).setContentText(text).setWhen(1000).build(), Process.myUserHandle(), null, 2000)

  @Test fun aBankNotificationReachesTheTillsAndTheApi() {
    set("api" to api.url, "token" to "t1", "tills" to """[{"key":"k1","port":${till.port},"ips":["127.0.0.1"]}]""")
    val service = Robolectric.setupService(BankListenerService::class.java)
    service.onNotificationPosted(posted("Silent", null))
    service.onNotificationPosted(posted("Bank", "Received 10.00"))
    val sent = next(api.taken)
    assertEquals(listOf("com.bank", "Bank", "Received 10.00", 64), listOf(sent["package"], sent["title"], sent["text"], sent.getString("fingerprint").length))
    assertFalse(sent.has("_at"))
    assertEquals(listOf(sent.toString()), till.taken.map { JSONObject(it).toString() })
    assertEquals(0, api.taken.size)
  }

  @Test fun tillsAreToldAtTheirListedAddressWhichIsRemembered() {
    set("tills" to """[{"port":${till.port},"ips":["127.0.0.1"]},{"key":"k1","port":${till.port},"ips":["127.0.0.1"]}]""")
    BankOut.deliver(ctx, fp("f1"))
    assertEquals("f1", next(till.taken)["fingerprint"])
    awaitOutbox { it.contains("f1") }
    assertEquals(listOf("127.0.0.1", 0), listOf(prefs.getString("till_ip_k1", null), till.taken.size))
  }

  @Test fun theOutboxKeepsEachFingerprintOnceAndTheNewest60() {
    set("outbox" to outboxOf(*Array(60) { "f$it" }))
    BankOut.deliver(ctx, fp("f0"))
    BankOut.deliver(ctx, fp("new"))
    val outbox = awaitOutbox { it.contains("new") }
    assertEquals(listOf(60, "f1", true), listOf(outbox.length(), outbox.getJSONObject(0)["fingerprint"], outbox.getJSONObject(59).has("_at")))
  }

  @Test fun deliverRetriesWhileTheApiIsDown() {
    api.down = true
    set("api" to api.url, "token" to "t1")
    BankOut.deliver(ctx, fp("r"))
    api.tokens.poll(10, TimeUnit.SECONDS)
    api.down = false
    assertEquals("r", next(api.taken)["fingerprint"])
  }

  @Test fun theApiTakesWhatItAnswersAndKeepsWhatFailed() {
    val stale = JSONArray(outboxOf("old", at = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))).get(0)
    set("api" to api.url, "token" to "wrong", "outbox" to JSONArray(outboxOf("a", "b")).put(stale).toString())
    BankOut.flush(ctx)
    assertEquals(0, awaitOutbox { it == "[]" }.length())
    assertEquals(listOf("wrong", "wrong"), api.tokens.toList())
    val failing = outboxOf("a", "b")
    set("api" to "http://127.0.0.1:1", "outbox" to " $failing")
    BankOut.flush(ctx)
    awaitOutbox { it.startsWith("[") }
    assertEquals(failing, prefs.getString("outbox", null))
  }

  @Test fun flushSendsTheOutboxOnlyOnceConfigured() {
    set("api" to api.url, "token" to "", "outbox" to outboxOf("a"))
    BankOut.flush(ctx)
    BankOut.deliver(ctx, fp("b"))
    awaitOutbox { it.contains("\"b\"") }
    set("token" to "t1")
    BankOut.flush(ctx)
    assertEquals(listOf("a", "b"), listOf(next(api.taken)["fingerprint"], next(api.taken)["fingerprint"]))
    assertEquals(listOf("t1", "t1"), api.tokens.toList())
  }
}
