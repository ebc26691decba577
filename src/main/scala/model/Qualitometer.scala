/*
 * Defines a monitoring-station record as an immutable case class in which every field is optional,
 * plus a Play JSON Format for reading and writing it. The Format lives in the companion object, so
 * any Play JSON call on a Qualitometer picks it up without an explicit import. The imported
 * implicit date formats are what let the macro serialise the DateTime fields.
 */
package model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormatOpt
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The first twenty-two parameters, up to stateCode, have no default and must always be passed in
 * Scala code, even as None. Every later parameter defaults to None, so a caller can build a record
 * from the core fields alone, for example Qualitometer(Some(1), Some("A"), None, …) ending with
 * stateCode.
 */
case class Qualitometer(id: Option[Double],
                        code: Option[String],
                        name: Option[String],
                        nature: Option[Double],
                        creation: Option[DateTime],
                        close: Option[DateTime],
                        x: Option[Double],
                        y: Option[Double],
                        projection: Option[Double],
                        altitude: Option[Double],
                        comment: Option[String],
                        townCode: Option[String],
                        designation: Option[String],
                        startDepth: Option[Double],
                        endDepth: Option[Double],
                        recommendDepth: Option[Double],
                        finality: Option[String],
                        qualitometerType: Option[Double],
                        waterSourceType: Option[String],
                        address: Option[String],
                        fieldMode: Option[Double],
                        stateCode: Option[Double],
                        location: Option[String] = None,
                        stationType: Option[String] = None,
                        contactCode: Option[Double] = None,
                        her1: Option[Double] = None,
                        error: Option[Int] = None,
                        her2: Option[Double] = None,
                        hydroCode: Option[String] = None,
                        strahlerRank: Option[Double] = None,
                        strahlerValue: Option[Int] = None,
                        frType: Option[Double] = None,
                        canal: Option[String] = None,
                        niveautypologiquetheo: Option[Double] = None,
                        pk: Option[Double] = None,
                        watershedSurfaceArea: Option[Double] = None,
                        watershed: Option[Double] = None,
                        watershed2: Option[Double] = None,
                        watershed3: Option[Double] = None,
                        watershed4: Option[Double] = None,
                        slope: Option[Double] = None,
                        qualityCode: Option[Double] = None,
                        representativenessCode: Option[Double] = None,
                        confidential: Option[String] = None,
                        countryCode: Option[String] = None,
                        qualitointerCode: Option[String] = None,
                        river: Option[String] = None,
                        updateLogin: Option[String] = None,
                        updateDate: Option[DateTime] = None,
                        calciumClass: Option[Int] = None,
                        fishCode: Option[Int] = None,
                        jobExecutionId: Option[Int] = None,
                        previsionalVisitNumber: Option[Int] = None,
                        declarationTownCode: Option[String] = None
                       )

object Qualitometer {
  /**
   * The Format is built with Jsonx.formatCaseClass rather than Play's Json.format, because the
   * Play macro cannot handle case classes with more than 22 fields in Scala 2. The imported
   * encoder, datetimeFormat and datetimeFormatOpt must be in implicit scope here, or the macro
   * cannot build the DateTime and Option[DateTime] fields.
   */
  implicit val qualitometerWrites: Format[Qualitometer] = Jsonx.formatCaseClass[Qualitometer]
}
