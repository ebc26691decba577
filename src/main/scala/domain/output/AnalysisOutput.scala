/*
 * Shapes one analysis result for JSON output: a search Analysis record is copied field for field,
 * tagged with the operation it belongs to, and serialised through the companion's implicit Writes.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import model.searchAnalysis.Analysis
import org.joda.time.DateTime
import play.api.libs.json._

case class AnalysisOutput(
                      id: Double,
                      sample: Double,
                      dateStart: Option[DateTime],
                      measure: Option[Double],
                      laboratory: Option[String],
                      parameter : Option[String],
                      unit : Option[String],
                      qualification : Option[String],
                      remarkCode : Option[String],
                      quantificationLimit : Option[Double],
                      fractionCode : Option[String],
                      laboratoryId : Option[Double],
                      producerId: Option[Double],
                      operationId: Int
                    )

object AnalysisOutput{
  import DateTimeFormatUtil._

  /**
   * The macro builds the writer from the case class fields, so the Option[DateTime] field needs an
   * implicit DateTime format in scope where it expands.
   */
  implicit val analysisOutputWrites: Writes[AnalysisOutput] = Jsonx.formatCaseClass[AnalysisOutput]

  /**
   * Arguments are passed by position, so reordering the case class fields would silently swap
   * same-typed values such as laboratory and parameter.
   */
  def toAnalysisOutput(analysis: Analysis, operationId: Int): AnalysisOutput = {
    AnalysisOutput(analysis.id, analysis.sample, analysis.dateStart, analysis.measure, analysis.laboratory, analysis.parameter, analysis.unit,
      analysis.qualification, analysis.remarkCode, analysis.quantificationLimit, analysis.fractionCode, analysis.laboratoryId, analysis.producerId, operationId)
  }
}
