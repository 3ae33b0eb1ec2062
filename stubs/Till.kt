/*
 * Stand-in for a till on the shop's Wi-Fi: a small HTTP server on 127.0.0.1 that answers
 * GET /hello with the "sc" marker and takes POST /transfer (200) only when X-SC-Sig is the
 * HMAC-SHA256 hex of the body under its key (401 otherwise), keeping each body it took.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Till(key: String) {
  val taken = LinkedBlockingQueue<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val port get() = server.address.port

  init {
    server.createContext("/hello") { reply(it, 200, """{"app":"sc"}""") }
    server.createContext("/transfer") { ex ->
      val body = ex.requestBody.readBytes()
      val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
      val sig = mac.doFinal(body).joinToString("") { "%02x".format(it) }
      val ok = ex.requestMethod == "POST" && ex.requestHeaders.getFirst("X-SC-Sig") == sig
      reply(ex, if (ok) 200 else 401, "")
      if (ok) taken += String(body)
    }
    server.start()
  }

  fun stop() = server.stop(0)
}

internal fun reply(ex: HttpExchange, code: Int, text: String) {
  val bytes = text.toByteArray()
  ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
  ex.responseBody.use { it.write(bytes) }
}
