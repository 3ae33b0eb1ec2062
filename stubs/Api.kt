/*
 * Stand-in for the payments API: a small HTTP server on 127.0.0.1 that takes
 * POST /v1/payments/bank-notifications with 200 when X-Device-Token is its token (401 otherwise,
 * 503 while it is down), keeping each body it took and the token of every request.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class Api(token: String) {
  val taken = LinkedBlockingQueue<String>()
  val tokens = LinkedBlockingQueue<String>()
  @Volatile var down = false
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/v1/payments/bank-notifications") { ex ->
      val body = String(ex.requestBody.readBytes())
      val sent = ex.requestHeaders.getFirst("X-Device-Token") ?: ""
      val code = if (down) 503 else if (ex.requestMethod == "POST" && sent == token) 200 else 401
      reply(ex, code, "")
      tokens += sent
      if (code == 200) taken += body
    }
    server.start()
  }

  fun stop() = server.stop(0)
}
