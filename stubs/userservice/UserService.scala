// Stand-in for the platform's user service: answers UserRouting.USER_READ over RabbitMQ. A login
// named in KNOWN_USERS (comma-separated) is returned, any other gets an error.
package userservice

import fr.aquasys.rabbitmq.api.constant.{JobRouting, UserRouting}
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

class UserService(knownUsers: Set[String]) extends RPC2 {
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String,
    String, Option[Class[_]], Option[AquaparcOptions])]) =
    (Configuration.empty, "user.rpc", JobRouting.JOB_EXCHANGE, Seq((read _, UserRouting.USER_READ, None, None)))

  def read(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val login = (message \ "login").asOpt[String]
    (if (login.exists(knownUsers)) Json.obj("login" -> login) else Json.obj("login" -> login, "error" -> "Unknown user")).toString()
  }
}

object UserService {
  def main(args: Array[String]): Unit = new UserService(sys.env.getOrElse("KNOWN_USERS", "").split(",").map(_.trim).toSet)
}
