/*
 * Checks exportFile, which turns rows of ExportedData into the bytes of a CSV or an xlsx file
 * chosen by the type string. The xlsx export uses the typed values and formats, and any other type
 * throws.
 */
package controllers.fileExport

import java.io.ByteArrayInputStream

import fr.aquasys.daeau.export.ExportedData
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import testutil.TestApp

class XLSorCSVExportControllerTest {
  private val controller = TestApp.instance[XLSorCSVExportController]
  /**
   * The second row mixes a number formatted "#,##0", a date given as text and typed "date", and a
   * value typed "void".
   */
  private val rows = Seq(
    Seq(ExportedData(Some("code")), ExportedData(Some("volume")), ExportedData(Some("date")), ExportedData(Some("note"))),
    Seq(ExportedData(Some("P1")), ExportedData(Some(1234.5), "#,##0", "number"), ExportedData(Some("02/03/2020"), None, Some("date")),
      ExportedData(Some("x"), None, Some("void"))))

  @Test def csvHasOneLineARow(): Unit = {
    assertEquals(s"code;volume;date;note${System.lineSeparator}P1;1234.5;02/03/2020;x${System.lineSeparator}",
      new String(controller.exportFile("csv", rows)))
    // Values that contain ";" or a quote are quoted, with inner quotes doubled: 5" pipe becomes
    // "5"" pipe".
    assertEquals(s"\"P; 2\";\"5\"\" pipe\"${System.lineSeparator}",
      new String(controller.exportFile("csv", Seq(Seq(ExportedData(Some("P; 2")), ExportedData(Some("5\" pipe")))))))
  }

  @Test def xlsxHasTheHeaderThenTypedCells(): Unit = {
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(controller.exportFile("xlsx", rows))).getSheet("Export")
    assertEquals("volume", sheet.getRow(0).getCell(1).getStringCellValue)
    val row = sheet.getRow(1)
    assertEquals("P1", row.getCell(0).getStringCellValue)
    assertEquals(1234.5, row.getCell(1).getNumericCellValue, 0)
    // The "#,##0" format is attached to the cell style and does not change the stored value.
    assertEquals("#,##0", row.getCell(1).getCellStyle.getDataFormatString)
    // The date text "02/03/2020" is stored as a numeric date cell, not as a string.
    assertEquals(CellType.NUMERIC, row.getCell(2).getCellType)
    // A value typed "void" leaves no cell at all, so getCell returns null.
    assertNull(row.getCell(3))
  }

  @Test def anUnknownTypeThrows(): Unit = {
    assertThrows(classOf[Exception], () => controller.exportFile("pdf", rows))
  }
}
