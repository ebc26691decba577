/*
 * Builds a flat, text-only record of a sampling work for an edition document and serialises it to
 * JSON. Each auxiliary constructor reads a SampleCasing, optionally overlaid with a
 * DeclarationCasing. Dates become day/month/year strings, yes/no flags become "OUI" or "NON", and
 * the companion's implicit format writes the result.
 */
package domain.edition.agri.declaration.samplingPoint

import fr.aquasys.daeau.agri_mobile.links.declaration.installation.casing.DeclarationCasing
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

/**
 * Every field defaults to None, so the primary constructor can build an empty record. creationDate
 * is filled from the casing's completion date.
 */
case class EditionSamplingWork(
  idSamplingWorks: Option[String] = None,
  depth: Option[Double] = None,
  creationDate: Option[String] = None,
  declarationDate: Option[String] = None,
  receiptDate: Option[String] = None,
  receiptNumber: Option[String] = None,
  protectionHead: Option[String] = None,
  cementing: Option[String]= None,
  concreteCoping: Option[String] = None,
  comment: Option[String] = None,
  modernizedPerimeterASP: Option[String] = None,
  specificPrescriptions: Option[String] = None) {

  /**
   * Takes every value from the sample casing alone.
   */
  def this(sampleCasing: SampleCasing) = {
    this (
      sampleCasing.id,
      sampleCasing.depth,
      sampleCasing.completionDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.declarationDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.receiptDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.receiptNumber,
      sampleCasing.protectionHead match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        // A missing flag yields Some("") rather than None, so the edition gets a blank value
        // instead of no value. For example, protectionHead None gives "" and Some(true) gives
        // "OUI".
        case None=> Some("")
      },
      sampleCasing.cementing match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      sampleCasing.concreteCoping match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      sampleCasing.comment,
      sampleCasing.modernizedPerimeterASP match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      sampleCasing.specificPrescriptions match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      }
    )
  }

  /**
   * Protection head, cementing, concrete coping and comment come from the declaration casing. Id,
   * depth, dates, receipt number, perimeter and prescriptions come from the sample casing.
   */
  def this(declarationCasing: DeclarationCasing,sampleCasing: SampleCasing) = {
    this (
      sampleCasing.id,
      sampleCasing.depth,
      sampleCasing.completionDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.declarationDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.receiptDate.map(_.toString("dd/MM/YYYY")),
      sampleCasing.receiptNumber,
      declarationCasing.protectionHead match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      declarationCasing.cementing match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      declarationCasing.concreteCoping match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      declarationCasing.comment,
      sampleCasing.modernizedPerimeterASP match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      },
      sampleCasing.specificPrescriptions match {
        case Some(true) => Some("OUI")
        case Some(false) => Some("NON")
        case None=> Some("")
      }
    )
  }
}

object EditionSamplingWork {
  /**
   * Jsonx derives the format from the case class fields, so renaming a field changes its JSON key.
   */
  implicit val format: Format[EditionSamplingWork] = Jsonx.formatCaseClass[EditionSamplingWork]
}
