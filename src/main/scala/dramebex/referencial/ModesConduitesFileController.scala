/*
 * Exports every driving mode from the DAO as an .xlsx workbook, returned as a base64 string with
 * its file name. buildExcel needs MODELS_DIRECTORY to be set, has createRowHeader write six titles
 * into row 0, and fills one row per mode sorted by id. The parent code is shown as a label from
 * parents, and absent optional fields become empty strings. Header order and fill order must match
 * column for column.
 */
package dramebex.referencial

import java.io.ByteArrayOutputStream
import java.util.Base64

import fr.aquasys.daeau.referentials.drivingMode.itf.ModesConduitesDao
import org.apache.poi.ss.usermodel.{CellType, Row}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.collection.immutable.HashMap
import javax.inject.{Inject, Singleton}

@Singleton
class ModesConduitesFileController @Inject()(implicit modesConduitesDao: ModesConduitesDao) {

  /**
   * Parent code to label for column 2; e.g. 3 gives "Econome", while 0 or 6 have no entry and give
   * an empty cell.
   */
  val parents: HashMap[Int, String] = HashMap(1 -> "Intensif", 2 -> "Raisonné", 3 -> "Econome", 4 -> "Econome +", 5 -> "AB")
  /**
   * buildExcel tests only that this variable exists; its value is not used.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
    * Build the excel file from ModesConduites data.
    *
    * @return a tuple of 2 strings: The file data encoded in base64 and the file name.
    */
  def buildExcel(): (String,String) = {
    sys.env.get(modelDirectory) match {
      case Some(_) =>
        val fileName = "MODES_DE_CONDUITES_REFERENCIAL.xlsx"
        val byteOut = new ByteArrayOutputStream()
        val workbook: XSSFWorkbook = new XSSFWorkbook()
        val modesConduites = modesConduitesDao.getAll
        val currentSheet = workbook.createSheet("Export")
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)
        // Sorted ascending by id, so ids 5 and 3 appear as 3 on row 1 and 5 on row 2.
        val modesConduitesSorted = modesConduites.sortWith(_.id < _.id)
        var nbRow = 1
        modesConduitesSorted.map({
          mc =>
            val currentRow = currentSheet.createRow(nbRow)
            nbRow = nbRow + 1
            (0 to 5).foreach(currentRow.createCell(_))
            val cellIterator = currentRow.cellIterator()
            cellIterator.next().setCellValue(mc.id)
            if (mc.name.isDefined)
              cellIterator.next().setCellValue(mc.name.get)
            else cellIterator.next().setCellValue("")
            // Present but unmapped codes are written as empty, the same as a missing parent.
            if (mc.parent.isDefined) {
              val parentLabel = parents.get(mc.parent.get)
              if (parentLabel.isDefined)
                cellIterator.next().setCellValue(parentLabel.get)
              else cellIterator.next().setCellValue("")
            } else cellIterator.next().setCellValue("")
            if (mc.referentiel.isDefined)
              cellIterator.next().setCellValue(mc.referentiel.get.toString)
            else cellIterator.next().setCellValue("")
            if (mc.usermaj.isDefined)
              cellIterator.next().setCellValue(mc.usermaj.get)
            else cellIterator.next().setCellValue("")
            if (mc.datemaj.isDefined)
              cellIterator.next().setCellValue(mc.datemaj.get.toString("dd/MM/yyyy HH:mm"))
            else cellIterator.next().setCellValue("")
        })
        // The workbook is serialised into the in-memory buffer, whose bytes are then base64
        // encoded.
        workbook.write(byteOut)
        byteOut.close()
        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)
      case _ =>
        // Thrown before any DAO access when MODELS_DIRECTORY is not set.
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

    val cellParent = row.createCell(2, CellType.STRING)
    cellParent.setCellValue("Parent")

    val cellRef = row.createCell(3, CellType.STRING)
    cellRef.setCellValue("Référentiel")

    val cellUser = row.createCell(4, CellType.STRING)
    cellUser.setCellValue("Utilisateur")

    val cellDate = row.createCell(5, CellType.STRING)
    cellDate.setCellValue("Date de modification")
  }

}
