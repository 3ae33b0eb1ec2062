/*
 * Forwards a bank notification to the tills on the same Wi-Fi network, then keeps a copy in a
 * persisted outbox that is posted to the API. All work runs on one background executor, so the LAN
 * attempt, queueing and draining for one notification happen in that order, and work from deliver
 * and flush never overlaps. State lives in the "sc_bank" preferences: api, token, the tills list,
 * the outbox array and one remembered address per till key. Tills are reached with hand-built HTTP
 * requests over sockets bound to the Wi-Fi network, each signed with an HMAC-SHA256 of the body
 * under that till's key.
 */
package com.dalvetix.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes a bank notification on to the tills over the local Wi-Fi, and queues it in an outbox
 * that is posted to the API.
 *
 *  1. Every known till is told over LAN, at its last known address, its listed addresses, or one
 *     found by scanning the subnet.
 *  2. The notification is kept in the outbox until the API has taken it, for up to three days.
 */
object BankOut {

  /**
   * The outbox cap: queue keeps only the newest 60 entries and drops the oldest first.
   */
  private const val KEEP_MAX = 60
  private const val KEEP_MAX_AGE_MS = 1000L * 60 * 60 * 24 * 3 // 3 days
  private val io = Executors.newSingleThreadExecutor()

  fun deliver(ctx: Context, body: JSONObject) {
    io.execute {
      val prefs = ctx.getSharedPreferences("sc_bank", Context.MODE_PRIVATE)
      try { tellTills(ctx, prefs, body) } catch (e: Exception) { Log.w("SCBank", "lan: ${e.javaClass.simpleName}") }
      // Queued after the LAN attempt whatever its outcome, so the API receives the notification
      // even when a till already got it.
      queue(prefs, body)
      // A few quick retries, each waiting twice as long as the one before.
      for (i in 0..3) {
        if (drain(prefs) || i == 3) break
        // Waits 4 s, 8 s, then 16 s (4000 shl i), and holds the single io thread meanwhile, so a
        // later deliver or flush waits behind it.
        Thread.sleep(4000L shl i)
      }
    }
  }

  fun flush(ctx: Context) {
    // Resends the outbox without adding anything, using whatever api and token are stored at that
    // moment.
    io.execute { drain(ctx.getSharedPreferences("sc_bank", Context.MODE_PRIVATE)) }
  }

  private fun queue(prefs: SharedPreferences, body: JSONObject) {
    // An unreadable stored outbox is replaced by an empty one, so its old entries are lost.
    val arr = try { JSONArray(prefs.getString("outbox", "[]")) } catch (_: Exception) { JSONArray() }
    for (i in 0 until arr.length()) {
      if (arr.getJSONObject(i).optString("fingerprint") == body.optString("fingerprint")) return
    }
    // A copy gets the "_at" timestamp, so the caller's object is not changed.
    arr.put(JSONObject(body.toString()).put("_at", System.currentTimeMillis()))
    val kept = JSONArray()
    // With 61 entries the copy starts at index 1, keeping the last 60.
    for (i in maxOf(0, arr.length() - KEEP_MAX) until arr.length()) kept.put(arr.get(i))
    prefs.edit().putString("outbox", kept.toString()).apply()
  }

  @Synchronized
  private fun drain(prefs: SharedPreferences): Boolean {
    val api = prefs.getString("api", "") ?: ""
    val token = prefs.getString("token", "") ?: ""
    // Reports success while unconfigured, so deliver's retry loop stops; the outbox is left as it
    // is.
    if (api.isEmpty() || token.isEmpty()) return true
    val arr = try { JSONArray(prefs.getString("outbox", "[]")) } catch (_: Exception) { JSONArray() }
    val remaining = JSONArray()
    var networkDown = false
    for (i in 0 until arr.length()) {
      val entry = arr.getJSONObject(i)
      // Entries past three days are dropped unsent; an entry without "_at" reads as 0 and is
      // dropped too.
      if (System.currentTimeMillis() - entry.optLong("_at") > KEEP_MAX_AGE_MS) continue
      // After the first failure the rest are kept untried, in their original order.
      if (networkDown) { remaining.put(entry); continue }
      var code: Int? = null
      try {
        // "_at" is internal to the outbox and is not sent to the API.
        val body = JSONObject(entry.toString()).apply { remove("_at") }
        val conn = (URL("$api/v1/payments/bank-notifications").openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000; doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("X-Device-Token", token)
        }
        try {
          conn.outputStream.use { it.write(body.toString().toByteArray()) }
          code = conn.responseCode
        } finally { conn.disconnect() }
      } catch (_: Exception) {}
      when {
        // A null code means the connection or the write threw.
        code == null -> { remaining.put(entry); networkDown = true }
        code >= 500 -> { remaining.put(entry); networkDown = true } // server trouble: worth retrying
        // Anything below 500 is dropped from the outbox.
      }
    }
    // Everything not kept in remaining, including answers below 500, is gone from the outbox.
    prefs.edit().putString("outbox", remaining.toString()).apply()
    return remaining.length() == 0
  }

