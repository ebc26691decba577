package alnebex.controller

import org.joda.time.DateTime

/**
 * An environmental measure taken at a station during a sample's operation: its value, date, comment, parameter, method
 * and unit (MesureEnvironnementale of LABO_DEST).
 */
case class EnvironnementalMeasure(codequalitometre: Int, codeOperation: Option[Double], data: Option[Double],
                                  dteMeasure: Option[DateTime], comment: Option[String], param: Option[Double],
                                  method: Option[String], unit: Option[String])
