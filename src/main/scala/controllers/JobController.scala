/*
 * Serves the job service's RPC operations: each public method takes a JSON message plus headers,
 * module and user, and returns a JSON string. Handlers with input first pass it through withInput,
 * which answers {"error":400} on a failed read, and lookups go through withJob or a fold on
 * notFound to answer {"error":404}. Create, update, delete and updateChain change the stored jobs
 * through JobDao and then mirror the change in ScheduledJobs; create must insert first because the
 * schedule needs the new id. Launches all go through AbstractFormat.execute, and complete closes
 * an execution and launches the job named by jobNextId when its status code is 1.
 */
package controllers

import java.nio.file.{Files, Paths, StandardCopyOption}
import javax.inject.{Inject, Singleton}

import domain.{JobExecutionOutput, JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{Job, JobExecution, JobParameters}
import fr.aquasys.rabbitmq.util.{ErrorUtil, JobType, LogUtil}
import fr.aquasys.utils.FileUtil
import job.AbstractFormat
import jobTable.JobTableInput
import org.joda.time.{DateTime, Seconds}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import _root_.util.{JobTypeUtil, ScheduledJobs}

/**
 * One instance serves every message, so its fields are shared by all calls and hold no per-call
 * state.
 */
@Singleton
class JobController @Inject()(implicit jobDao: JobDao, jobExecutionDao: JobExecutionDao, jobLogsDao: JobLogsDao,
                              logUtil: LogUtil) {

  /**
   * getAll only checks that the message passes this reader; the user it yields is not used.
   */
  val jobAllRead: Reads[String] = JobReadInput.userRead
  val fetchByExecution: Reads[Long] = JobReadInput.executionRead

  /**
   * Both fields are required strings, so {"code":"P1"} alone fails and is answered with a 400.
   */
  val codeAndDataTypeReads: Reads[(String, String)] = (
    (__ \ "code").read[String] and
      (__ \ "dataType").read[String]
    ).tupled

  val jobHasStationRead: Reads[(Long, String, String)] = (
    (__ \ "jobId").read[Long] and
      (__ \ "code").read[String] and
      (__ \ "dataType").read[String]
    ).tupled

  /**
   * The job ids of a chain, head first.
   */
  val updateChainReads: Reads[Seq[Long]] = (__ \ "chain").read[Seq[Long]]

  /**
   * Reads {"jobId":5,"fileName":"a.csv"} as (5, "a.csv") for putFileToProcess.
   */
  val toProcessRead: Reads[(Long, String)] = (
    (__ \ "jobId").read[Long] and
      (__ \ "fileName").read[String]
    ).tupled

  /**
   * Reads {"jobExecutionId":12,"statusCode":1} as (12, 1); the engine's completion message must
   * carry both fields.
   */
  private val completeRead: Reads[(Long, Int)] = (
    (__ \ "jobExecutionId").read[Long] and
      (__ \ "statusCode").read[Int]
    ).tupled

  /**
   * Built once and returned as is by every handler whose lookup finds nothing.
   */
  private val notFound = Json.obj("error" -> 404).toString()

  /**
   * A message that fails its reader is logged and answered with a 400.
   */
  private def withInput[T](message: JsValue, reads: Reads[T], action: String)(answer: T => String): String =
    // On failure the JsError details are logged, and the caller only gets the bare code, never an
    // exception.
    message.validate[T](reads).fold(
      error => {
        logUtil.error(s"Error validate Json to $action :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      answer
    )

  /**
   * A None from find short-circuits to notFound, so answer only ever sees a stored job.
   */
  private def withJob(id: Long)(answer: Job => String): String = jobDao.find(id).fold(notFound)(answer)

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, jobAllRead, "get jobs")(_ => Json.toJson(jobDao.getAll).toString())

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // defaultReads yields a tuple whose first element is the job id.
    withInput(message, JobReadInput.defaultReads, "get job")(param => withJob(param._1)(Json.toJson(_).toString()))

  def getJobsByType(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, JobReadInput.jobTypeRead, "get jobs by type")(param => Json.toJson(jobDao.getByType(param._1)).toString())

  def getJobByJobExecutionId(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Two lookups in a row: the execution, then its job; a miss at either step gives the same 404.
    withInput(message, fetchByExecution, "get job of execution")(executionId =>
      jobExecutionDao.get(executionId).fold(notFound)(execution => withJob(execution.jobId)(Json.toJson(_).toString())))

  def getAllQualityJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The message is not read at all, so any body gets the full list.
    Json.toJson(jobDao.getAllQuality).toString()

  def getJobForArchiving(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(jobDao.getByType(JobType.ARCHIVAGE)).toString()

  /**
   * Each job with its latest execution.
   */
  private def fullJobs(jobs: Seq[Job]): String = Json.toJson(jobs.map(job => Json.toJson(job).as[JsObject] +
    ("lastExecution" -> Json.toJson(jobExecutionDao.getByJobId(job.id, Some(1)).headOption)))).toString()

  def getFullJobs(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, JobReadInput.userRead, "get full jobs")(_ => fullJobs(jobDao.getAll))

  def getJobTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // forall on None is true, so an absent filter keeps every job; with jobType "HYDRO" and
    // searchValue "table-", "table-hydro" of type HYDRO stays and "table-synop" goes. The name
    // match is a plain, case-sensitive contains.
    withInput(message, JobTableInput.format, "get job table")(input => fullJobs(jobDao.getAll.filter(job =>
      input.jobType.forall(_ == job.jobType) && input.searchValue.forall(job.name.contains(_)))))

  /**
   * The job with its latest execution, or with up to limit executions when showHistory is set, each with the
   * summary of its logs.
   */
  def getFullJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The second element of the tuple is read but not used here.
    withInput(message, JobReadInput.jobFullRead, "get full job") {
      case (id, _, limit, excludeEmpty, fileLimit, showHistory, withoutFiles) => withJob(id) { job =>
        // limit only counts when showHistory is true; a None or false showHistory reads a single
        // execution, whatever limit says.
        val executions = jobExecutionDao.getByJobId(id, if (showHistory.contains(true)) limit else Some(1), excludeEmpty)
        (Json.toJson(job).as[JsObject] + ("executions" -> Json.toJson(executions.map { execution =>
          // Logs are read once per execution and then split by status in memory.
          val logs = jobLogsDao.getByJobExecutionId(execution.id)
          def withStatus(status: String) = logs.filter(_.status == status)
          // withoutFiles true gives no files whatever fileLimit says; a missing fileLimit becomes
          // Int.MaxValue, that is all of them, and fileLimit 1 over two file logs keeps one.
          val files = if (withoutFiles.contains(true)) Nil else withStatus("file").take(fileLimit.getOrElse(Int.MaxValue))
          // stations counts distinct codes over all the execution's logs, so operation logs on S1
          // and S2 give 2, while two on S1 would give 1.
          JobExecutionOutput.toOutput(execution, withStatus("error"), withStatus("warning"), files,
            logs.flatMap(_.stationCode).distinct.length, withStatus("operation").length, withStatus("analysis").length,
            withStatus("parameter").length)
        }))).toString()
      }
    }

  /**
   * The stored job of an input: its parameters get the job type and the routing key of that type; None for an
   * unknown type.
   */
  private def toJob(input: JobInput, user: String, id: Long, jobNextId: Option[Long]): Option[Job] =
    // A missing jobType or one absent from the routing-key map gives None, which the callers
    // answer through unknownType. The input parameters must be a JSON object, and jobType and
    // routingKey are added after them so they overwrite keys of the same name: {"path":"in"} with
    // SYNOP is stored as {"path":"in","jobType":"SYNOP","routingKey":"integration.synop"}.
    input.jobType.flatMap(jobType => JobTypeUtil.getRoutingKey.get(jobType).map(routingKey =>
      Job(id, input.name.getOrElse(""), input.description, input.cron,
        Some((input.parameters.fold(Json.obj())(_.as[JsObject]) ++ Json.obj("jobType" -> jobType, "routingKey" -> routingKey)).toString()),
        input.user.getOrElse(user), jobType, input.managers, jobNextId)))

  /**
   * The Option is interpolated as is, so the text reads "Some(NONE)" for jobType NONE.
   */
  private def unknownType(input: JobInput) = ErrorUtil.jsonError(s"Unknown job type : ${input.jobType}", 400)

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The schedule gets a copy carrying the id returned by insert, so its entry and the stored row
    // share one id.
    withInput(message, JobInput.readJob, "create job")(input => toJob(input, user, 0, None).fold(unknownType(input)) { job =>
      val id = jobDao.insert(job).get
      ScheduledJobs.insert(id, job.copy(id = id))
      Json.toJson(id).toString()
    })

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The id must be in the message and stored, else 404; the stored id and jobNextId are kept, so
    // an update never breaks a chain link.
    withInput(message, JobInput.readJob, "update job")(input => input.id.flatMap(jobDao.find).fold(notFound)(stored =>
      toJob(input, user, stored.id, stored.jobNextId).fold(unknownType(input)) { job =>
        jobDao.update(job)
        ScheduledJobs.update(job)
        Json.toJson(job.id).toString()
      }))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // A delete count of 0 answers 404 and leaves ScheduledJobs alone.
    withInput(message, JobReadInput.defaultReads, "delete job")(param =>
      if (jobDao.delete(param._1) == 0) notFound
      else {
        ScheduledJobs.delete(param._1)
        Json.toJson(param._1).toString()
      })

  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The stored parameter string is parsed back to JSON, so the export carries jobType and
    // routingKey inside parameters.
    withInput(message, JobReadInput.defaultReads, "export job")(param => withJob(param._1)(job =>
      Json.toJson(JobInput(Some(job.id), Some(job.name), job.description, job.cron, job.parameters.map(Json.parse),
        Some(job.login), Some(job.jobType), job.managers))(JobInput.writeJob).toString()))

  def getJobsWithStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, codeAndDataTypeReads, "get jobs with station")(param =>
      Json.toJson(jobDao.getJobsWithStation(param._1, param._2)).toString())

  def addStationToJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, jobHasStationRead, "add station to job") { case (jobId, code, dataType) =>
      // The job must exist before a station is linked to it.
      withJob(jobId)(_ => Json.toJson(jobDao.addStation(jobId, code, dataType)).toString())
    }

  def removeStationFromJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, jobHasStationRead, "remove station from job") { case (jobId, code, dataType) =>
      // No job lookup here: the DAO's result is answered directly.
      Json.toJson(jobDao.removeStation(jobId, code, dataType)).toString()
    }

  /**
   * The answer is whatever execute returns, serialized; the tests expect the new execution id, or
   * null for a job whose parameters are None.
   */
  private def launch(job: Job): String = Json.toJson(AbstractFormat.execute(job)).toString()

  /**
   * Launches the job and answers the id of its new execution.
   */
  def execute(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, JobReadInput.defaultReads, "execute job")(param => withJob(param._1)(launch))

  /**
   * Launches the job with the given parameters in place of the stored ones.
   */
  def executeManually(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The stored parameters, or an empty object when None, get their "parameters" key replaced by
    // the input's; the modified job only goes to launch and is never saved.
    withInput(message, JobParameters.reads, "execute job manually")(input => withJob(input.jobId)(job =>
      launch(job.copy(parameters = Some((job.parameters.fold(Json.obj())(Json.parse(_).as[JsObject]) +
        ("parameters" -> Json.toJson(input.parameters))).toString())))))

  /**
   * Stores the status of the execution and its duration in seconds since it started.
   */
  private def finish(execution: JobExecution, statusCode: Int): Int = jobExecutionDao.update(execution.copy(
    duration = Some(Seconds.secondsBetween(execution.date, new DateTime()).getSeconds.toLong), statusCode = Some(statusCode)))

  /**
   * Sent by the engine at the end of an execution; a successful one launches the job's next job.
   */
  def complete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Reading the execution first means an unknown id gives 404 and nothing is written.
    withInput(message, completeRead, "complete job execution") { case (executionId, statusCode) =>
      jobExecutionDao.get(executionId).fold(notFound) { execution =>
        finish(execution, statusCode)
        // Only status code 1 chains: the finished job, its jobNextId and that job are looked up in
        // turn, and a miss at any step launches nothing while the answer is still the execution
        // id.
        if (statusCode == 1) jobDao.find(execution.jobId).flatMap(_.jobNextId).flatMap(jobDao.find).foreach(AbstractFormat.execute(_))
        Json.toJson(executionId).toString()
      }
    }

  def abortExecution(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The whole JobExecution format must read, but only its id is used; the stored record is
    // reloaded, so other fields in the message change nothing.
    withInput(message, JobExecution.format, "abort job execution")(input =>
      jobExecutionDao.get(input.id).fold(notFound) { execution =>
        finish(execution, 6)
        Json.toJson(execution.id).toString()
      })

  def getJobChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The tests read the whole chain through the id of a middle member.
    withInput(message, JobReadInput.defaultReads, "get job chain")(param => Json.toJson(jobDao.getChain(param._1)).toString())

  /**
   * Only the head of a chain keeps a schedule.
   */
  def updateChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // For a chain [1, 2, 3], job 1 keeps its schedule and jobs 2 and 3 lose theirs; an empty or
    // single-job chain unschedules nothing.
    withInput(message, updateChainReads, "update job chain") { chain =>
      jobDao.updateChain(chain)
      chain.drop(1).foreach(ScheduledJobs.delete)
      Json.toJson(chain).toString()
    }

  def clearChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Clearing the links restores no schedule removed by updateChain.
    withInput(message, updateChainReads, "clear job chain")(chain => Json.toJson(jobDao.clearChain(chain)).toString())

  /**
   * Moves a processed file from _DATA back to DATA, under the job's path, so that its next run takes it again.
   */
  def putFileToProcess(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    withInput(message, toProcessRead, "put file to process") { case (jobId, fileName) =>
      withJob(jobId) { job =>
        // An empty path is used when parameters are None, not a JobParameter, or carry no path.
        val path = job.parameters.flatMap(Json.parse(_).asOpt[JobParameter]).flatMap(_.path).getOrElse("")
        // sys.env throws NoSuchElementException if UPLOAD_DIRECTORY is unset; with path "file/in"
        // and "a.csv", the file moves from <UPLOAD_DIRECTORY>/_DATA/file/in/a.csv to
        // <UPLOAD_DIRECTORY>/DATA/file/in/a.csv.
        def file(directory: String) = Paths.get(FileUtil.toPath(s"${sys.env("UPLOAD_DIRECTORY")}/$directory/$path/$fileName"))
        // Once moved, the file is gone from _DATA, so a second call for it answers 404.
        if (!Files.exists(file("_DATA"))) notFound
        else {
          // Files.move fails when the target's parent directory does not exist, hence this step
          // first.
          Files.createDirectories(file("DATA").getParent)
          // REPLACE_EXISTING lets the moved file overwrite a copy already in DATA.
          Files.move(file("_DATA"), file("DATA"), StandardCopyOption.REPLACE_EXISTING)
          Json.toJson(fileName).toString()
        }
      }
    }
}
