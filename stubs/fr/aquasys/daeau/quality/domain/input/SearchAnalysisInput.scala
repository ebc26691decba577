// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.OFormat

/** The criteria of a quality research, as AnormAnalysisDao and ResearchExportController read them. Every field but stations is optional. */
case class SearchAnalysisInput(stations: Seq[Int],
                               startDate: Option[DateTime],
                               endDate: Option[DateTime],
                               parameter: Option[String],
                               parameters: Option[Seq[String]],
                               groupCode: Option[Int],
                               producer: Option[Int],
                               producers: Option[Seq[Int]],
                               laboratory: Option[Int],
                               laboratories: Option[Seq[Int]],
                               qualification: Option[Int],
                               status: Option[Int],
                               selectionResults: Option[Seq[String]],
                               support: Option[String],
                               fraction: Option[String],
                               unit: Option[String],
                               units: Option[Seq[String]],
                               method: Option[String],
                               point: Option[String],
                               network: Option[Int],
                               quantificationControl: Option[Boolean],
                               campaign: Option[Int],
                               threshold: Option[Int],
                               researchType: Option[Int])

object SearchAnalysisInput {
  /** More than 22 fields, hence Jsonx. The JSON keys are the field names. */
  implicit val format: OFormat[SearchAnalysisInput] = Jsonx.formatCaseClass[SearchAnalysisInput]
}
