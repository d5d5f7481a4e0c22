/*
 * Checks the service's startup scheduling, supervision, execution and log reads, qesout journal
 * reads and ping, against the shared database and broker of Service. Jobs are inserted straight
 * through JobDao, bypassing the create RPC and the schedule it would set, and journal rows are
 * written with SQL.
 */
import java.nio.file.{Files, Paths}

import Service._
import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.job.model.Job
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import _root_.util.{OnStartupModule, ScheduledJobs}

class ServiceTest {
  /**
   * Parameters are given their SYNOP jobType and routing key directly, since the DAO insert does
   * not add them.
   */
  private def job(name: String, cron: Option[String], next: Option[Long] = None) = jobDao.insert(Job(0, name, None, cron,
    Some("""{"jobType":"SYNOP","routingKey":"integration.synop"}"""), "admin", "SYNOP", None, next)).get

  @Test def bootSchedulesChainHeadsOnlyAndTheirCronLaunchesThem(): Unit = {
    // Chained first so the head can point to it through its next id.
    val chained = job("boot-chained", Some("0 0 3 * * * *"))
    val head = job("boot-head", Some("0 * * * * * *"), Some(chained))
    afterThrottle()
    // Running the startup module again is what schedules the head and clears the chained job's
    // cron.
    new OnStartupModule()(jobDao, db, inject[LogUtil], executionDao)
    assertEquals(None, jobDao.find(chained).get.cron)
    // The head's every-minute cron should produce an execution within 125 seconds.
    await(125)(executionDao.getByJobId(head, Some(1)).headOption)
    // Unscheduling the head stops it launching during later tests.
    ScheduledJobs.delete(head)
    // No completion was sent, so the chained job was never launched.
    assertEquals(Nil, executionDao.getByJobId(chained, None))
  }

  @Test def supervisionListsTheJobsWhoseCronSlotPassedWithoutARun(): Unit = {
    val late = job("supervision", Some("0 0 3 * * * *"))
    // The last run was two days ago, so a daily slot has passed without one.
    execution(late, new DateTime().minusDays(2), Some(1))
    val slot = new DateTime().plusMinutes(2).withSecondOfMinute(0)
    // Joda numbers Sunday 7, and the % 7 turns it into 0 for the cron day-of-week field.
    val weekly = job("supervision-weekly", Some(s"0 ${slot.getMinuteOfHour} ${slot.getHourOfDay} * * ${slot.getDayOfWeek % 7} *"))
    // The last run sits 30 seconds after the slot a week ago, so the next weekly slot is still two
    // minutes ahead and the job must not be listed.
    execution(weekly, slot.minusDays(7).plusSeconds(30), Some(1))
    val missing = Paths.get(sys.env("UPLOAD_DIRECTORY"), "EXPORT")
    Files.delete(missing)
    // The EXPORT directory is removed only during the call and restored in finally, even if the
    // RPC fails.
    val answer = try rpc(JOB_SUPERVISION, Json.obj()) finally Files.createDirectory(missing)
    val notLaunched = (answer \ "notLaunchedJobs").as[Seq[JsObject]].map(j => (j \ "id").as[Long])
    assertEquals((true, false), (notLaunched.contains(late), notLaunched.contains(weekly)))
    assertEquals(Nil, (answer \ "fullDirectories").as[Seq[JsValue]])
  }

