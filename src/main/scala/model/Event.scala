package model

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.xml.NodeSeq

/**
  * Event object.
  */
case class Event(idPiezo: Long,
                 idEvent: Int,
                 eventDate: DateTime,
                 comment: String)

object Event {

  /**
    * The date pattern format for parsing string to date.
    */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
    * Parses the piezometers events from ADES.
    *
    * @param xml The xml to parse
    * @return The events obtained from ADES
    */
  def parseAdes(xml: NodeSeq): Seq[Event] =
    // Each node yields one event with both ids zero; a missing or non-"yyyy-MM-dd" date makes
    // parseDateTime throw, failing the whole sequence.
    for (event <- xml)
      yield Event(0, 0, dateFormat.parseDateTime((event \\ "DateEvenementPointEau").text), (event \\ "DsEvenementPointEau").text
    )
}
