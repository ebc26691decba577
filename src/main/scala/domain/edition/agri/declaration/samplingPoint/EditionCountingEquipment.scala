/*
 * Builds one flat, display-ready record of a counting device attached to a pump, for an
 * agricultural declaration edition, and gives it a JSON form. Six auxiliary constructors take a
 * VariousMateriel and, depending on the variant, a Counter, an UpdatedCounter and a list of
 * MaterielChronicle readings; each passes its values by position to the primary constructor. Along
 * the way, dates become dd/MM/YYYY text, flags become OUI/NON labels and reading coefficients
 * become comma-decimal text, so most fields hold presentation strings. Chronicles are split by
 * measureType into index and volume sub-records. Totals are computed only in the three variants
 * that take chronicles together with a Counter or an UpdatedCounter.
 */
package domain.edition.agri.declaration.samplingPoint

import java.sql.Connection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import domain.edition.agri.declaration.samplingPoint.equipment.EditionCountVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedCounter.UpdatedCounter
import fr.aquasys.daeau.materiel.domain.model.counter.Counter
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import oasis.util.OasisUtil
import play.api.libs.json._
import _root_.util._

/**
 * Every auxiliary constructor calls this(...) by position, not by name, so inserting, removing or
 * reordering a field shifts the arguments of all six. Defaults give nbShared 1, ima "NON",
 * assignmentRate Some(""), informative Some(false), and None everywhere else. totalIndexDb and
 * totalEstimatedDb keep the raw numbers, and totalIndex holds the same index total as formatted
 * text. The five lastIndex fields are set only by the first three auxiliary constructors; the
 * chronicle-total variants leave them None.
 */
