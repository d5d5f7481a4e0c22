/*
 * Runs once at injection: after a short pause it schedules cron jobs, then clears planification on
 * jobs that another job names as its next step.
 */
package util

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import anorm._

@Singleton
class OnStartupModule  @Inject()(implicit jobDao: JobDao, database: Database, logUtil: LogUtil, jobExecutionDao : JobExecutionDao){
  Thread.sleep(500)
  // Scheduling happens only when RABBITMQ_USERNAME is set; for a chain [3,5], job 3 is scheduled
  // and job 5 is skipped.
  if(sys.env contains "RABBITMQ_USERNAME")
    jobDao
    .getAll
    .filter(_.cron.isDefined)
    .foreach(j => {
      val chain = jobDao.getChain(j.id)
      // Jobs inside a chain are only scheduled when they are its head
      if(!chain.isEmpty && (chain contains j.id) && chain.head != j.id) {}
      else ScheduledJobs.insert(j.id, j)
    })

  database.withConnection(implicit c =>
    SQL"update jobs set planification = null where planification notnull and id in (select distinct jobnextid from jobs where jobnextid notnull)".executeUpdate()
  )
}
