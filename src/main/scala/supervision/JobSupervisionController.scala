/*
 * Builds a JSON supervision report of scheduled jobs and crowded upload folders. getMonitoredJobs
 * loads each job's latest execution. Jobs without a cron borrow one from the first job of their
 * chain, and jobs still without one are dropped. checkLastExecution then flags missed runs,
 * durations flag overlong runs, and checkDirectory scans three folders under the upload root.
 */
package supervision

import java.io.File

import anorm._
import fr.aquasys.daeau.job.itf.JobDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.FileUtil
import javax.inject.Inject
import org.joda.time.{DateTime, Hours}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import supervision.model.{FullDirectory, JobExecutionSupervision, JobSupervisionResult}

/**
  * Supervision of job executions and of the upload directories
  */
class JobSupervisionController @Inject()(implicit logUtil: LogUtil, jobDao: JobDao, database: Database){

  /**
   * Read at construction, so a missing UPLOAD_DIRECTORY makes the controller fail to build.
   */
  val ftpRoot = sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in env"))

  def getSupervision(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    val jobs = getMonitoredJobs()
    val jobsWithCron = jobs.map { j =>
      if (j.cron.isDefined) j
      else j.copy(cron = j.cron.orElse(jobDao.find(jobDao.getChain(j.id).head).flatMap(_.cron)))
    }.filter(_.cron.isDefined)

    val notLaunched = jobsWithCron
      .filter(j => {
        val cron = j.cron.orElse(jobDao.find(jobDao.getChain(j.id).head).flatMap(_.cron))
        cron match {
          case None => false
          case Some(cron) =>
            // Kept only when the cron matches a known pattern and the last execution predates the
            // latest expected run.
            !checkLastExecution(cron, j.lastExecution)
        }
      })

    // A job without a status is too long once two full hours have passed since its last execution,
    // e.g. 2h10 gives 2. Otherwise its duration must exceed 7200.
    val tooLong = jobsWithCron
      .filter(j =>
        if (j.status.isEmpty) {
          val duration = Hours.hoursBetween(j.lastExecution.toLocalDateTime, new DateTime().toLocalDateTime).getHours
          duration >= 2
        }
        else if (j.duration.isDefined) j.duration.get > 3600 * 2
        else false
      )

    // The third field keeps statuses 0, 5 and 6. A missing status defaults to 1 and is excluded.
    val res = JobSupervisionResult(
      jobsWithCron.length,
      notLaunched,
      jobsWithCron.filter(j => Seq(0, 5, 6).contains(j.status.getOrElse(1))),
      tooLong,
      checkDirectory(FileUtil.toPath(ftpRoot + "/DATA")) ++
        checkDirectory(FileUtil.toPath(ftpRoot + "/_DATA")) ++
        checkDirectory(FileUtil.toPath(ftpRoot + "/EXPORT"))
    )

    Json.toJson(res).toString()
  }

  def checkDirectory(dirPath: String) : Seq[FullDirectory] = {
    // listFiles yields null for a missing or unreadable path, and Option turns that into an empty
    // listing. Only folders holding over 10000 files are reported, and subfolders are searched
    // recursively.
    var (dirs, files) = Option(new File(dirPath).listFiles()).toSeq.flatten.partition(_.isDirectory)
    val thisDir = if (files.length > 10000) {
      FullDirectory(dirPath.replace(ftpRoot, ""), files.length) :: Nil
    }
    else {
      Nil
    }

    thisDir ++ dirs.flatMap(dir =>
      checkDirectory(dir.getAbsolutePath)
    )
  }

  val patternOneByWeek = """(\d+) (\d+) \* \* (\d+)""".r
  val patternOneByDay = """(\d+) (\d+) \* \* \*""".r
  val patternMultiple = """\*\/(\d+) \* \* \* \*""".r
  /**
   * The trimmed cron must match a whole pattern. Anything unrecognised counts as executed on time.
   */
  def checkLastExecution(cron: String, lastExec: DateTime) : Boolean = {
    // the first and last two characters of the cron expression are left out before matching
    cron.drop(2).dropRight(2) match {
      case patternOneByWeek(minute, hour, day) =>
        // Day 0 becomes 7 to fit Joda's Monday-to-Sunday numbering, e.g. matched text 30 4 * * 0
        // targets this week's Sunday 04:30. A target still in the future moves back a week.
        val dayOfThisWeek = new DateTime().withDayOfWeek(day.replace("0", "7").toInt)
          .withTime(hour.toInt, minute.toInt, 0, 0)
        val shouldExecAt =
          if (dayOfThisWeek.getMillis > (new DateTime().getMillis)) dayOfThisWeek.minusDays(7) else dayOfThisWeek
        lastExec.getMillis >= shouldExecAt.getMillis
      case patternOneByDay(minute, hour) =>
        val newHour = new DateTime().withTime(hour.toInt, minute.toInt, 0, 0)
        val shouldExecAt = if (newHour.getMillis > (new DateTime().getMillis)) newHour.minusDays(1) else newHour
        lastExec.getMillis >= shouldExecAt.getMillis
      case patternMultiple(byMin) =>
        val shouldExecAt = new DateTime()
          .withMinuteOfHour(new DateTime().getMinuteOfHour - new DateTime().getMinuteOfHour % byMin.toInt)
          .withSecondOfMinute(0).withMillisOfSecond(0)
        lastExec.getMillis >= shouldExecAt.getMillis
      case _ =>
        true
    }
  }

  def getMonitoredJobs() : Seq[JobExecutionSupervision] = database.withConnection { implicit c =>
    // Uses each job's highest execution id as its latest run, and keeps only planned jobs or jobs
    // that follow another.
    SQL"""
             select j.id, j.nom, j.job_type, j.planification, execs.exec, execs.codestatut, execs.duration from jobs j
                left join (
                select id, execution_timestamp exec, job_id, duration, codestatut from jobs_execution where id in (
                    select max(id) id from jobs_execution group by job_id
                )
            ) execs on execs.job_id = j.id
                where exec is not null and (planification notnull or j.id in (select jobnextid from jobs where jobnextid notnull));
             """.as(JobExecutionSupervision.parser.*)
  }
}
