/*
 * Builds one DespoliationLinkPiezo per node of an XML sequence, each tagged with the given
 * piezometer id, reading both dates as yyyy-MM-dd.
 */
package model.piezometer

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.Try
import scala.xml.NodeSeq

case class DespoliationLinkPiezo(
  idPiezo: Long,
  startDate: DateTime,
  endDate: DateTime,
  despoliationMode: String,
  comment: String
                                )

object DespoliationLinkPiezo {
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * A missing or malformed start date throws, since empty text cannot be parsed; that failure
   * aborts the whole sequence.
   */
  def parseAdes(xml: NodeSeq, idPiezo: Long): Seq[DespoliationLinkPiezo] =
    xml map { despoliationLinkPiezo =>
      DespoliationLinkPiezo(
        idPiezo,
        dateFormat.parseDateTime((despoliationLinkPiezo \ "DateDebUtilisationDepuillement").text),
        Try(dateFormat.parseDateTime((despoliationLinkPiezo \ "DateFinUtilisationDepuillement").text)).toOption match {
          case Some(date) => date
          // An absent or unparsable end date becomes null rather than failing.
          case None       => null
        },
        (despoliationLinkPiezo \ "MethodeDepouillement").text,
        (despoliationLinkPiezo \ "ComModeDepouillement").text
      )
    }

}
