// Stand-in for the maker's data library: the journal of the export engine (table qesout_journal),
// read with anorm on PostgreSQL.
package fr.aquasys.daeau.export.qesout

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.utils.DateTimeFormatUtil._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Format, Json}

case class QesoutJournal(id: Long, jobExecutionId: Long, stationCode: String, date: DateTime, status: String,
                         message: Option[String])

object QesoutJournal {
  implicit val format: Format[QesoutJournal] = Json.format[QesoutJournal]
}

class QuesoutJournalDao @Inject()(database: Database) {
  private val parser = Macro.parser[QesoutJournal]("id", "job_execution_id", "station_code", "date", "status", "message")

  def getExportLog(jobExecutionId: Long, stationCode: String): Seq[QesoutJournal] = database.withConnection(implicit c =>
    SQL"""select * from qesout_journal where job_execution_id = $jobExecutionId and station_code = $stationCode
          order by date, id""".as(parser.*))

  def getHistory(startDate: DateTime, endDate: DateTime): Seq[QesoutJournal] = database.withConnection(implicit c =>
    SQL"select * from qesout_journal where date between $startDate and $endDate order by date, id".as(parser.*))

  /** The newest journal row of each station. */
  def getLastExports(stationCodes: Seq[String]): Seq[QesoutJournal] = database.withConnection(implicit c =>
    SQL"""select distinct on (station_code) * from qesout_journal where station_code = any(${stationCodes.toArray[String]})
          order by station_code, date desc, id desc""".as(parser.*))
}
