/*
 * Holds a sampling point's declared uses in three groups (irrigated, other, various), each list
 * paired with its requested total as text, plus an overall total. The Int constructor formats
 * totals through StringUtil, and the companion supplies the Play JSON format.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.useFull._
import play.api.libs.json._
import _root_.util.StringUtil

/**
 * Every field defaults to None, and totals are stored as already formatted strings rather than
 * numbers.
 */
case class EditionUse(

                       link_irrigated_uses: Option[Seq[EditionIrrigatedUse]] = None,
                       totalRequestedIrrigation: Option[String] = None,

                       link_other_uses: Option[Seq[EditionOtherUse]] = None,
                       totalRequestedOther: Option[String] = None,

                       link_various_uses: Option[Seq[EditionVariousUse]] = None,
                       totalRequestedVarious: Option[String] = None,

                       totalRequested: Option[String] = None

                     ) {
  // Totals that are zero or negative are left empty
  def this(
            link_irrigated_uses: Seq[EditionIrrigatedUse], totalRequestedIrrigation: Int,
            link_other_uses: Seq[EditionOtherUse], totalRequestedOther: Int,
            link_various_uses: Seq[EditionVariousUse], totalRequestedVarious: Int,
            totalRequested: Int
          ) {
    // A total becomes Some(n) only when n > 0: totalRequestedOther = 0 gives None, while 1500
    // gives Some(1500). Lists are wrapped in Some even when empty.
    this(
      Some(link_irrigated_uses), StringUtil.formatThousandNullableDouble(if (totalRequestedIrrigation > 0) Some(totalRequestedIrrigation) else None),
      Some(link_other_uses), StringUtil.formatThousandNullableDouble(if (totalRequestedOther > 0) Some(totalRequestedOther) else None),
      Some(link_various_uses), StringUtil.formatThousandNullableDouble(if (totalRequestedVarious > 0) Some(totalRequestedVarious) else None),
      StringUtil.formatThousandNullableDouble(if (totalRequested > 0) Some(totalRequested) else None)
    )
  }
}

object EditionUse {
  /**
   * Derived from the seven primary fields, so the Int constructor plays no part in reading or
   * writing JSON.
   */
  implicit val format: Format[EditionUse] = Jsonx.formatCaseClass[EditionUse]
}