case class EditionCountingEquipment(
  idCountingEquipment: Option[Int] = None,
  numberCountingEquipment: Option[String] = None,
  nameCountingEquipment: Option[String] = None,
  serialNumberCountingEquipment: Option[String] = None,
  typeCountingEquipment: Option[String] = None,
  oasisTypeCountingEquipment: Option[String] = None,
  brandCountingEquipment: Option[String] = None,
  readingCoeffCountingEquipment: Option[String] = None,
  referenceCountingEquipment: Option[String] = None,
  codificationAE: Option[String] = None,
  installationYearCountingEquipment: Option[String] = None,
  revisionYearCountingEquipment: Option[String] = None,
  commentCountingEquipment: Option[String] = None,
  isShared: Option[String] = None,
  nbShared: Int = 1,
  updateDate: Option[String] = None,
  totalIndexDb: Option[Double] = None,
  totalEstimatedDb: Option[Double] = None,
  totalIndex: Option[String] = None,
  lastIndexPrevYear: Option[Double] = None,
  lastIndexJune: Option[Double] = None,
  lastIndexJuly: Option[Double] = None,
  lastIndexAug: Option[Double] = None,
  lastIndexSept: Option[Double] = None,
  idPump: Option[Int] = None,
  ima: Option[String] = Some("NON"),
  assignmentRate: Option[String] = Some(""),
  informative: Option[Boolean] = Some(false),
  link_count_index: Option[Seq[EditionCountIndex]] = None,
  link_count_volume: Option[Seq[EditionCountVolume]] = None) {

  /**
   * Variant for a materiel with no counter record and no readings. Brand, reading coefficient,
   * installation and revision dates, the three totals and both chronicle lists stay None. ima is
   * "NON", assignmentRate is Some("") and informative is Some(false). The caller supplies the
   * previous-year and June-to-September indices, and they are copied unchanged.
   */
  def this(
            variousMateriel: VariousMateriel,
            codificationAE: Option[String],
            idPump: Int,
            lastIndexPrevYear: Option[Double],
            lastIndexJune: Option[Double],
            lastIndexJuly: Option[Double],
            lastIndexAug: Option[Double],
            lastIndexSept: Option[Double],
            nbShared: Int
          )(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao) =
    // Each `match { case x => x }` hands its value through unchanged, and the id is narrowed with
    // toInt. The shared label depends on isShared and on nbShared, and the count is appended only
    // above 1: None with 3 gives "(3)", Some(false) with 3 gives "NON (3)", Some(true) with 1
    // gives "OUI " with a trailing space, and None with 1 gives "".
    this(
      variousMateriel.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      variousMateriel.serialNumber match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(variousMateriel.materielType match {case materielType => materielType.map(_.toLong)}) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      None,
      None,
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      None,
      None,
      variousMateriel.comment match { case comment => comment},
      (variousMateriel.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      None,
      None,
      None,
      lastIndexPrevYear match { case lastIndexPrevYear => lastIndexPrevYear },
      lastIndexJune match { case lastIndexJune => lastIndexJune },
      lastIndexJuly match { case lastIndexJuly => lastIndexJuly },
      lastIndexAug match { case lastIndexAug => lastIndexAug },
      lastIndexSept match { case lastIndexSept => lastIndexSept },
      Some(idPump),
      Some("NON"),
      Some(""),
      Some(false),
      None,
      None
    )

  /**
   * Same mapping as the variant without chronicles. Two fields differ: assignmentRate comes from
   * the caller, and the chronicles fill both link lists. No totals are computed here, so
   * totalIndexDb, totalEstimatedDb and totalIndex stay None even when readings are present.
   */
  def this(
            variousMateriel: VariousMateriel,
            codificationAE: Option[String],
            link_chronicle: Seq[MaterielChronicle],
            idPump: Int,
            lastIndexPrevYear: Option[Double],
            lastIndexJune: Option[Double],
            lastIndexJuly: Option[Double],
            lastIndexAug: Option[Double],
            lastIndexSept: Option[Double],
            nbShared: Int,
            assignmentRate: Option[String]
          )(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao) =
    // Chronicles with measureType 2 become EditionCountIndex entries and those with measureType 1
    // become EditionCountVolume entries. A chronicle with any other measureType is left out of
    // both lists. An empty input gives Some of an empty list in each link field, not None.
    this(
      variousMateriel.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      variousMateriel.serialNumber match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(variousMateriel.materielType match {case materielType => materielType.map(_.toLong)}) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      None,
      None,
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      None,
      None,
      variousMateriel.comment match { case comment => comment},
      (variousMateriel.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      None,
      None,
      None,
      lastIndexPrevYear match { case lastIndexPrevYear => lastIndexPrevYear },
      lastIndexJune match { case lastIndexJune => lastIndexJune },
      lastIndexJuly match { case lastIndexJuly => lastIndexJuly },
      lastIndexAug match { case lastIndexAug => lastIndexAug },
      lastIndexSept match { case lastIndexSept => lastIndexSept },
      Some(idPump),
      Some("NON"),
      assignmentRate,
      Some(false),
      Some(link_chronicle.filter(_.measureType == 2).map(c => new EditionCountIndex(c))),
      Some(link_chronicle.filter(_.measureType == 1).map(c => new EditionCountVolume(c)))
    )

  /**
   * Variant that adds the Counter record. The counter supplies brand, reading coefficient,
   * installation and revision dates, the ima label and the informative flag. Identity, type,
   * reference, comment, shared label and update date still come from the VariousMateriel. There
   * are no chronicles here, so totals and link lists stay None, and the caller's monthly indices
   * are copied as given.
   */
  def this(variousMateriel: VariousMateriel,
           counter: Counter,
           codificationAE: Option[String],
           idPump: Int,
           lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double],
           lastIndexJuly: Option[Double],
           lastIndexAug: Option[Double],
           lastIndexSept: Option[Double],
           nbShared: Int)(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao) =
    // The coefficient is shown with a decimal comma, and a trailing ",0" is then removed. A Double 1.0
    // prints "1.0", becomes "1,0", and ends as "1", while 2.5 ends as "2,5". The ima label is
    // "OUI" when provenImpossibility is true, with " dd/MM/YYYY" of the agency decision date
    // appended when that date exists. When the flag is false or absent, ima is "NON".
    this(
      variousMateriel.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      variousMateriel.serialNumber match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(variousMateriel.materielType match {case materielType => materielType.map(_.toLong)}) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      counter.brand match { case brandCountingEquipment => brandCountingEquipment},
      counter.readingCoefficient match { case readingCoeffCountingEquipment => readingCoeffCountingEquipment.map(value => value.toString().replace('.', ',').stripSuffix(",0"))},
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      counter.installationDate match { case installationYearCountingEquipment => installationYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      counter.revisionDate match { case revisionYearCountingEquipment => revisionYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      variousMateriel.comment match { case comment => comment},
      (variousMateriel.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      None,
      None,
      None,
      lastIndexPrevYear match { case lastIndexPrevYear => lastIndexPrevYear },
      lastIndexJune match { case lastIndexJune => lastIndexJune },
      lastIndexJuly match { case lastIndexJuly => lastIndexJuly },
      lastIndexAug match { case lastIndexAug => lastIndexAug },
      lastIndexSept match { case lastIndexSept => lastIndexSept },
      Some(idPump),
      counter.provenImpossibility match { case provenImpossibility => if(provenImpossibility.getOrElse(false)) Some("OUI"+ (if(counter.agencyDecisionDate.isDefined) " " + counter.agencyDecisionDate.get.toString("dd/MM/YYYY") else "")) else Some("NON")},
      Some(""),
      counter.informative,
      None,
      None
    )

  /**
   * Counter variant with chronicles, which computes totals instead of taking monthly indices, so
   * all five lastIndex fields are None. The year argument is not read. The implicit Connection is
   * in scope for the EditionUtil calls. Inside the two chronicle mappings at the end, c names each
   * MaterielChronicle.
   */
  def this(variousMateriel: VariousMateriel,
           counter: Counter,
           year: Double,
           codificationAE: Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String])(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao, c: Connection) =
    this(
      variousMateriel.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      variousMateriel.serialNumber match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(variousMateriel.materielType match {case materielType => materielType.map(_.toLong)}) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      counter.brand match { case brandCountingEquipment => brandCountingEquipment},
      counter.readingCoefficient match { case readingCoeffCountingEquipment => readingCoeffCountingEquipment.map(value => value.toString().replace('.', ',').stripSuffix(",0"))},
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      counter.installationDate match { case installationYearCountingEquipment => installationYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      counter.revisionDate match { case revisionYearCountingEquipment => revisionYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      variousMateriel.comment match { case comment => comment},
      (variousMateriel.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      EditionUtil.getTotalIndexChronicles(variousMateriel.id, counter.readingCoefficient.map(_.toLong.toDouble), link_chronicle),
      EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(variousMateriel.id, counter.readingCoefficient.map(_.toLong.toDouble), link_chronicle)),
      None,
      None,
      None,
      None,
      None,
      Some(idPump),
      counter.provenImpossibility match { case provenImpossibility => if(provenImpossibility.getOrElse(false)) Some("OUI"+ (if(counter.agencyDecisionDate.isDefined) " " + counter.agencyDecisionDate.get.toString("dd/MM/YYYY") else "")) else Some("NON")},
      assignmentRate,
      counter.informative,
      Some(link_chronicle.filter(_.measureType == 2).map(c => new EditionCountIndex(c))),
      Some(link_chronicle.filter(_.measureType == 1).map(c => new EditionCountVolume(c)))
    )

  /**
   * Variant built from an UpdatedCounter instead of a Counter. The updated record supplies the id,
   * material type, brand, coefficient, both dates, comment and shared flag. The VariousMateriel
   * still supplies number, name, reference, the OASIS type and the update date. The serial number
   * comes from OasisUtil.getSerialNumber over both records. ima is fixed at "NON" and informative
   * at Some(false). The year argument is not read.
   */
  def this(updatedCounter: UpdatedCounter,
           variousMateriel: VariousMateriel,
           year: Double,
           codificationAE: Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String])(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao, c: Connection) =
    // The id comes from updatedCounter, not from variousMateriel, and it is also the id passed to
    // getTotalIndexChronicles. The updated coefficient is passed to the totals as it is, with no
    // whole-number truncation. The serial number is always wrapped in Some. Monthly indices stay
    // None, and the chronicles feed the totals and the two link lists as in the Counter variant.
    this(
      updatedCounter.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      Some(OasisUtil.getSerialNumber(variousMateriel, updatedCounter)) match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(updatedCounter.materielType) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      updatedCounter.brand match { case brandCountingEquipment => brandCountingEquipment},
      updatedCounter.readingCoefficient match { case readingCoeffCountingEquipment => readingCoeffCountingEquipment.map(value => value.toString().replace('.', ',').stripSuffix(",0"))},
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      updatedCounter.installationDate match { case installationYearCountingEquipment => installationYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      updatedCounter.revisionDate match { case revisionYearCountingEquipment => revisionYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      updatedCounter.comment match { case comment => comment},
      (updatedCounter.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle),
      EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle)),
      None,
      None,
      None,
      None,
      None,
      Some(idPump),
      Some("NON"),
      assignmentRate,
      Some(false),
      Some(link_chronicle.filter(_.measureType == 2).map(c => new EditionCountIndex(c))),
      Some(link_chronicle.filter(_.measureType == 1).map(c => new EditionCountVolume(c)))
    )

  /**
   * Variant that takes an UpdatedCounter, a VariousMateriel and a Counter. The updated record wins
   * wherever it has a value. The Counter is used only as a fallback for brand, installation date
   * and revision date, and as the only source of the ima label and the informative flag. The year
   * argument is not read.
   */
  def this(updatedCounter: UpdatedCounter,
           variousMateriel: VariousMateriel,
           counter: Counter,
           year: Double,
           codificationAE: Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String])(
            implicit variousMaterielTypeDao: VariousMaterielTypeDao,
            sandreCodeDao: SandreCodeDao, c: Connection) =
    // Brand and the two dates check updatedCounter first and fall back to counter only when the
    // updated value is None. For example, an updated brand of None with a counter brand of
    // Some("X") gives Some("X"). The reading coefficient, comment and shared flag have no
    // fallback: a None in updatedCounter stays None even when counter has a value. The totals use
    // the updated coefficient and id.
    this(
      updatedCounter.id match { case id => Some(id.toInt) },
      variousMateriel.reference match { case number => number },
      variousMateriel.name match { case name => name },
      Some(OasisUtil.getSerialNumber(variousMateriel, updatedCounter)) match { case serialNumber => serialNumber},
      OasisUtil.getVariousMatType(updatedCounter.materielType) match { case typeCountingEquipment => typeCountingEquipment},
      OasisUtil.getOASISCoutingEquipmentType(variousMateriel) match { case oasisTypeCountingEquipment => oasisTypeCountingEquipment},
      (if(updatedCounter.brand.isDefined) updatedCounter.brand else counter.brand) match { case brandCountingEquipment => brandCountingEquipment},
      updatedCounter.readingCoefficient match { case readingCoeffCountingEquipment => readingCoeffCountingEquipment.map(value => value.toString().replace('.', ',').stripSuffix(",0"))},
      variousMateriel.reference match { case reference => reference},
      codificationAE match { case codificationAE => codificationAE},
      (if(updatedCounter.installationDate.isDefined) updatedCounter.installationDate else counter.installationDate) match { case installationYearCountingEquipment => installationYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      (if(updatedCounter.revisionDate.isDefined) updatedCounter.revisionDate else counter.revisionDate) match { case revisionYearCountingEquipment => revisionYearCountingEquipment.map(_.toString("dd/MM/YYYY"))},
      updatedCounter.comment match { case comment => comment},
      (updatedCounter.isShared, nbShared) match{case (x, y) => x match {case None => Some(if(nbShared > 1) s"($nbShared)" else ""); case Some(false) => Some("NON " + (if(nbShared > 1) s"($nbShared)" else "")); case Some(true) => Some("OUI " + (if(nbShared > 1) s"($nbShared)" else ""))}},
      nbShared match { case nbShared => nbShared},
      variousMateriel.updateDate match { case updateDate => updateDate.map(_.toString("dd/MM/YYYY"))},
      EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle),
      EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle)),
      None,
      None,
      None,
      None,
      None,
      Some(idPump),
      counter.provenImpossibility match { case provenImpossibility => if(provenImpossibility.getOrElse(false)) Some("OUI"+ (if(counter.agencyDecisionDate.isDefined) " " + counter.agencyDecisionDate.get.toString("dd/MM/YYYY") else "")) else Some("NON")},
      assignmentRate,
      counter.informative,
      Some(link_chronicle.filter(_.measureType == 2).map(c => new EditionCountIndex(c))),
      Some(link_chronicle.filter(_.measureType == 1).map(c => new EditionCountVolume(c)))
    )

}

/**
 * Companion object holding the implicit JSON Format, found wherever Play JSON reads or writes this
 * record.
 */
object EditionCountingEquipment {
  /**
   * The class has 30 fields, above the 22-field limit of Play's own Json.format macro, so
   * Jsonx.formatCaseClass derives the Format instead. The imported Encoders.encoder is brought
   * into scope alongside it. The nested link lists need Formats for EditionCountIndex and
   * EditionCountVolume to be in implicit scope.
   */
  implicit val format: Format[EditionCountingEquipment] = Jsonx.formatCaseClass[EditionCountingEquipment]
}
