/*
 * Bundles analysis search criteria with a model file name, an optional result name and an optional
 * file type, and gives the bundle an implicit JSON format.
 */
package domain.modelExport

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import play.api.libs.json.Format

case class ModelResearchExportInput(
                                     researchCriterias: SearchAnalysisInput,
                                     filenameModelExport: String,
                                     resultFileName: Option[String],
                                     fileType: Option[String] = None)

object ModelResearchExportInput {
  /**
   * Jsonx builds a full Format, so this one implicit handles both reading and writing, despite its
   * name.
   */
  implicit val ModelResearchExportInputWrites: Format[ModelResearchExportInput] = Jsonx.formatCaseClass[ModelResearchExportInput]
}