  // ── the till broadcast: tiny HTTP/1.1 exchanges over raw TCP ──

  private fun wifi(ctx: Context): Network? {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The first network with Wi-Fi transport; with none, tellTills gives up.
    return cm.allNetworks.firstOrNull {
      val c = cm.getNetworkCapabilities(it)
      c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
  }

  private fun open(net: Network?, ip: String, port: Int, timeout: Int): Socket {
    // Taking the socket from the network's factory routes it over Wi-Fi even when another network
    // is the default.
    val s = net?.socketFactory?.createSocket() ?: Socket()
    s.connect(InetSocketAddress(ip, port), timeout)
    s.soTimeout = 4000
    return s
  }

  private fun http(
    net: Network?, ip: String, port: Int, method: String, path: String,
    body: ByteArray?, sig: String?, timeout: Int
  ): Pair<Int, String> = try {
    open(net, ip, port, timeout).use { sock ->
      val req = StringBuilder("$method $path HTTP/1.1\r\nHost: $ip:$port\r\nConnection: close\r\n")
      if (body != null) req.append("Content-Type: application/json\r\nContent-Length: ${body.size}\r\n")
      if (sig != null) req.append("X-SC-Sig: $sig\r\n")
      req.append("\r\n")
      val out = sock.getOutputStream()
      out.write(req.toString().toByteArray())
      if (body != null) out.write(body)
      out.flush()
      val text = sock.getInputStream().readBytes().toString(Charsets.UTF_8)
      // "HTTP/1.1 200 OK" gives 200; an unparsable status line gives 0, the same as a failure.
      val code = text.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
      code to text.substringAfter("\r\n\r\n", "")
    }
  } catch (_: Exception) { 0 to "" }

  private fun sign(key: String, body: ByteArray): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
    // Lowercase hex, two characters per byte, so 64 characters for SHA-256.
    return mac.doFinal(body).joinToString("") { "%02x".format(it) }
  }

  private fun subnet(ctx: Context, net: Network?): String? {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val ip = net?.let { cm.getLinkProperties(it) }?.linkAddresses
      ?.map { it.address }
      ?.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
      ?.hostAddress ?: return null
    return ip.substringBeforeLast(".") + "."
  }

  private fun tellTills(ctx: Context, prefs: SharedPreferences, body: JSONObject) {
    // An unreadable tills list means no till is told.
    val tills = try { JSONArray(prefs.getString("tills", "[]")) } catch (_: Exception) { return }
    if (tills.length() == 0) return
    val net = wifi(ctx) ?: return
    val payload = body.toString().toByteArray()
    // The subnet scan runs at most once per call, using the port of the first till that needs it,
    // and its result is reused for the tills after it.
    var scanned: List<String>? = null

    for (i in 0 until tills.length()) {
      val till = tills.getJSONObject(i)
      val port = till.optInt("port")
      val key = till.optString("key")
      // Tills without a port or a key are skipped.
      if (port == 0 || key.isEmpty()) continue
      val sig = sign(key, payload)

      val candidates = mutableListOf<String>()
      // The remembered address is tried first, then the listed addresses, without repeats.
      prefs.getString("till_ip_$key", null)?.let { candidates += it }
      till.optJSONArray("ips")?.let { a -> for (k in 0 until a.length()) if (a.getString(k) !in candidates) candidates += a.getString(k) }

      var delivered = false
      for (ip in candidates) {
        if (http(net, ip, port, "POST", "/transfer", payload, sig, 1500).first == 200) {
          delivered = true
          // The address that answered 200 is remembered for next time.
          prefs.edit().putString("till_ip_$key", ip).apply(); break
        }
      }
      if (!delivered) {
        if (scanned == null) scanned = scan(ctx, net, port)
        for (ip in scanned) {
          if (http(net, ip, port, "POST", "/transfer", payload, sig, 1500).first == 200) {
            delivered = true
            prefs.edit().putString("till_ip_$key", ip).apply(); break
          }
        }
      }
      if (!delivered) Log.i("SCBank", "lan: a till didn't answer")
    }
  }

  private fun scan(ctx: Context, net: Network?, port: Int): List<String> {
    val prefix = subnet(ctx, net) ?: return emptyList()
    // 254 probes over 32 threads, each with a 500 ms connect timeout.
    val pool = Executors.newFixedThreadPool(32)
    val found = Collections.synchronizedList(mutableListOf<String>())
    for (host in 1..254) {
      pool.execute {
        val (code, resp) = http(net, "$prefix$host", port, "GET", "/hello", null, null, 500)
        // A host counts only when its /hello body contains the quoted marker "sc".
        if (code == 200 && resp.contains("\"sc\"")) found += "$prefix$host"
      }
    }
    pool.shutdown()
    // Waits at most 12 s; the list returned is whatever had been found by then.
    pool.awaitTermination(12, TimeUnit.SECONDS)
    return found.toList()
  }
}
