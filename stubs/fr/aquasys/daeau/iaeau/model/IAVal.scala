// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json._

/** One cell of an IAEau dataset: a number, or a text (in JSON a number, a string, or null when neither). */
case class IAVal(number: Option[Double], text: Option[String]) {
  def this(text: String) = this(None, Some(text))

  def this(number: Option[Double]) = this(number, None)
}

object IAVal {
  def apply(text: String): IAVal = new IAVal(text)

  def apply[N](number: Option[N])(implicit n: Numeric[N]): IAVal = new IAVal(number.map(n.toDouble))

  implicit val format: Format[IAVal] = Format(
    {
      case JsNumber(n) => JsSuccess(new IAVal(Some(n.toDouble)))
      case JsString(s) => JsSuccess(new IAVal(s))
      case JsNull => JsSuccess(IAVal(None, None))
      case other => JsError("Not an IAEau value : " + other)
    },
    v => v.number.map(JsNumber(_)).orElse(v.text.map(JsString)).getOrElse(JsNull)
  )
}
