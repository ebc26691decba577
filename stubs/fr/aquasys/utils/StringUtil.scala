// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import java.text.Normalizer

object StringUtil {
  /** The values as a list of SQL string literals, for an IN clause. */
  def inList(values: Seq[Any]): String = values.map(v => "'" + v.toString.replace("'", "''") + "'").mkString(",")

  /** Digits in pairs: "0612345678" gives "06 12 34 56 78". */
  def formatPhoneNumber(phone: String): String = phone.replaceAll("\\s", "").grouped(2).mkString(" ")

  /** SIREN in groups of three, then the establishment's five digits: "123 456 789 00012". */
  def formatSiret(siret: String): String = {
    val digits = siret.replaceAll("\\s", "")
    (digits.take(9).grouped(3).toSeq :+ digits.drop(9)).filter(_.nonEmpty).mkString(" ")
  }

  def stringifyEmptyWithoutQuotes(value: Option[String]): String = value.getOrElse("").replace("\"", "")

  /** The text without its accents: "DÉCENNALE" gives "DECENNALE". */
  def normalizeString(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
}
