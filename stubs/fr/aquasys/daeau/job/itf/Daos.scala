// Stand-in for the maker's data library: the job DAOs, each implemented with anorm on PostgreSQL
// (tables of src/main/resources/schema.sql).
package fr.aquasys.daeau.job.itf

import anorm._
import anorm.JodaParameterMetaData._
import anorm.SqlParser.{get, scalar}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.{Job, JobExecution, JobFilter, JobLog}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import util.AbstractDao

@ImplementedBy(classOf[AnormJobDao])
trait JobDao {
  def getAll: Seq[Job]
  def find(id: Long): Option[Job]
  /** The ids of the chain holding the job, head first, following jobnextid; empty when it is in none. */
  def getChain(id: Long): Seq[Long]
  def getByType(jobType: String): Seq[Job]
  def insert(job: Job): Option[Long]
  def update(job: Job): Int
  def delete(id: Long): Int
  def getJobsWithStation(code: String, dataType: String): Seq[Job]
  def addStation(jobId: Long, code: String, dataType: String): Int
  def removeStation(jobId: Long, code: String, dataType: String): Int
  /** Each id's jobnextid becomes the next id, the last none. */
  def updateChain(ids: Seq[Long]): Unit
  def clearChain(ids: Seq[Long]): Int
  /** The jobs linked to a station of data type quality. */
  def getAllQuality: Seq[Job]
}

class AnormJobDao @Inject()(database: Database) extends JobDao {
  private val parser = Macro.parser[Job]("id", "nom", "description", "planification", "parametres", "login", "job_type",
    "managers", "jobnextid")
  private val fields = Seq("nom", "description", "job_type", "planification", "parametres", "login", "managers", "jobnextid")
  private val quality = "quality"

  private def params(job: Job) = Seq[NamedParameter]("nom" -> job.name, "description" -> job.description,
    "job_type" -> job.jobType, "planification" -> job.cron, "parametres" -> job.parameters, "login" -> job.login,
    "managers" -> job.managers, "jobnextid" -> job.jobNextId)

  def getAll: Seq[Job] = database.withConnection(implicit c => SQL"select * from jobs order by id".as(parser.*))

  def find(id: Long): Option[Job] = database.withConnection(implicit c => SQL"select * from jobs where id = $id".as(parser.singleOpt))

  def getChain(id: Long): Seq[Long] = {
    val next = database.withConnection(implicit c =>
      SQL"select id, jobnextid from jobs where jobnextid notnull".as((get[Long]("id") ~ get[Long]("jobnextid")).*))
      .map { case job ~ nextJob => job -> nextJob }.toMap
    val previous = next.map(_.swap)
    def back(job: Long, seen: Set[Long]): Long = previous.get(job).filterNot(seen).fold(job)(p => back(p, seen + p))
    def forward(chain: Seq[Long]): Seq[Long] = next.get(chain.last).filterNot(chain.contains).fold(chain)(n => forward(chain :+ n))
    val chain = forward(Seq(back(id, Set(id))))
    if (chain.length > 1) chain else Nil
  }

  def getByType(jobType: String): Seq[Job] =
    database.withConnection(implicit c => SQL"select * from jobs where job_type = $jobType order by id".as(parser.*))

  def insert(job: Job): Option[Long] =
    database.withConnection(implicit c => AbstractDao.insert("jobs", fields).on(params(job): _*).executeInsert())

  def update(job: Job): Int = database.withConnection(implicit c =>
    AbstractDao.update("jobs", fields, "id").on(params(job) :+ NamedParameter("id", job.id): _*).executeUpdate())

  def delete(id: Long): Int = database.withConnection(implicit c => SQL"delete from jobs where id = $id".executeUpdate())

  def getJobsWithStation(code: String, dataType: String): Seq[Job] = database.withConnection(implicit c =>
    SQL"""select j.* from jobs j join jobs_stations s on s.job_id = j.id
          where s.code = $code and s.data_type = $dataType order by j.id""".as(parser.*))

  def addStation(jobId: Long, code: String, dataType: String): Int = database.withConnection(implicit c =>
    SQL"insert into jobs_stations(job_id, code, data_type) values ($jobId, $code, $dataType) on conflict do nothing".executeUpdate())

  def removeStation(jobId: Long, code: String, dataType: String): Int = database.withConnection(implicit c =>
    SQL"delete from jobs_stations where job_id = $jobId and code = $code and data_type = $dataType".executeUpdate())

  def updateChain(ids: Seq[Long]): Unit = database.withTransaction(implicit c =>
    ids.zip(ids.drop(1).map(Option(_)) :+ None).foreach { case (id, nextId) =>
      SQL"update jobs set jobnextid = $nextId where id = $id".executeUpdate()
    })

