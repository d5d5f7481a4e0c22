/*
 * Registers a single RPC handler for the job ping and always answers that the service is up.
 */
package ping

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
 * Answers JOB_PING on its own queue, so that callers can tell the service is up.
 */
@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC2 {

  /**
   * The handler list binds ping to JOB_PING with no class and no options, served through
   * JOB_PING_RPC on JOB_EXCHANGE.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String,
    String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, JobRouting.JOB_PING_RPC, JobRouting.JOB_EXCHANGE, Seq((ping _, JobRouting.JOB_PING, None, None)))

  /**
   * The message, headers, module and user are all ignored.
   */
  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("service" -> "job", "status" -> "up").toString()
}
