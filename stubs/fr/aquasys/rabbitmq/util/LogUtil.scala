// Stand-in for the maker's messaging library: logging through Play's logger, and the JSON error
// answer of an RPC.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton
import play.api.Logger
import play.api.libs.json.Json

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def error(message: String): Unit = logger.error(message)

  def info(message: String): Unit = logger.info(message)

  def debug(message: String): Unit = logger.debug(message)
}

object ErrorUtil {
  def jsonError(message: String, code: Int): String = Json.obj("error" -> code, "message" -> message).toString()
}
