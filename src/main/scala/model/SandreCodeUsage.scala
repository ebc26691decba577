/*
 * Holds a water usage code with its label and builds it from database rows through an implicit
 * Anorm parser.
 */
package model

case class SandreCodeUsage (waterUsageCode: String,
                            code: Double,
                            waterUsageLabel: String)

object SandreCodeUsage {
  import anorm.SqlParser.get
  import anorm.~

  implicit val parser = {
    get[String]("code_usage_eau") ~
    get[Double]("code") ~
    get[String]("libelle_usage_eau") map {

      case waterUsageCode ~ code ~ waterUsageLabel =>
        SandreCodeUsage(waterUsageCode, code, waterUsageLabel)
    }
  }
}
