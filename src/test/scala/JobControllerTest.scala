/*
 * Drives JobController end to end through real RPC and topic messages, using the Service helpers
 * to create jobs, insert executions and logs, and listen for launch messages. Tests share one
 * database and scheduler, so each names its jobs apart, and those that launch wait out the
 * throttle first.
 */
import java.nio.file.{Files, Paths}

import Service._
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.JobType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

class JobControllerTest {
  /**
   * Every read is sent as the known user "admin".
   */
  private def read(id: Long) = rpc(JOB_READ, Json.obj("id" -> id, "user" -> "admin"))
  private def ids(answer: JsValue) = answer.as[Seq[JsObject]].map(job => (job \ "id").as[Long])

  @Test def createStoresTheJobWithItsRoutingKey(): Unit = {
    // create defaults to type SYNOP, so the stored parameters gain SYNOP and its routing key.
    val id = create("create", fields = Json.obj("parameters" -> Json.obj("path" -> "in")))
    val parameters = Json.parse((read(id) \ "parameters").as[String])
    assertEquals(Json.obj("path" -> "in", "jobType" -> "SYNOP", "routingKey" -> "integration.synop"), parameters)
    assertEquals("admin", (read(id) \ "login").as[String])
  }

  @Test def invalidMessagesUnknownIdsAndUnknownTypesAreRefused(): Unit = {
    // A string id and a numeric name fail their readers, giving the bare 400.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_READ, Json.obj("id" -> "one")))
    assertEquals(Json.obj("error" -> 400), rpc(JOB_CREATED, Json.obj("name" -> 1)))
    assertEquals(Json.obj("error" -> 404), read(999999))
    assertEquals(Json.obj("error" -> 404), rpc(JOB_EXECUTE_RPC, Json.obj("id" -> 999999, "user" -> "admin")))
    // Only the error field is compared, since jsonError's answer also carries a message.
    assertEquals(400, (rpc(JOB_CREATED, Json.obj("name" -> "bad", "jobType" -> "NONE")) \ "error").as[Int])
  }

  @Test def updateRewritesTheJob(): Unit = {
    val id = create("update")
    // No parameters are sent, so the stored parameters become only HYDRO's jobType and routing
    // key.
    rpc(JOB_UPDATED, Json.obj("id" -> id, "name" -> "updated", "jobType" -> "HYDRO", "cron" -> "0 0 3 * * * *"))
    val job = read(id)
    assertEquals(("updated", "HYDRO", "0 0 3 * * * *"), ((job \ "name").as[String], (job \ "jobType").as[String], (job \ "cron").as[String]))
    assertTrue((job \ "parameters").as[String].contains("integration.hydro"))
    // A valid type does not help an id that is not stored.
    assertEquals(Json.obj("error" -> 404), rpc(JOB_UPDATED, Json.obj("id" -> 999999, "jobType" -> "HYDRO")))
  }

  @Test def deleteRemovesTheJobAndItsExecutions(): Unit = {
    val id = create("delete")
    val executionId = execution(id)
    rpc(JOB_DELETED, Json.obj("id" -> id, "user" -> "admin"))
    assertEquals(Json.obj("error" -> 404), read(id))
    // The execution row is gone as well once its job is deleted.
    assertEquals(None, executionDao.get(executionId))
  }

