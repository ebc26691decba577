/*
 * Exports every zone as a one-sheet xlsx workbook and returns its Base64-encoded bytes with the
 * file name. buildExcel runs only when MODELS_DIRECTORY is set. It writes the header through
 * createRowHeader, then one five-column row per zone in ascending id order.
 */
package dramebex.referencial

import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.zone.itf.ZonesDao
import org.apache.poi.ss.usermodel.{Row, CellType}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@Singleton
class ZonesFileController @Inject() (implicit zonesDao: ZonesDao) {
  val modelDirectory = "MODELS_DIRECTORY"

  def buildExcel(): (String, String) = {
    sys.env.get(modelDirectory) match {
      case Some(_) => {
        val fileName = "ZONES_REFERENCIAL.xlsx"
        val byteOut = new ByteArrayOutputStream()

        val workbook: XSSFWorkbook = new XSSFWorkbook()

        val zones = zonesDao.getAll

        val currentSheet = workbook.createSheet("Export")
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)
        val zonesSorted = zones.sortWith(_.id < _.id)
        var nbRow = 1;
        zonesSorted.map(z => {
          val currentRow = currentSheet.createRow(nbRow)
          nbRow += 1
          (0 to 4).foreach(i => {
            currentRow.createCell(i)
          })

          // Each of the five cells created above gets exactly one next() call, whichever branch
          // runs. An absent optional field therefore leaves an empty string instead of shifting
          // later columns.
          val cellIterator = currentRow.cellIterator()
          cellIterator.next().setCellValue(z.id)
          if (z.name.isDefined) cellIterator.next().setCellValue(z.name.get)
          else cellIterator.next().setCellValue("")
          if (z.referentiel.isDefined) cellIterator.next().setCellValue(z.referentiel.get.toString)
          else cellIterator.next().setCellValue("")
          if (z.usermaj.isDefined) cellIterator.next().setCellValue(z.usermaj.get)
          else cellIterator.next().setCellValue("")
          // The modification date is written as text with the pattern dd/MM/yyyy HH:mm, meaning
          // day, month, four-digit year and 24-hour time, so the cell does not hold a spreadsheet
          // date.
          if (z.datemaj.isDefined) cellIterator.next().setCellValue(z.datemaj.get.toString("dd/MM/yyyy HH:mm"))
          else cellIterator.next().setCellValue("")
        })

        workbook.write(byteOut)
        byteOut.close()
        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)
      }

      // Only the absence of the environment variable matters here, and its value is never used. In
      // that case the export ends with this exception.
      case None => throw new Exception("Unknown environment variable")
    }

  }

  def createRowHeader(row: Row) = {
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
