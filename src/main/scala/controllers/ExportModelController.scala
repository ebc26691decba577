/*
 * Serves two requests for report models: listing the model files available for a station type, and
 * filling a Jasper template with JSON data into a PDF. Both read their input from a JSON message
 * and return a JSON string. A message that fails to parse yields an empty JSON array rather than
 * an exception. Model locations come from the MODELS_DIRECTORY environment variable, while the
 * template and output paths for the PDF come from the request.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import javax.inject.Inject

import constants.StationTypeConstants._
import domain.GenerateModelPdf
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager}
import net.sf.jasperreports.engine.data.JsonDataSource
import play.api.libs.json._

class ExportModelController @Inject()(implicit logUtil: LogUtil, JobLogUtil: JobLogUtil) {

  val stationTypeReads: Reads[String] = (JsPath \ "stationType").read[String]

  def getModelFilesByType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[String](stationTypeReads).fold(
      error => {
        logUtil.error(s"Can't parse json on getting Model Files by type: $error")
        Json.toJson(Seq[String]()).toString()
      },
      stationType => {
        // The subfolder names are appended directly, so the variable must end with a path
        // separator: "/models/" with a piezometer type gives "/models/PIEZOMETRIE/".
        val envDirectory = sys.env.get("MODELS_DIRECTORY")

        envDirectory match {
          case Some(directory) => {

            val modelsDirectory = stationType match {
              case STATION_TYPE_PIEZOMETER => directory + "PIEZOMETRIE/"
              case STATION_TYPE_QUALITOMETER => directory + "QUALITE/"
              case STATION_TYPE_HYDROMETER => directory + "HYDROMETRIE/"
              case STATION_TYPE_PLUVIOMETER => directory + "PLUVIOMETRIE/"
              case STATION_TYPE_QUALITOMETER_RESEARCH => directory + "QUALITE/BILANS/"
              // Unknown station types list the root models directory itself.
              case _ => directory
            }
            val file = new File(modelsDirectory)
            if (file.exists && file.isDirectory) {
              // Only regular files are listed, by bare name, so the QUALITE/BILANS folder does not
              // appear in the qualitometer listing.
              Json.toJson(file.listFiles.filter(_.isFile).map(_.getName).toList).toString()
            } else {
              Json.toJson(Seq[String]()).toString()
            }
          }
          case None => Json.toJson(Seq[String]()).toString()
        }
      })
  }

  def generateModelPdf(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    import java.util.HashMap

    message.validate[GenerateModelPdf](GenerateModelPdf.generateModelPdfRead).fold(
      error => {
        logUtil.error(s"Can't parse json on getting Model Files by type: $error")
        Json.toJson(Seq[String]()).toString()
      },
      generateModelPdf => {
        // The whole report dataset arrives as one JSON string, which is encoded as UTF-8 for
        // JsonDataSource; no report parameters are passed.
        val targetStream = new ByteArrayInputStream(generateModelPdf.pdfJsonString.getBytes("UTF-8"));
        val jsonDataSource = new JsonDataSource(targetStream)
        val params = new HashMap[String, AnyRef]
        if(generateModelPdf.jobExecutionId.isDefined) {
          JobLogUtil.log(generateModelPdf.jobExecutionId.get, JobState.INFO, "Start generating the pdf from the template", "")
        }
        val jasperPrint = JasperFillManager.fillReport(generateModelPdf.fileNameJasper, params, jsonDataSource)
        val file = new File(generateModelPdf.outFile)
        val outputSteam = new FileOutputStream(file)
        // The stream is closed in finally so that a failed export does not leave the output file
        // open.
        try {
          JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
        } finally {
          outputSteam.close()
        }

        Json.obj("targetPath" -> generateModelPdf.outFile).toString()
      })
  }

}
