/*
 * Answers three queries about job executions. Each method validates an incoming JSON message,
 * queries JobExecutionDao and returns the result serialized as a JSON string. When validation
 * fails, it returns an error object carrying code 400. Only getRunningExecutions consults UserDao
 * before reading, and it answers 403 when that lookup reports an error.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.JobFilter
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import domain.JobReadInput
import rpc.UserDao

@Singleton
class JobExecutionController @Inject()(implicit jobExecutionDao: JobExecutionDao, logUtil: LogUtil,
                                       userDao: UserDao) {
  /**
   * Requires a numeric "jobId" and accepts an optional "limit"; for example {"jobId": 5} yields
   * (5, None).
   */
  val jobRead: Reads[(Long, Option[Int])] = (
    (__ \ "jobId").read[Long] and
      (__ \ "limit").readNullable[Int]
    ).tupled

  def getExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // On failure this returns ErrorUtil.jsonError with status 400 and, unlike the other two
    // methods, logs nothing.
    message.validate[(Long, Option[Int])](jobRead).fold(
      error => ErrorUtil.jsonError("Error validate Json to get job executions :\n" + JsError.toJson(error).toString(), 400),
      param =>
        Json.toJson(jobExecutionDao.getByJobId(param._1, param._2)).toString()
    )

  }

  def getRunningExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is read with JobReadInput.defaultReads into a pair of id and string, and the
    // string is what gets passed to UserDao.
    message.validate[(Long, String)](JobReadInput.defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get job :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      param => {
        val authorization = userDao.get(param._2)
        // Any error from the user lookup yields 403, and the execution DAO is not queried at all.
        authorization.error match {
          case Some(_) => Json.obj("error" -> 403).toString()
          case _ => Json.toJson(jobExecutionDao.getRunningExecutions(param._1)).toString()
        }
      }
    )

  }

  def getAllQualityExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Decoding relies on the implicit Reads[JobFilter] in scope, so the accepted fields are
    // whatever that reader defines.
    message.validate[JobFilter].fold(
      err => {
        logUtil.error(s"Error validate Json to get quality execution :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      jobFilter => {
        Json.toJson(jobExecutionDao.getAllQualityExecutions(jobFilter)).toString()
      }
    )
  }
}