  @Test def jobsAreReadByIdTypeQualityArchivingAndExecution(): Unit = {
    val synop = create("read")
    val archive = create("archive", JobType.ARCHIVAGE)
    // Linking a quality station is what puts the job in the quality list checked below.
    rpc(JOB_HAS_STATION_ADD, Json.obj("jobId" -> synop, "code" -> "Q1", "dataType" -> "quality"))
    assertEquals(synop, (read(synop) \ "id").as[Long])
    assertTrue(Seq(synop, archive).forall(ids(rpc(JOB_ALL_READ, Json.obj("user" -> "admin"))).contains))
    // Exact equality holds only while no other archive job is in the shared database.
    assertEquals(Seq(archive), ids(rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> JobType.ARCHIVAGE, "user" -> "admin"))))
    assertEquals(Seq(archive), ids(rpc(JOB_LIST_ARCHIVE, Json.obj())))
    assertTrue(ids(rpc(JOB_QUALITY_ALL_READ, Json.obj())).contains(synop))
    assertEquals(synop, (rpc(JOB_FETCH_BY_EXECUTION, Json.obj("jobExecutionId" -> execution(synop))) \ "id").as[Long])
  }

  @Test def fullJobsAndTheJobTableCarryTheLatestExecution(): Unit = {
    val hydro = create("table-hydro", "HYDRO")
    create("table-synop")
    // Two executions are inserted; the second is the one expected as latest.
    val latest = Seq(execution(hydro), execution(hydro)).last
    val full = rpc(JOB_ALL_FULL_READ, Json.obj("user" -> "admin")).as[Seq[JsObject]].find(job => (job \ "id").as[Long] == hydro)
    assertEquals(latest, (full.get \ "lastExecution" \ "id").as[Long])
    // Both names contain "table-", so only the type filter drops the SYNOP job.
    val table = rpc(JOB_TABLE_READ, Json.obj("jobType" -> "HYDRO", "searchValue" -> "table-"))
    assertEquals(Seq(hydro), ids(table))
    assertEquals(latest, (table \ 0 \ "lastExecution" \ "id").as[Long])
  }

  @Test def fullJobSummarizesTheLogsOfItsExecutions(): Unit = {
    val id = create("full")
    // This earlier execution is only seen with showHistory.
    execution(id, status = Some(1))
    val latest = execution(id)
    // Two file logs, so fileLimit 1 must cut files to one.
    Seq("error", "warning", "file", "file", "analysis", "parameter").foreach(log(latest, _))
    log(latest, "operation", Some("S1"))
    log(latest, "operation", Some("S2"))
    def full(fields: (String, Json.JsValueWrapper)*) = (rpc(JOB_FULL_READ, Json.obj("id" -> id, "user" -> "admin") ++
      Json.obj(fields: _*)) \ "executions").as[Seq[JsObject]]
    val output = full("fileLimit" -> 1).head
    // Expected: id, then one error, one warning, one file, two stations (S1, S2), two operations,
    // one analysis, one parameter; arrays are counted and numbers read directly.
    assertEquals(Seq(latest, 1, 1, 1, 2, 2, 1, 1), Seq("id", "errors", "warnings", "files", "stations", "operations", "analysis",
      "parameters").map(field => (output \ field).as[JsValue] match {
      case JsArray(logs) => logs.length.toLong
      case number => number.as[Long]
    }))
    // With showHistory and limit 5 both executions come back.
    assertEquals(2, full("showHistory" -> true, "limit" -> 5).length)
    assertEquals(0, (full("withoutFiles" -> true).head \ "files").as[Seq[JsValue]].length)
  }

  @Test def exportGivesTheJobAsInput(): Unit = {
    val id = create("export", fields = Json.obj("description" -> "to export"))
    val exported = rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "admin"))
    assertEquals(Some("to export"), (exported \ "description").asOpt[String])
    assertEquals("integration.synop", (exported \ "parameters" \ "routingKey").as[String])
  }

  @Test def stationsAreLinkedAndUnlinked(): Unit = {
    val id = create("station")
    val link = Json.obj("jobId" -> id, "code" -> "P1", "dataType" -> "piezometry")
    def withStation = ids(rpc(JOB_HAS_STATION_READ, Json.obj("code" -> "P1", "dataType" -> "piezometry")))
    rpc(JOB_HAS_STATION_ADD, link)
    assertEquals(Seq(id), withStation)
    rpc(JOB_HAS_STATION_REMOVE, link)
    assertEquals(Nil, withStation)
  }

  @Test def executeStoresAnExecutionAndSendsTheLaunchMessage(): Unit = {
    // The stored parameters hold ["a"] under "parameters", later replaced in the manual launch.
    val id = create("execute", "LIGURA", Json.obj("parameters" -> Json.obj("parameters" -> Seq("a"))))
    // The queue listens before the launch, so its message cannot be missed.
    val launches = listen("integration.ligura")
    afterThrottle()
    val executionId = rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "admin")).as[Long]
    assertEquals(Some(id), executionDao.get(executionId).map(_.jobId))
    val (_, message) = next(launches)
    assertEquals((executionId, id), ((message \ "jobExecutionId").as[Long], (message \ "jobId").as[Long]))
    // The first execution is given status 1 before the manual launch is sent.
    executionDao.update(executionDao.get(executionId).get.copy(statusCode = Some(1)))
    afterThrottle()
    rpc(JOB_EXECUTE_MANUALLY, Json.obj("jobId" -> id, "parameters" -> Seq("b")))
    // The launch message carries the manual ["b"], not the stored ["a"].
    assertEquals(Seq("b"), (next(launches)._2 \ "parameters").as[Seq[String]])
    val bare = create("execute-bare")
    jobDao.update(jobDao.find(bare).get.copy(parameters = None))
    afterThrottle()
    // A job whose parameters are None launches nothing and answers null.
    assertEquals(JsNull, rpc(JOB_EXECUTE_RPC, Json.obj("id" -> bare, "user" -> "admin")))
  }

  @Test def completeStoresTheStatusAndLaunchesTheNextJob(): Unit = {
    val (first, second) = (create("complete-first"), create("complete-next", "TIDEGAUGE"))
    // The next job is TIDEGAUGE so its launch can be heard on its own routing key.
    rpc(JOB_CHAIN_UPDATE, Json.obj("chain" -> Seq(first, second)))
    val executionId = execution(first)
    val launches = listen("integration.tidegauge")
    afterThrottle()
    // Completion arrives on a topic with no answer, so the test waits for the next job's launch
    // message.
    sendTopic(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> executionId, "statusCode" -> 1).toString())
    assertEquals(second, (next(launches)._2 \ "jobId").as[Long])
    val completed = executionDao.get(executionId).get
    // finish sets the duration along with the status.
    assertEquals((Some(1), true), (completed.statusCode, completed.duration.isDefined))
  }

  @Test def abortGivesTheExecutionStatusSix(): Unit = {
    val executionId = execution(create("abort"))
    val stored = executionDao.get(executionId).get
    // The whole stored execution is sent because the handler reads a full JobExecution.
    rpc(JOB_EXECUTION_ABORT, Json.toJson(stored))
    assertEquals(Some(6), executionDao.get(executionId).get.statusCode)
    assertEquals(Json.obj("error" -> 404), rpc(JOB_EXECUTION_ABORT, Json.toJson(stored.copy(id = 999999))))
  }

  @Test def chainsAreUpdatedReadAndCleared(): Unit = {
    val chain = Seq(create("chain-1"), create("chain-2"), create("chain-3"))
    rpc(JOB_CHAIN_UPDATE, Json.obj("chain" -> chain))
    // The chain is read through its middle member and comes back head first.
    assertEquals(chain, rpc(JOB_CHAIN_GET, Json.obj("id" -> chain(1), "user" -> "admin")).as[Seq[Long]])
    rpc(JOB_CHAIN_CLEAR, Json.obj("chain" -> chain))
    assertEquals(Nil, rpc(JOB_CHAIN_GET, Json.obj("id" -> chain(1), "user" -> "admin")).as[Seq[Long]])
  }

  @Test def aFileIsPutBackToProcess(): Unit = {
    val id = create("file", fields = Json.obj("parameters" -> Json.obj("path" -> "file/in")))
    val root = sys.env("UPLOAD_DIRECTORY")
    Files.createDirectories(Paths.get(root, "_DATA/file/in"))
    Files.writeString(Paths.get(root, "_DATA/file/in/a.csv"), "a")
    // The job's path "file/in" places the file under _DATA/file/in.
    rpc(JOB_FILE_TO_PROCESS, Json.obj("jobId" -> id, "fileName" -> "a.csv"))
    assertTrue(Files.exists(Paths.get(root, "DATA/file/in/a.csv")))
    // The file already left _DATA, so the second call answers 404.
    assertEquals(Json.obj("error" -> 404), rpc(JOB_FILE_TO_PROCESS, Json.obj("jobId" -> id, "fileName" -> "a.csv")))
  }
}
