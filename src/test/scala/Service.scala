import java.nio.file.{Files, Paths}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{JobExecution, JobLog}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Producer, Topic}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json._
import userservice.UserService

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.reflect.ClassTag

/**
 * The service started once for all the tests, as Play starts it (root Module, application.conf), on the
 * PostgreSQL and RabbitMQ that run.sh starts, with the user-service stand-in knowing "admin".
 */
object Service extends Producer {
  Seq("DATA", "_DATA", "EXPORT").foreach(dir => Files.createDirectories(Paths.get(sys.env("UPLOAD_DIRECTORY"), dir)))
  lazy val app = new GuiceApplicationBuilder().build()
  lazy val users = new UserService(Set("admin"))

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]
  def db: Database = inject[Database]
  def jobDao: JobDao = inject[JobDao]
  def executionDao: JobExecutionDao = inject[JobExecutionDao]

  def rpc(routingKey: String, message: JsValue): JsValue = {
    app
    users
    Await.result(sendRPC(routingKey, message.toString, Reads.JsValueReads), 30.seconds)
  }

  def create(name: String, jobType: String = "SYNOP", fields: JsObject = Json.obj()): Long =
    rpc(JobRouting.JOB_CREATED, Json.obj("name" -> name, "jobType" -> jobType, "user" -> "admin") ++ fields).as[Long]

  def execution(jobId: Long, date: DateTime = new DateTime(), status: Option[Int] = None): Long =
    executionDao.insert(JobExecution(0, date, jobId, None, status)).get

  def log(executionId: Long, status: String, station: Option[String] = None): Unit =
    inject[JobLogsDao].insert(JobLog(0, executionId, new DateTime(), status, status + " log", station))

  /** The topic messages matching bindingKey, from now on. */
  def listen(bindingKey: String): LinkedBlockingQueue[(String, JsValue)] = {
    val messages = new LinkedBlockingQueue[(String, JsValue)]()
    new Topic {
      def initTopic(): (String, (String, JsValue) => Unit) = bindingKey -> ((key, message) => messages.put(key -> message))
    }
    messages
  }

  def next(messages: LinkedBlockingQueue[(String, JsValue)]): (String, JsValue) =
    Option(messages.poll(20, TimeUnit.SECONDS)).getOrElse(throw new AssertionError("no message"))

  /** Waits for the value, up to seconds. */
  def await[T](seconds: Int)(value: => Option[T]): T = {
    val end = System.currentTimeMillis() + seconds * 1000
    Iterator.continually { Thread.sleep(200); value }.find(v => v.isDefined || System.currentTimeMillis() > end).flatten
      .getOrElse(throw new AssertionError("timed out"))
  }

  /** A launch closer than 2.2 s to the previous one is delayed or dropped by the throttle of AbstractFormat. */
  def afterThrottle(): Unit = Thread.sleep(2300)
}