  def clearChain(ids: Seq[Long]): Int =
    database.withConnection(implicit c => SQL"update jobs set jobnextid = null where id in ($ids)".executeUpdate())

  def getAllQuality: Seq[Job] = database.withConnection(implicit c =>
    SQL"select * from jobs where id in (select job_id from jobs_stations where data_type = $quality) order by id".as(parser.*))
}

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  /** Newest first; excludeEmpty leaves out the executions skipped because the previous one was running (status 9). */
  def getByJobId(jobId: Long, limit: Option[Int], excludeEmpty: Option[Boolean] = None): Seq[JobExecution]
  def getRunningExecutions(jobId: Long): Seq[JobExecution]
  def getAllQualityExecutions(filter: JobFilter): Seq[JobExecution]
  def get(id: Long): Option[JobExecution]
  def insert(execution: JobExecution): Option[Long]
  def update(execution: JobExecution): Int
}

class AnormJobExecutionDao @Inject()(database: Database) extends JobExecutionDao {
  private val parser = Macro.parser[JobExecution]("id", "execution_timestamp", "job_id", "duration", "codestatut")
  private val quality = "quality"

  def getByJobId(jobId: Long, limit: Option[Int], excludeEmpty: Option[Boolean] = None): Seq[JobExecution] =
    database.withConnection(implicit c =>
      SQL"""select * from jobs_execution where job_id = $jobId and (${!excludeEmpty.contains(true)} or codestatut is distinct from 9)
            order by id desc limit $limit""".as(parser.*))

  def getRunningExecutions(jobId: Long): Seq[JobExecution] = database.withConnection(implicit c =>
    SQL"select * from jobs_execution where job_id = $jobId and codestatut is null order by id desc".as(parser.*))

  def getAllQualityExecutions(filter: JobFilter): Seq[JobExecution] = database.withConnection(implicit c =>
    SQL"""select * from jobs_execution where job_id in (select job_id from jobs_stations where data_type = $quality)
          and execution_timestamp between coalesce(cast(${filter.startDate} as timestamp), '-infinity')
          and coalesce(cast(${filter.endDate} as timestamp), 'infinity') order by id desc""".as(parser.*))

  def get(id: Long): Option[JobExecution] =
    database.withConnection(implicit c => SQL"select * from jobs_execution where id = $id".as(parser.singleOpt))

  def insert(execution: JobExecution): Option[Long] = database.withConnection(implicit c =>
    AbstractDao.insert("jobs_execution", Seq("execution_timestamp", "job_id", "duration", "codestatut"))
      .on("execution_timestamp" -> execution.date, "job_id" -> execution.jobId, "duration" -> execution.duration,
        "codestatut" -> execution.statusCode).executeInsert())

  def update(execution: JobExecution): Int = database.withConnection(implicit c =>
    AbstractDao.update("jobs_execution", Seq("duration", "codestatut"), "id")
      .on("duration" -> execution.duration, "codestatut" -> execution.statusCode, "id" -> execution.id).executeUpdate())
}

@ImplementedBy(classOf[AnormJobLogsDao])
trait JobLogsDao {
  def insert(log: JobLog): Option[Long]
  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog]
  /** The newest logs, up to limit, and the count of all the execution's logs. */
  def getByJobExecutionIdLight(jobExecutionId: Long, limit: Option[Int]): (Seq[JobLog], Long)
  def getStationsInLogs(jobExecutionId: Long): Seq[String]
}

class AnormJobLogsDao @Inject()(database: Database) extends JobLogsDao {
  private val parser = Macro.parser[JobLog]("id", "job_execution_id", "date", "status", "value", "station_code")

  def insert(log: JobLog): Option[Long] = database.withConnection(implicit c =>
    AbstractDao.insert("jobs_logs", Seq("job_execution_id", "date", "status", "value", "station_code"))
      .on("job_execution_id" -> log.jobExecutionId, "date" -> log.date, "status" -> log.status, "value" -> log.value,
        "station_code" -> log.stationCode).executeInsert())

  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog] = database.withConnection(implicit c =>
    SQL"select * from jobs_logs where job_execution_id = $jobExecutionId order by id desc".as(parser.*))

  def getByJobExecutionIdLight(jobExecutionId: Long, limit: Option[Int]): (Seq[JobLog], Long) =
    database.withConnection(implicit c => (
      SQL"select * from jobs_logs where job_execution_id = $jobExecutionId order by id desc limit $limit".as(parser.*),
      SQL"select count(*) from jobs_logs where job_execution_id = $jobExecutionId".as(scalar[Long].single)))

  def getStationsInLogs(jobExecutionId: Long): Seq[String] = database.withConnection(implicit c =>
    SQL"""select distinct station_code from jobs_logs where job_execution_id = $jobExecutionId
          and station_code notnull order by station_code""".as(scalar[String].*))
}
