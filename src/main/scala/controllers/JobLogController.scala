/*
 * Consumes the job-log message topic and serves log queries. initTopic registers a handler that
 * inserts one log per created-log message. getAllLogs combines an execution's logs, their count,
 * the stations mentioned in them and the execution record into one response. findLog fetches an
 * export journal entry by execution id and station code. Each request method validates its JSON
 * first and returns an error object when that fails.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.export.qesout.QuesoutJournalDao
import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{JobLog, JobLogInput}
import fr.aquasys.rabbitmq.api.Topic
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.StringUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.ws.WSClient

@Singleton
class JobLogController @Inject()(implicit ws: WSClient, jobLogDao: JobLogsDao, jobExecutionDao: JobExecutionDao,
                                 LogUtil: LogUtil, quesoutJournalDao: QuesoutJournalDao)
  extends Topic {

  /**
   * Requires "executionId" and accepts an optional "limit"; for example {"executionId": 12,
   * "limit": 50} yields (12, Some(50)).
   */
  val logRead: Reads[(Long, Option[Int])] = (
    (__ \ "executionId").read[Long] and
      (__ \ "limit").readNullable[Int]
    ).tupled

  /**
   * Both "jobExecutionId" and "stationCode" are required; a missing one fails validation.
   */
  val logFindReads: Reads[(Long, String)] = (
    (__ \ "jobExecutionId").read[Long] and
      (__ \ "stationCode").read[String]
    ).tupled

  override def initTopic(): (String, (String, JsValue) => Unit) = {
    // Any routing key other than JOB_LOG_CREATED is only logged as an error, so that message is
    // dropped.
    JobRouting.JOB_LOG_TOPIC -> ((routingKey: String, message: JsValue) => routingKey match {
      case JobRouting.JOB_LOG_CREATED => create(message)
      case x: String => logUtil.error("Bad routing key : " + x)
    })
  }

  @Deprecated
  def create(message: JsValue): Unit = {
    message.validate[JobLogInput](JobLogInput.readJob).fold(
      error => logUtil.error(s"Error validate Json to created job log :\n" + JsError.toJson(error).toString()),
      jobLogInput => {
        // The validated input is converted with JobLog.parseJobLogInput before insertion; a
        // validation failure is logged and nothing is stored.
        jobLogDao.insert(JobLog.parseJobLogInput(jobLogInput))
        logUtil.debug(s"Log for job execution " + jobLogInput.executionId + " created")
      }
    )
  }

  def getAllLogs(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Option[Int])](logRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get job logs :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      param => {
        // The response is concatenated by hand, with logs in light form and stations each
        // stringified, giving {"count": n, "data": [...], "stations": [...], "execution": {...}}.
        val (logs, count) = jobLogDao.getByJobExecutionIdLight(param._1, param._2)
        val execution = jobExecutionDao.get(param._1)
        "{ \"count\": " + count + ", \"data\": [" +
          logs.map(s => StringUtil.stringify(s.toLight)).mkString(",") +
          "], \"stations\": [" +
          jobLogDao.getStationsInLogs(param._1).map(l => StringUtil.stringify(l)).mkString(",") +
          "], \"execution\": " + Json.toJson(execution).toString() + " }"

      }
    )
  }

  def findLog(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Validation errors here are embedded via error.toString rather than JsError.toJson, so their
    // format differs from the other handlers.
    message.validate[(Long, String)](logFindReads).fold(
      error => ErrorUtil.jsonError("Can't read log find input : " + error.toString, 400),
      param => Json.toJson(quesoutJournalDao.getExportLog(param._1, param._2)).toString()
    )
  }

}
