/*
 * Exports every indicator from the DAO as an .xlsx workbook built in memory and returned as a
 * base64 string with its file name. buildExcel fails unless MODELS_DIRECTORY is set, writes the
 * five column titles through createRowHeader, then one row per indicator sorted by id. Missing
 * optional values are written as empty strings.
 */
package dramebex.referencial

import java.io.ByteArrayOutputStream
import java.util.Base64

import fr.aquasys.daeau.referentials.indicator.itf.IndicateursDao
import fr.aquasys.daeau.referentials.indicator.model.Indicateurs
import org.apache.poi.ss.usermodel.{CellType, Row}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import javax.inject.{Inject, Singleton}

@Singleton
class IndicateursFileController @Inject()(implicit indicateursDao: IndicateursDao) {

  /**
   * Only checked for presence by buildExcel; its value is ignored.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
    * Build the excel file from Indicateurs data.
    *
    * @return a tuple of 2 strings: The file data encoded in base64 and the file name.
    */
  def buildExcel(): (String,String) = {
    sys.env.get(modelDirectory) match {
      case Some(_) =>

        val fileName = "INDICATEURS_REFERENCIAL.xlsx"
        val byteOut = new ByteArrayOutputStream()
        val workbook: XSSFWorkbook = new XSSFWorkbook()
        val indicateurs = indicateursDao.getAll
        val currentSheet = workbook.createSheet("Export")
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)
        // Ascending id order; with ids 4, 1, 9 the rows 1 to 3 hold 1, 4, 9.
        val indicateursSorted = indicateurs.sortWith(_.id < _.id)
        // Starts at 1 because createRowHeader has filled row 0.
        var nbRow = 1
        indicateursSorted.map({
          i: Indicateurs =>
            val currentRow = currentSheet.createRow(nbRow)
            nbRow = nbRow + 1
            (0 to 4).foreach(currentRow.createCell(_))
            val cellIterator = currentRow.cellIterator()
            cellIterator.next().setCellValue(i.id)
            if (i.name.isDefined)
              cellIterator.next().setCellValue(i.name.get)
            else cellIterator.next().setCellValue("")
            if (i.referentiel.isDefined)
              cellIterator.next().setCellValue(i.referentiel.get.toString)
            else cellIterator.next().setCellValue("")
            if (i.usermaj.isDefined)
              cellIterator.next().setCellValue(i.usermaj.get)
            else cellIterator.next().setCellValue("")
            if (i.datemaj.isDefined)
              cellIterator.next().setCellValue(i.datemaj.get.toString("dd/MM/yyyy HH:mm"))
            else cellIterator.next().setCellValue("")
        })
        // Writes the finished workbook into memory; its bytes are then base64 encoded and paired
        // with the fixed file name.
        workbook.write(byteOut)
        byteOut.close()
        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)
      case _ =>
        // Raised when MODELS_DIRECTORY is absent, before any data is read.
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

    val cellRef = row.createCell(2, CellType.STRING)
    cellRef.setCellValue("Référentiel")

    val cellUser = row.createCell(3, CellType.STRING)
    cellUser.setCellValue("Utilisateur")

    val cellDate = row.createCell(4, CellType.STRING)
    cellDate.setCellValue("Date de modification")
  }

}
