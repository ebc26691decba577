/*
 * Exports every culture from the DAO as an in-memory .xlsx workbook, returned as a base64 string
 * with its file name. buildExcel requires MODELS_DIRECTORY to be set, lets createRowHeader write
 * eight titles into row 0, then writes one row per culture in ascending id order. Absent optional
 * fields become empty strings, and the sowing period code is turned into a label through
 * seasonsList. The column order in createRowHeader must stay in step with the order buildExcel
 * fills each row.
 */
package dramebex.referencial

import java.io.ByteArrayOutputStream
import java.util.Base64

import fr.aquasys.daeau.referentials.cultures.itf.CulturesDao
import org.apache.poi.ss.usermodel.{CellType, Row}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.collection.immutable.HashMap
import javax.inject.{Inject, Singleton}

@Singleton
class CulturesFileController @Inject()(implicit culturesDao: CulturesDao) {

  /**
   * Sowing period code to label, used for column 4; a code with no entry gives an empty cell, e.g.
   * 1 gives "Printemps" and 5 gives "".
   */
  val seasonsList: HashMap[Int, String] = HashMap(0 -> "Pluriannuelle", 1 -> "Printemps", 2 -> "Automne")
  /**
   * Name of the environment variable buildExcel checks; only its presence matters, its value is
   * never read.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
    * Build the excel file from Cultures data.
    *
    * @return a tuple of 2 strings: The file data encoded in base64 and the file name.
    */
  def buildExcel(): (String,String) = {
    // When the variable is unset nothing is read from the DAO and the method throws.
    sys.env.get(modelDirectory) match {
      case Some(_) =>
        val fileName = "CULTURES_REFERENCIAL.xlsx"
        val byteOut = new ByteArrayOutputStream()
        val workbook: XSSFWorkbook = new XSSFWorkbook()
        val cultures = culturesDao.getAll
        val currentSheet = workbook.createSheet("Export")
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)
        // Ids 7 and 2 are written as 2 on row 1, then 7 on row 2.
        val culturesSorted = cultures.sortWith(_.id < _.id)
        // Row 0 holds the header, so the first culture goes to row 1 and each later one to the
        // next row.
        var nbRow = 1
        culturesSorted.map({
          c =>
            val currentRow = currentSheet.createRow(nbRow)
            nbRow = nbRow + 1
            (0 to 7).foreach(currentRow.createCell(_))
            val cellIterator = currentRow.cellIterator()
            cellIterator.next().setCellValue(c.id)
            if (c.name.isDefined)
              cellIterator.next().setCellValue(c.name.get)
            else cellIterator.next().setCellValue("")
            if (c.teteRotation.isDefined)
              cellIterator.next().setCellValue(c.teteRotation.get.toString)
            else cellIterator.next().setCellValue("")
            if (c.legumineuse.isDefined)
              cellIterator.next().setCellValue(c.legumineuse.get.toString)
            else cellIterator.next().setCellValue("")
            // A code that is present but unknown to seasonsList is exported the same way as a
            // missing one.
            if (c.periodeSemence.isDefined) {
              val periodeLabel = seasonsList.get(c.periodeSemence.get)
              if (periodeLabel.isDefined)
                cellIterator.next().setCellValue(periodeLabel.get)
              else cellIterator.next().setCellValue("")
            }
            else cellIterator.next().setCellValue("")
            if (c.referentiel.isDefined)
              cellIterator.next().setCellValue(c.referentiel.get.toString)
            else cellIterator.next().setCellValue("")
            if (c.usermaj.isDefined)
              cellIterator.next().setCellValue(c.usermaj.get)
            else cellIterator.next().setCellValue("")
            if (c.datemaj.isDefined)
              cellIterator.next().setCellValue(c.datemaj.get.toString("dd/MM/yyyy HH:mm"))
            else cellIterator.next().setCellValue("")
        })
        // Serialises the whole workbook into the byte buffer before it is base64 encoded.
        workbook.write(byteOut)
        byteOut.close()
        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)
      case _ =>
        throw new Exception("Unknown environment variable")
    }

  }

  /**
    * Build the row header of the excel file.
    *
    * @param row the row concern
    */
  def createRowHeader(row: Row): Unit = {
    val cellId = row.createCell(0, CellType.STRING)
    cellId.setCellValue("Code")

    val cellName = row.createCell(1, CellType.STRING)
    cellName.setCellValue("Nom")

    val cellTete = row.createCell(2, CellType.STRING)
    cellTete.setCellValue("Tête de rotation")

    val cellLegu = row.createCell(3, CellType.STRING)
    cellLegu.setCellValue("Légumineuse")

    val cellPeriode = row.createCell(4, CellType.STRING)
    cellPeriode.setCellValue("Période de semis")

    val cellRef = row.createCell(5, CellType.STRING)
    cellRef.setCellValue("Référentiel")

    val cellUser = row.createCell(6, CellType.STRING)
    cellUser.setCellValue("Utilisateur")

    val cellDate = row.createCell(7, CellType.STRING)
    cellDate.setCellValue("Date de modification")
  }

}
