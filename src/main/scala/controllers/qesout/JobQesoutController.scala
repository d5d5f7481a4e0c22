/*
 * Answers two RPC reads on the qesout export journal: the history between two dates and the latest
 * exports of given stations. Each validates its message like the other controllers, logging the
 * error and answering {"error":400} on failure.
 */
package controllers.qesout

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.export.qesout.QuesoutJournalDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class ExportOverviewInput(stationCodes: Seq[String])

object ExportOverviewInput {
  /**
   * A stationCodes field that is not an array of strings fails this reader.
   */
  implicit val reads: Reads[ExportOverviewInput] = Json.reads[ExportOverviewInput]
}

@Singleton
class JobQesoutController @Inject()(implicit quesoutJournalDao: QuesoutJournalDao, logUtil: LogUtil) {

  /**
   * The DateTime readers come from the DateTimeFormatUtil import; the tests send epoch
   * milliseconds.
   */
  val datesRead: Reads[(DateTime, DateTime)] = (
    (__ \ "startDate").read[DateTime] and
      (__ \ "endDate").read[DateTime]
    ).tupled

  def getQesoutHistory(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(DateTime, DateTime)](datesRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get qesout history :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      dates => Json.toJson(quesoutJournalDao.getHistory(dates._1, dates._2)).toString()
    )
  }

  def getExportOverview(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[ExportOverviewInput].fold(
      error => {
        logUtil.error(s"Error validate Json to get export overview :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      input => Json.toJson(quesoutJournalDao.getLastExports(input.stationCodes)).toString()
    )
  }
}
