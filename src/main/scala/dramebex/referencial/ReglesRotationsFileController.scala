/*
 * Exports the Eco+ and AB rotation rules as a one-sheet xlsx workbook and returns it
 * Base64-encoded with its file name. buildExcel runs only when MODELS_DIRECTORY is set. It writes
 * the header through createRowHeader, then one row per rule, with all Eco+ rules before all AB
 * rules. Both loops share a single row counter and fill the seven columns in the header's order.
 */
package dramebex.referencial

import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.rotationRule.itf.{ReglesRotationABDao, ReglesRotationEcoDao}
import org.apache.poi.ss.usermodel.{Row, CellType}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.collection.immutable.HashMap

@Singleton
class ReglesRotationsFileController @Inject() (implicit reglesRotationEcoDao: ReglesRotationEcoDao,
                                               reglesRotationABDao: ReglesRotationABDao) {

  val modelDirectory = "MODELS_DIRECTORY"

  /**
   * Labels for the culture type codes in the fourth column, so a code of 3 becomes Cultures de
   * printemps. A code missing from this map, such as 6, is written as an empty cell.
   */
  val culturesTypes = HashMap[Int,String](
    0 -> "Toutes",
    1 -> "Têtes de rotation",
    2 -> "Pluriannuelles",
    3 -> "Cultures de printemps",
    4 -> "Cultures d'automne",
    5 -> "Légumineuses"
  )

  def buildExcel(): (String, String) = {
    sys.env.get(modelDirectory) match {
      case Some(_) => {
        val fileName = "REGLES_DE_ROTATIONS_REFERENCIAL.xlsx"
        val byteOut = new ByteArrayOutputStream()

        val workbook: XSSFWorkbook = new XSSFWorkbook()

        val reglesRotationsEco = reglesRotationEcoDao.getAll
        val reglesRotationsAB = reglesRotationABDao.getAll

        val currentSheet = workbook.createSheet("Export")
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)
        // Each list is sorted by ascending id, so rows follow rule-number order within their
        // group.
        val reglesRotationsEcoSorted = reglesRotationsEco.sortWith(_.id < _.id)
        val reglesRotationsABSorted = reglesRotationsAB.sortWith(_.id < _.id)
        // Row 0 holds the header, so this counter starts at 1. With three Eco+ rules, those rules
        // fill rows 1 to 3 and the first AB rule lands on row 4.
        var nbRow = 1;
        reglesRotationsEcoSorted.map(rEco => {
          val currentRow = currentSheet.createRow(nbRow)
          nbRow += 1
          (0 to 6).foreach(i => {
            currentRow.createCell(i)
          })

          // The iterator walks the seven cells created above in column order. Every branch below
          // calls next() exactly once, so each value stays in its own column. A branch without a
          // next() call would shift all later values one column left.
          val cellIterator = currentRow.cellIterator()
          cellIterator.next().setCellValue("Eco+")
          cellIterator.next().setCellValue(rEco.id)
          // The value has three states: true gives Ensemble, false gives Chaque, and an absent
          // value gives an empty cell.
          if (rEco.ensemble.isDefined) {
            if (rEco.ensemble.get) cellIterator.next().setCellValue("Ensemble")
            else cellIterator.next().setCellValue("Chaque")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          if (rEco.cultureType.isDefined) {
            val cultureTypeLabel = culturesTypes.get(rEco.cultureType.get)
            if (cultureTypeLabel.isDefined) cellIterator.next().setCellValue(cultureTypeLabel.get)
            else cellIterator.next().setCellValue("")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          if (rEco.toutesCultures.isDefined) {
            if (rEco.toutesCultures.get) cellIterator.next().setCellValue("Toutes les cultures")
            else cellIterator.next().setCellValue("Sélection de cultures")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          // Min and max are stored as text with a percent sign added, so a min of 20 becomes the
          // string 20%, not a numeric cell.
          if (rEco.min.isDefined) cellIterator.next().setCellValue(rEco.min.get + "%")
          else cellIterator.next().setCellValue("")
          if (rEco.max.isDefined) cellIterator.next().setCellValue(rEco.max.get + "%")
          else cellIterator.next().setCellValue("")
        })

        // AB rules are written like Eco+ rules except for the AB label in the first column. They
        // continue from the row that nbRow reached after the Eco+ loop.
        reglesRotationsABSorted.map(rAB => {
          val currentRow = currentSheet.createRow(nbRow)
          nbRow += 1
          (0 to 6).foreach(i => {
            currentRow.createCell(i)
          })

          val cellIterator = currentRow.cellIterator()
          cellIterator.next().setCellValue("AB")
          cellIterator.next().setCellValue(rAB.id)
          if (rAB.ensemble.isDefined) {
            if (rAB.ensemble.get) cellIterator.next().setCellValue("Ensemble")
            else cellIterator.next().setCellValue("Chaque")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          if (rAB.cultureType.isDefined) {
            val cultureTypeLabel = culturesTypes.get(rAB.cultureType.get)
            if (cultureTypeLabel.isDefined) cellIterator.next().setCellValue(cultureTypeLabel.get)
            else cellIterator.next().setCellValue("")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          if (rAB.toutesCultures.isDefined) {
            if (rAB.toutesCultures.get) cellIterator.next().setCellValue("Toutes les cultures")
            else cellIterator.next().setCellValue("Sélection de cultures")
          }
          else {
            cellIterator.next().setCellValue("")
          }
          if (rAB.min.isDefined) cellIterator.next().setCellValue(rAB.min.get + "%")
          else cellIterator.next().setCellValue("")
          if (rAB.max.isDefined) cellIterator.next().setCellValue(rAB.max.get + "%")
          else cellIterator.next().setCellValue("")
        })

        workbook.write(byteOut)
        // Closing a ByteArrayOutputStream does not clear its buffer, so toByteArray still returns
        // the whole workbook.
        byteOut.close()
        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)
      }

      // Only the presence of MODELS_DIRECTORY is checked and its value is never read. Without it,
      // no workbook is built.
      case None => throw new Exception("Unknown environment variable")
    }

  }

  /**
   * Writes seven string header cells in columns 0 to 6, in the same order that buildExcel fills
   * each data row.
   */
  def createRowHeader(row: Row) = {
    val cellId = row.createCell(0, CellType.STRING)
    cellId.setCellValue("Type")

    val cell2 = row.createCell(1, CellType.STRING)
    cell2.setCellValue("N° règle")

    val cell3 = row.createCell(2, CellType.STRING)
    cell3.setCellValue("Regroupement")

    val cell4 = row.createCell(3, CellType.STRING)
    cell4.setCellValue("Type de cultures")

    val cell5 = row.createCell(4, CellType.STRING)
    cell5.setCellValue("Liste cultures")

    val cellMin = row.createCell(5, CellType.STRING)
    cellMin.setCellValue("Min")

    val cellMax = row.createCell(6, CellType.STRING)
    cellMax.setCellValue("Max")
  }
}
