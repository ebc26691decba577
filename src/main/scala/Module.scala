import aquadb.AquadbExportController
import com.google.inject.AbstractModule
import controllers.exportTmp.ExportTmpController
import controllers.{ExportController, ExportJobController}
import alnebex.controller.ALNEBEXController
import fr.aquasys.rabbitmq.api.Model
import hydroportail.HydroportailController
import ping.PingController
import play.api.{Configuration, Environment}
import zennera.controller.ZenneraController
import lorvonor.controller.LorvonorController

/**
 * This class is a Guice module that tells Guice how to bind several
 * different types. This Guice module is created when the Play
 * application starts.
 *
 * Play will automatically use any class called `Module` that is in
 * the root package. You can create modules in other locations by
 * adding `play.modules.enabled` settings to the `application.conf`
 * configuration file.
 */
class Module[T <: Model](environment: Environment,
                         configuration: Configuration) extends AbstractModule {

  /**
   * Each binding is an eager singleton, so Guice builds it when the injector is created rather
   * than on first injection. Any work done in these constructors therefore runs at application
   * start.
   */
  override def configure() = {
    // OnStartupModule runs its database updates from its constructor, so it must stay eager for
    // them to happen at startup.
    bind(classOf[OnStartupModule]).asEagerSingleton()
    bind(classOf[ExportController]).asEagerSingleton()
    bind(classOf[ExportJobController]).asEagerSingleton()
    bind(classOf[ZenneraController]).asEagerSingleton()
    bind(classOf[ALNEBEXController]).asEagerSingleton()
    bind(classOf[LorvonorController]).asEagerSingleton()
    bind(classOf[AquadbExportController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    bind(classOf[ExportTmpController]).asEagerSingleton()
    bind(classOf[HydroportailController]).asEagerSingleton()

  }

}
