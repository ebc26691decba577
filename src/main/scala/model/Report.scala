/*
 * Holds one report as an immutable value, in which every field except the numeric id is optional.
 */
package model

import org.joda.time.DateTime

case class Report (
                   id: Double,
                   title: Option[String],
                   content: Option[String],
                   author: Option[String],
                   publicationDate: Option[DateTime] = None
                 )
