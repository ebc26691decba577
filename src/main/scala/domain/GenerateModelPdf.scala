package domain

import play.api.libs.json.{Json, Reads}

/** A Jasper report to fill with a JSON string, and where its PDF goes. */
case class GenerateModelPdf(pdfJsonString: String, fileNameJasper: String, outFile: String, jobExecutionId: Option[Long])

object GenerateModelPdf {
  val generateModelPdfRead: Reads[GenerateModelPdf] = Json.reads[GenerateModelPdf]
}
