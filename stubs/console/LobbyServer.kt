// Stand-in for the lobby server (sessions, join links) and the licence server, which can't be had here: HTTP on
// 127.0.0.1 only. It never grants a licence: every session is a free one, with a limited free time and guest limit.
package console

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyServer(requestedFreeTimeMs: Long? = System.getProperty("lobby.freeTimeMs")?.toLong()) {
  companion object {
    const val FREE_TIME_MS = 30 * 60 * 1000L
    const val FREE_GUEST_LIMIT = 3
  }

  /** A setting may make the free time shorter for a try, never longer. */
  var freeTimeMs = minOf(requestedFreeTimeMs ?: FREE_TIME_MS, FREE_TIME_MS)
    set(value) {
      field = minOf(value, FREE_TIME_MS)
    }

  /** Live session ids with the time each one's free time ends; the debug ones among them. */
  val sessions = ConcurrentHashMap<String, Long>()
  val debugSessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Why the lobby ended a session before its time: "ended", or "licence expired" (no licence is ever granted). */
  private val endedEarly = ConcurrentHashMap<String, String>()

  fun endEarly(sessionId: String, reason: String) {
    if (sessions.remove(sessionId) != null) endedEarly[sessionId] = reason
  }

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/sessions") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    sessions.values.removeIf { it <= System.currentTimeMillis() }
    val id = exchange.requestURI.path.removePrefix("/sessions").trim('/')
    when {
      exchange.requestMethod == "POST" && id.isEmpty() -> {
        if (sessions.isNotEmpty()) return answer(exchange, 409, "session limit")
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = System.currentTimeMillis() + freeTimeMs
        if (String(exchange.requestBody.readBytes()).trim() == "debug=true") debugSessions.add(sessionId)
        answer(exchange, 200, "sessionId=$sessionId\njoinLink=$url/join/$sessionId\ntelephonyUrl=$url/call/$sessionId\n" +
                              "freeTimeMs=$freeTimeMs\nguestLimit=$FREE_GUEST_LIMIT\n")
      }
      exchange.requestMethod == "GET" && id.isNotEmpty() ->
        if (sessions.containsKey(id)) answer(exchange, 200, "live") else answer(exchange, 410, endedEarly[id] ?: "ended")
      exchange.requestMethod == "DELETE" && id.isNotEmpty() ->
        if (sessions.remove(id) != null) answer(exchange, 200, "ended") else answer(exchange, 404, "no session $id")
      else -> answer(exchange, 400, "unknown request")
    }
  }

  private fun answer(exchange: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  fun stop() = server.stop(0)
}
