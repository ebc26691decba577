/*
 * Writes one scenario objective's labels into consecutive spreadsheet cells and provides small
 * cell and rounding helpers. setBricksCells advances the caller's cell iterator exactly once per
 * column, six times in all: category label, row number, then the zone, culture and conduite names.
 * The iterator is returned advanced, so the caller must supply a row with at least six cells left
 * and carries on from there. Unknown references are written as "introuvable" markers rather than
 * skipped.
 */
package dramebex.utils

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.territory.scenario.model.ScenarioObjectif
import fr.aquasys.daeau.territory.scenario.model.referencial.Indicateur
import fr.aquasys.rabbitmq.api.Producer
import org.apache.poi.ss.usermodel._

import scala.collection.mutable

@Singleton
class ExportCCEUtils @Inject()() extends Producer {

  /**
   * Only categories 0 and 1 get a label here; other category values fall through to the deviation
   * or indicator branches.
   */
  val objectifTypes = mutable.HashMap(0 -> "Surface", 1 -> "Production")

  /**
   * Every branch writes exactly one cell per column, even when it is empty, so later columns stay
   * aligned.
   */
  def setBricksCells(nbRow: Int, cellIterator: java.util.Iterator[Cell], obj: ScenarioObjectif,
                     indicateurs: Seq[Indicateur], mapZones: mutable.HashMap[Int, String],
                     mapCultures: mutable.HashMap[Int, String], mapConduites: mutable.HashMap[Int, String]
                    ): java.util.Iterator[Cell] = {

    // Id Impact
    if (obj.category.isDefined) {

      val objectifTypeLabel = objectifTypes.get(obj.category.get)

      if (objectifTypeLabel.isDefined) {

        cellIterator.next.setCellValue(objectifTypeLabel.get)

      } else if (obj.category.get == -1) { // Deviation case

        cellIterator.next.setCellValue("Déviation")

      } else { // Indicator case

        // Any category other than 0, 1 or -1 is treated as an indicator id; a missing indicator or
        // a nameless one gives the same marker.
        indicateurs.find( indicateur => indicateur.id == obj.category.get) match {
          case Some(indicateur) =>
            if (indicateur.name.isDefined) cellIterator.next.setCellValue(indicateur.name.get)
            else cellIterator.next.setCellValue("!indicateur introuvable!")
          case _ =>
            cellIterator.next.setCellValue("!indicateur introuvable!")
        }
      }
    } else cellIterator.next.setCellValue("")

    // Indicator number
    cellIterator.next.setCellValue(nbRow)

    // References are split by typeR; refs with any other type are ignored.
    val zonesObjectif = obj.objectifRef.filter(_.typeR == "zid")
    val culturesObjectif = obj.objectifRef.filter(_.typeR == "cid")
    val conduitesObjectif = obj.objectifRef.filter(_.typeR == "mcid")

    // Zones
    if (zonesObjectif.nonEmpty) {
      var zonesLabel = ""
      zonesObjectif.foreach( z =>
        mapZones.get(z.refid) match {
          case Some(name) => zonesLabel = zonesLabel + name + ", "
          case _ => zonesLabel = zonesLabel + "!zone introuvable!, "
        }
      )
      // dropRight(2) strips the trailing ", ", so zones A and B give "A, B, " and then "A, B".
      cellIterator.next.setCellValue(zonesLabel.dropRight(2))
    } else cellIterator.next.setCellValue("")

    // Cultures
    if (culturesObjectif.nonEmpty) {
      var culturesLabel = ""
      culturesObjectif.foreach( c =>
        mapCultures.get(c.refid) match {
          case Some(name) => culturesLabel = culturesLabel + name + ", "
          case _ => culturesLabel = culturesLabel + "!culture introuvable!, "
        }
      )
      cellIterator.next.setCellValue(culturesLabel.dropRight(2))
    } else cellIterator.next.setCellValue("")

    // Conduites
    if (conduitesObjectif.nonEmpty) {
      var conduitesLabel = ""
      conduitesObjectif.foreach( mc =>
        mapConduites.get(mc.refid) match {
          case Some(name) => conduitesLabel = conduitesLabel + name + ", "
          case _ => conduitesLabel = conduitesLabel + "!mode de conduite introuvable!, "
        }
      )
      cellIterator.next.setCellValue(conduitesLabel.dropRight(2))
    } else cellIterator.next.setCellValue("")

    cellIterator
  }

  def createCell(row: Row, col: Int, cellType: CellType, name: String, style: Option[CellStyle]): Unit = {
    val cell = row.createCell(col, cellType)
    cell.setCellValue(name)
    // When style is None, the cell keeps its default style.
    if(style.isDefined) cell.setCellStyle(style.get)
  }

  /**
   * For example, roundAt(2, 3.14159) gives s = 100, round(314.159) = 314, then 3.14.
   */
  def roundAt(p: Int, n: Double): Double = {
    val s = math pow (10, p)
    (math round n * s) / s
  }
}
