package model.piezometer

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
  * Class representing a piezometer
  * @param id unique identifier of piezometer
  * @param code user identifier of piezometer
  * @param name name of piezometer
  * @param nature nature of piezometer
  * @param creation creation date of piezometer
  * @param close end of activity on piezometer
  * @param x x coordinate of piezometer
  * @param y y coordinate of piezometer
  * @param projection spatial projection of piezometer coordinates
  * @param altitude altitude of piezometer
  * @param cote height of piezometer
  * @param fieldMode field mode of piezometer
  * @param comment comment on piezometer
  * @param townCode postal code of commune where piezometer is situated
  * @param contactCode contact code of piezometer
  * @param designation designation of piezometer
  * @param waterSourceType water source type of piezometer
  * @param watershedCode watershed code of piezometer
  * @param address address of placement of piezometer
  * @param localization localization of placement of piezometer
  * @param countryCode country code of piezometer
  * @param internQualitoCode intern qualito code corresponding to piezometer
  * @param stateCode state code of piezometer
  * @param jobExecutionId id of last job which modified piezometer
  * @param updateLogin login of last user who modified piezometer
  * @param updateDate last update date of piezometer
  * @param roundNumber round number of piezometers
  * @param error error code of piezometer
  */
case class Piezometer(id: Option[Int] = None,
                      var code: Option[String] = None,
                      name: Option[String] = None,
                      nature: Option[Int] = None,
                      creation : Option[DateTime] = None,
                      close : Option[DateTime] = None,
                      x: Option[Double] = None,
                      y: Option[Double] = None,
                      projection: Option[Int] = None,
                      altitude: Option[Double] = None,
                      cote: Option[Int] = None,
                      fieldMode: Option[Int] = None,
                      comment: Option[String] = None,
                      townCode: Option[String] = None,
                      contactCode: Option[Int] = None,
                      designation: Option[String] = None,
                      waterSourceType: Option[String] = None,
                      watershedCode: Option[Double] = None,
                      address: Option[String] = None,
                      localization: Option[String] = None,
                      countryCode: Option[String] = None,
                      internQualitoCode: Option[String] = None,
                      stateCode: Option[Double] = None,
                      jobExecutionId: Option[Int] = None,
                      updateLogin: Option[String] = None,
                      updateDate: Option[DateTime] = None,
                      roundNumber: Option[Int] = None,
                      error: Option[Int] = None
                     )

/**
  * Piezometer's companion object
  */
object Piezometer {
  /**
   * Jsonx.formatCaseClass is used because the case class has 28 fields, more than the 22 that Play
   * JSON's own Json.format macro accepts in Scala 2, so adding or removing fields keeps working
   * here. Despite its name, this value is a full Format, so it both reads and writes Piezometer
   * JSON. The five DateTime fields need an implicit Joda DateTime format in scope at this point
   * for the macro to compile.
   */
  implicit val piezometerWrites: Format[Piezometer] = Jsonx.formatCaseClass[Piezometer]
}