  @Test def executionsAreReadAllRunningForKnownUsersAndQuality(): Unit = {
    val id = create("executions")
    val done = execution(id, status = Some(1))
    val running = execution(id)
    def idsOf(answer: JsValue) = answer.as[Seq[JsObject]].map(e => (e \ "id").as[Long])
    assertEquals(Seq(running), idsOf(rpc(JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> id, "limit" -> 1))))
    assertEquals(Seq(running), idsOf(rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "admin"))))
    // An unknown user gets 403 for the running executions.
    assertEquals(Json.obj("error" -> 403), rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "unknown")))
    rpc(JOB_HAS_STATION_ADD, Json.obj("jobId" -> id, "code" -> "Q2", "dataType" -> "quality"))
    // startDate one hour back includes both executions inserted just above.
    val quality = idsOf(rpc(JOB_EXECUTION_QUALITY_ALL_READ, Json.obj("startDate" -> new DateTime().minusHours(1).getMillis)))
    assertTrue(Seq(running, done).forall(quality.contains))
    assertEquals(Json.obj("error" -> 400), rpc(JOB_EXECUTION_QUALITY_ALL_READ, Json.obj("startDate" -> "today")))
  }

  /**
   * Rows are inserted with the status "exported" and the given date.
   */
  private def journal(executionId: Long, station: String, date: DateTime) = db.withConnection(implicit c =>
    SQL"""insert into qesout_journal(job_execution_id, station_code, date, status)
          values ($executionId, $station, $date, ${"exported"})""".executeInsert())

  @Test def logsComeFromTheTopicAndAreReadWithTheExportJournal(): Unit = {
    val executionId = execution(create("logs"))
    sendTopic(JOB_LOG_CREATED, Json.obj("executionId" -> executionId, "status" -> "error", "value" -> "bad line",
      "stationCode" -> "S1").toString())
    // Logs arrive through a topic, so the read is retried for up to 20 seconds until one log is
    // counted.
    val logs = await(20)(Some(rpc(JOB_LOG_ALL_READ, Json.obj("executionId" -> executionId))).filter(l => (l \ "count").as[Int] == 1))
    assertEquals(("bad line", Seq("S1"), executionId), ((logs \ "data" \ 0 \ "value").as[String],
      (logs \ "stations").as[Seq[String]], (logs \ "execution" \ "id").as[Long]))
    journal(executionId, "S1", new DateTime())
    val found = rpc(JOB_LOG_FIND, Json.obj("jobExecutionId" -> executionId, "stationCode" -> "S1"))
    assertEquals(Seq("S1"), found.as[Seq[JsObject]].map(j => (j \ "stationCode").as[String]))
    // stationCode is required, so omitting it gives 400.
    assertEquals(400, (rpc(JOB_LOG_FIND, Json.obj("jobExecutionId" -> executionId)) \ "error").as[Int])
  }

  @Test def qesoutHistoryAndExportOverviewReadTheJournal(): Unit = {
    val executionId = execution(create("qesout"))
    val now = new DateTime()
    Seq("E1" -> now.minusDays(3), "E1" -> now.minusDays(1), "E2" -> now.minusDays(2)).foreach(e => journal(executionId, e._1, e._2))
    def dates(answer: JsValue) = answer.as[Seq[JsObject]].map(j => ((j \ "stationCode").as[String], (j \ "date").as[Long]))
    // The range from 2 days 1 hour ago to 12 hours ago includes E2 at 2 days and E1 at 1 day but
    // not E1 at 3 days, oldest first.
    assertEquals(Seq("E2" -> now.minusDays(2).getMillis, "E1" -> now.minusDays(1).getMillis), dates(rpc(JOB_QESOUT_HISTORY_READ,
      Json.obj("startDate" -> now.minusDays(2).minusHours(1).getMillis, "endDate" -> now.minusHours(12).getMillis))))
    // The overview gives each station's newest export: E1 at 1 day, E2 at 2 days.
    assertEquals(Seq("E1" -> now.minusDays(1).getMillis, "E2" -> now.minusDays(2).getMillis),
      dates(rpc(JOB_EXPORT_OVERVIEW, Json.obj("stationCodes" -> Seq("E1", "E2")))))
    // A single string for stationCodes fails the reader and gives 400.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_EXPORT_OVERVIEW, Json.obj("stationCodes" -> "E1")))
  }

  @Test def pingAnswersThatTheServiceIsUp(): Unit =
    assertEquals("up", (rpc(JOB_PING, Json.obj()) \ "status").as[String])
}
