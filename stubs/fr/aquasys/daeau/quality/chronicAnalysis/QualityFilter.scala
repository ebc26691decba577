// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.chronicAnalysis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The criteria of a search of analyses, in the order in which the project passes them positionally (37 of them).
 * The searches of QualityDao and CatchmentAnalysisDao.getSumAnalysisWC apply stationIds (codequalitometre),
 * support (the sample's support code), parameters, isValidated (the measure's status is a controlled one: 2, 3 or 4),
 * startDate / endDate (the sample's date), producer and excludeProducers (the operation's producer), laboratory (the
 * analysis' laboratory) and campaign (its stations); QualityDao's pretty analyses add the values of the threshold list; the other criteria are only carried.
 */
case class QualityFilter(stationIds: Option[Seq[Int]] = None, operationIds: Option[Seq[Int]] = None, sampleIds: Option[Seq[Int]] = None,
                         fraction: Option[String] = None, support: Option[String] = None, unit: Option[String] = None,
                         parameters: Option[Seq[String]] = None, threshold: Option[Int] = None, qualification: Option[String] = None,
                         status: Option[String] = None, producer: Option[Seq[Int]] = None, laboratory: Option[Seq[Int]] = None,
                         determiner: Option[Seq[Int]] = None, isValidated: Option[Boolean] = None, remark: Option[String] = None,
                         method: Option[String] = None, point: Option[Int] = None, network: Option[Int] = None,
                         group: Option[Int] = None, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                         minResult: Option[Double] = None, maxResult: Option[Double] = None, selectionCode: Option[String] = None,
                         excludeProducers: Option[Seq[Int]] = None, campaign: Option[Double] = None, sampler: Option[Seq[Int]] = None,
                         place: Option[String] = None, difficulty: Option[String] = None, accreditation: Option[String] = None,
                         watermass: Option[String] = None, watershed: Option[Int] = None, city: Option[String] = None,
                         quantified: Option[Boolean] = None, lastYear: Option[Boolean] = None, lastSample: Option[Boolean] = None,
                         allAnalysis: Option[Boolean] = None)

object QualityFilter {
  implicit val format: Format[QualityFilter] = Jsonx.formatCaseClass[QualityFilter]
}
