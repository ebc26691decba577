/*
 * Produces a CSV of flows for one installation by collecting several tables from the database,
 * sending them to the IAEau service and saving what it returns. calculateSTEPFlow first reads a
 * STEPFlowFilter from the export's JSON params. It then builds five tabular inputs inside a single
 * transaction and wraps them in a request. It sends that request to the "EMISSION_SIEAU" model,
 * turns the first returned dataset into CSV bytes and writes them under the upload directory.
 * Progress and job-log entries are recorded along the way, and the saved file name is returned.
 */
package controllers.exportTmp.STEPFlow

import java.io.{BufferedOutputStream, File, FileOutputStream}
import javax.inject.Inject
import controllers.fileExport.XLSorCSVExportController
import controllers.exportTmp.STEPFlow.domain.STEPFlowFilter
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.parameter.itf.SelectionDao
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._
import _root_.util.ExportFileUtils
import play.api.libs.json.JodaWrites._

/**
 * All collaborators are injected as implicits, so they are also available to any callee that takes
 * them implicitly.
 */
class STEPFlowController @Inject()(implicit logUtil: LogUtil, STEPFlowDao: STEPFlowDao, IAEauCallUtil: IAEauCallUtil,
                                   ExportTmpDao: ExportTmpDao, database: Database, SelectionDao: SelectionDao,
                                   XLSorCSVExportController: XLSorCSVExportController){
  /**
   * Runs the whole job synchronously and returns only the bare file name; every failure is raised
   * as an exception rather than returned.
   */
  def calculateSTEPFlow(exportTmp: ExportTmp, jobExecutionId: Long): String = {
    // A missing params string throws "No params". JSON that does not validate as a STEPFlowFilter
    // has its errors logged and then throws "Bad input". The success branch's file name becomes
    // the method's result.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate[STEPFlowFilter].fold(
      error => {
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      filter => {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Getting inputs...", "")
        // All DAO reads share one transaction through the implicit connection c. The block yields
        // the list of inputs that is later serialized into the request.
        val inputs: Seq[AquasysData] = database.withTransaction { implicit c =>
          // When the filter gives no selection code, "SUBST_SIGNI" is used. The resulting
          // parameters feed both the theoretical emissions query and the parameter table below.
          val parameters = SelectionDao.getParametersWC(filter.codeSelection.getOrElse("SUBST_SIGNI"))
          // Each column descriptor gives a position, a name and a data format. The .get after
          // validate throws if this literal ever stops parsing as a Seq of AquasysDataColumn.
          val etablissementsColumns = "[{\"column\":1,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":1,\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":2,\"id\":2},{\"column\":3,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":3,\"id\":3},{\"column\":4,\"name\":\"siret\",\"dataFormat\":\"text\",\"columnNb\":4,\"id\":4},{\"column\":5,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"columnNb\":5,\"id\":5},{\"column\":6,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"columnNb\":6,\"id\":6},{\"column\":7,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":7,\"id\":7},{\"column\":8,\"name\":\"conventiondeversement\",\"dataFormat\":\"text\",\"columnNb\":8,\"id\":8},{\"column\":9,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":9,\"id\":9},{\"column\":10,\"name\":\"icpe\",\"dataFormat\":\"text\",\"columnNb\":10,\"id\":10},{\"column\":11,\"name\":\"x\",\"dataFormat\":\"number\",\"columnNb\":11,\"id\":11},{\"column\":12,\"name\":\"y\",\"dataFormat\":\"number\",\"columnNb\":12,\"id\":12},{\"column\":13,\"name\":\"identifiant\",\"dataFormat\":\"text\",\"columnNb\":13,\"id\":13},{\"column\":14,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":14,\"id\":14},{\"column\":15,\"name\":\"trancheeffectif\",\"dataFormat\":\"integer\",\"columnNb\":15,\"id\":15},{\"column\":16,\"name\":\"identifiantbassin\",\"dataFormat\":\"integer\",\"columnNb\":16,\"id\":16},{\"column\":17,\"name\":\"nombassin\",\"dataFormat\":\"text\",\"columnNb\":17,\"id\":17}]"
          val inputEtablissements = AquasysData(1, None, Json.parse(etablissementsColumns).validate[Seq[AquasysDataColumn]].get,
            Some("Etablissements.csv"), None,
            STEPFlowDao.get_Etablissements(filter.idInstallation).map(_.toIAVal), None, None, None, None
          )

          val emissionsTheoColumns = "[{\"column\":1,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"trancheeffectif\",\"dataFormat\":\"integer\",\"id\":2},{\"column\":3,\"name\":\"categorieactivite\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"sourcedonnees\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"codeparametre\",\"dataFormat\":\"integer\",\"id\":5},{\"column\":6,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"fluxkgjourentreprise\",\"dataFormat\":\"number\",\"id\":7},{\"column\":8,\"name\":\"fluxkgjouremploye\",\"dataFormat\":\"number\",\"id\":8}]"
          val inputEmissionsTheo = AquasysData(3, None, Json.parse(emissionsTheoColumns).validate[Seq[AquasysDataColumn]].get,
            Some("Emissions_theo.csv"), None,
            STEPFlowDao.get_Emissions_Theo(filter.idInstallation, parameters.flatMap(_.parameter)).map(_.toIAVal),
            None, None, None, None
          )
          val emissionsConvEtablisColumns = "[{\"column\":1,\"name\":\"idstation\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":2},{\"column\":3,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"commune\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":5},{\"column\":6,\"name\":\"etablissement\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"id\":7},{\"column\":8,\"name\":\"libelle\",\"dataFormat\":\"text\",\"id\":8},{\"column\":9,\"name\":\"codeparametre\",\"dataFormat\":\"integer\",\"id\":9},{\"column\":10,\"name\":\"libellelong\",\"dataFormat\":\"text\",\"id\":10},{\"column\":11,\"name\":\"resultat\",\"dataFormat\":\"number\",\"id\":11},{\"column\":12,\"name\":\"commentaireanalyse\",\"dataFormat\":\"text\",\"id\":12}]"
          val inputEmissionsConvEtablis = AquasysData(7, None, Json.parse(emissionsConvEtablisColumns).validate[Seq[AquasysDataColumn]].get,
            Some("Emissions_conv_etablis.csv"), None,
            STEPFlowDao.get_Emissions_Conv_Etablis(filter.idInstallation).map(_.toIAVal),
            None, None, None, None
          )
          val declarationsEtablisColumns = "[{\"column\":1,\"name\":\"idstation\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":2},{\"column\":3,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"commune\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":5},{\"column\":6,\"name\":\"etablissement\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"id\":7},{\"column\":8,\"name\":\"libelle\",\"dataFormat\":\"text\",\"id\":8},{\"column\":9,\"name\":\"polluant\",\"dataFormat\":\"text\",\"id\":9},{\"column\":10,\"name\":\"quantite\",\"dataFormat\":\"number\",\"id\":10},{\"column\":11,\"name\":\"unite\",\"dataFormat\":\"text\",\"id\":11}]"
          val inputDeclarationsEtablis = AquasysData(6, None, Json.parse(declarationsEtablisColumns).validate[Seq[AquasysDataColumn]].get,
            Some("Declarations_etablis.csv"), None,
            STEPFlowDao.get_Declaration_Etablis(filter.idInstallation).map(_.toIAVal),
            None, None, None, None
          )
          val parametresColumns = "[{\"column\":1,\"name\":\"Code Sandre\",\"dataFormat\":\"integer\",\"id\":1},{\"column\":2,\"name\":\"Libellé\",\"dataFormat\":\"text\",\"id\":2}]"
          val inputParametres = AquasysData(2, None, Json.parse(parametresColumns).validate[Seq[AquasysDataColumn]].get,
            Some("Parametres.csv"), None,
             parameters.map(parameter => {
               IAVal(parameter.parameter.map(_.toDouble)) ::
                new IAVal("") :: Nil
             }), None, None, None, None
          )
          // The order of this Seq is the order of the "inputs" array in the request.
          Seq(inputEtablissements, inputEmissionsTheo, inputEmissionsConvEtablis, inputDeclarationsEtablis, inputParametres)
        }

        val iaeauInput =

          // The node ids and the output id are sent exactly as written; the response is read only
          // through the results returned below.
          Json.obj(
            "overrideInputNodes" -> Json.toJson(Seq(2,3,4,7,8)),
            "outputsToTake" -> Json.toJson(Seq(8)),
            "inputs" -> Json.toJson(
              inputs))

        // Progress is set to 40 only after all inputs are built, just before the remote call.
        ExportTmpDao.setProgress(exportTmp.id, 40.0)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Call IAEau", "")

        // The job execution id is passed along with the model name and the request body.
        val results = IAEauCallUtil.callIAEau("EMISSION_SIEAU", iaeauInput, "", "", Some(jobExecutionId))

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading IAEau output", "")

        // An empty result list aborts the job; when several datasets come back, only the first is
        // exported.
        if(results.isEmpty){
          throw new Exception("IAEau returns no results :(")
        }

        val aquasysData = results.head

        // Renders the first dataset as CSV and returns the bytes written to disk below.
        val result = XLSorCSVExportController.exportFile("csv", aquasysData.toExportFile)

        // The name embeds the installation code and the current time, e.g. code "X1" gives
        // "STEP_flux_X1_<dd>_<MM>_<YYYY>_<HH>:<mm>.csv".
        val fileName = s"STEP_flux_${filter.codeInstallation}_${DateTime.now().toString("dd_MM_YYYY_HH:mm")}.csv"
        // The environment value is joined directly to "DATA/", so it needs its own trailing
        // separator.
        val exportDirectory = sys.env.getOrElse("UPLOAD_DIRECTORY","") +s"DATA/"
        val exportDir = new File(exportDirectory).getCanonicalFile
        // If the installation code contains path separators or "..", the canonical parent of the
        // target no longer equals the export directory, and the job fails with "Bad input" instead
        // of writing elsewhere.
        if (new File(exportDir, fileName).getCanonicalFile.getParentFile != exportDir) {
          logUtil.error(s"Invalid export file name: $fileName")
          throw new Exception("Bad input")
        }
        // getFile returns an Option; the .get on the next line throws if no file is supplied.
        val file = ExportFileUtils.getFile(exportDirectory, fileName)

        // The stream is closed in finally, so the file handle is released even when the write
        // fails.
        val bos = new BufferedOutputStream(new FileOutputStream(file.get))
        try bos.write(result)
        finally bos.close()

        // The success entry is logged only after the bytes are fully written and the stream is
        // closed.
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported with success", "")
        fileName
      }
    )
  }
}
