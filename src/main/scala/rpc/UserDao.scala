/*
 * Fetches a user by login through a blocking RPC on the user read routing key, waiting up to two
 * minutes for a UserInput reply.
 */
package rpc

import fr.aquasys.daeau.quality.domain.input.UserInput
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.UserRouting
import javax.inject.{Inject, Singleton}
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class UserDao @Inject() () extends Producer {
  def get(login : String) : UserInput = {
    Await.result(sendRPC(UserRouting.USER_READ, Json.obj("login" -> login).toString,
      UserInput.reads), 2.minutes)
  }
}
