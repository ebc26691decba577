/*
 * Wraps one parameter code string, read from SQL rows and converted to and from JSON through
 * implicit codecs.
 */
package alnebex.domain

import anorm.SqlParser.get
import anorm.RowParser
import play.api.libs.json.Format
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
object ParameterALNEBEX {
  implicit val parser: RowParser[ParameterALNEBEX] =
    get[String]("codeparametre") map {x => ParameterALNEBEX(x)}
  /**
   * The JSON key is parameterCode, which differs from the codeparametre SQL column name.
   */
  implicit val format: Format[ParameterALNEBEX] = Jsonx.formatCaseClass[ParameterALNEBEX]
}
case class ParameterALNEBEX(parameterCode: String)
