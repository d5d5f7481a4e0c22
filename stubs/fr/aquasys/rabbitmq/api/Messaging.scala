// Stand-in for the maker's messaging library: topic consumers, RPC servers and a producer on
// RabbitMQ through amqp-client. Settings: RABBITMQ_HOST, RABBITMQ_USERNAME, RABBITMQ_PASSWORD.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.Executors

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client._
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json, Reads}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Try

class AquaparcOptions

/**
 * The one connection of the JVM, with the platform's topic exchange and the RPC exchange declared.
 */
object Rabbit {
  val TOPIC_EXCHANGE = "platform.topic"

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
    factory.setUsername(sys.env.getOrElse("RABBITMQ_USERNAME", "guest"))
    factory.setPassword(sys.env.getOrElse("RABBITMQ_PASSWORD", "guest"))
    val connection = factory.newConnection(Executors.newCachedThreadPool())
    val channel = connection.createChannel()
    channel.exchangeDeclare(TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC)
    channel.exchangeDeclare(JobRouting.JOB_EXCHANGE, BuiltinExchangeType.DIRECT)
    channel.close()
    connection
  }

  private lazy val publisher = connection.createChannel()

  def publish(exchange: String, routingKey: String, message: String, properties: BasicProperties = null): Unit =
    publisher.synchronized(publisher.basicPublish(exchange, routingKey, properties, message.getBytes(UTF_8)))

  def consume(channel: Channel, queue: String)(handle: (Envelope, BasicProperties, String) => Unit): Unit =
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit =
        handle(envelope, properties, new String(body, UTF_8))
    })
}

/**
 * Once built, receives the topic messages that match the binding key of initTopic on a queue of its own.
 */
trait Topic {
  val logUtil: LogUtil = new LogUtil

  def initTopic(): (String, (String, JsValue) => Unit)

  locally {
    val (bindingKey, handler) = initTopic()
    val channel = Rabbit.connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Rabbit.TOPIC_EXCHANGE, bindingKey)
    Rabbit.consume(channel, queue)((envelope, _, body) =>
      Try(handler(envelope.getRoutingKey, Json.parse(body))).failed
        .foreach(e => logUtil.error(s"Topic message ${envelope.getRoutingKey} failed: $e")))
  }
}

/**
 * Once built, answers the RPC requests of each routing key of initRPC2 with its handler's String,
 * sent to the request's reply-to with its correlation id.
 */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String,
    String, Option[Class[_]], Option[AquaparcOptions])])

  locally {
    val (_, queue, exchange, entries) = initRPC2()
    val handlers = entries.map(entry => entry._2 -> entry._1).toMap
    val log = new LogUtil
    val channel = Rabbit.connection.createChannel()
    channel.queueDeclare(queue, false, false, false, null)
    handlers.keys.foreach(channel.queueBind(queue, exchange, _))
    Rabbit.consume(channel, queue) { (envelope, properties, body) =>
      val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap).getOrElse(Map.empty)
      def header(name: String) = headers.get(name).map(_.toString).getOrElse("")
      val answer = Try(Json.parse(body)).fold(
        e => {
          log.error(s"Invalid JSON on ${envelope.getRoutingKey}: $e")
          ErrorUtil.jsonError("Invalid JSON : " + e.getMessage, 400)
        },
        json => Try(handlers(envelope.getRoutingKey)(json, headers, header("module"), header("user"))).fold(
          e => {
            log.error(s"RPC ${envelope.getRoutingKey} failed: $e")
            ErrorUtil.jsonError(e.toString, 500)
          }, identity)
      )
      Option(properties.getReplyTo).foreach(replyTo => channel.basicPublish("", replyTo,
        new BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes(UTF_8)))
    }
  }
}

trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Rabbit.publish(Rabbit.TOPIC_EXCHANGE, routingKey, message)

  /**
   * Sends an RPC request on the RPC exchange and reads the reply, received on a channel of its own.
   */
  def sendRPC[T](routingKey: String, message: String, reads: Reads[T]): Future[T] = {
    val channel = Rabbit.connection.createChannel()
    val correlationId = UUID.randomUUID().toString
    val reply = Promise[T]()
    Rabbit.consume(channel, "amq.rabbitmq.reply-to")((_, properties, body) =>
      if (properties.getCorrelationId == correlationId) reply.tryComplete(Try(Json.parse(body).as(reads))))
    channel.basicPublish(JobRouting.JOB_EXCHANGE, routingKey,
      new BasicProperties.Builder().replyTo("amq.rabbitmq.reply-to").correlationId(correlationId).build(), message.getBytes(UTF_8))
    reply.future.andThen { case _ => Try(channel.close()) }(ExecutionContext.global)
  }
}
