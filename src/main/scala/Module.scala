/*
 * Registers five components with Guice as eager singletons, so the injector builds each one once
 * at startup instead of on first injection.
 */
import util.OnStartupModule
import com.google.inject.AbstractModule
import controllers.{JobLogController, JobServiceModule, JobSupervisionModule}
import ping.PingController

class Module extends AbstractModule {

  override def configure(): Unit = {
    bind(classOf[OnStartupModule]).asEagerSingleton()
    bind(classOf[JobServiceModule]).asEagerSingleton()
    bind(classOf[JobLogController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    bind(classOf[JobSupervisionModule]).asEagerSingleton()
  }
}
