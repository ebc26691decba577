package dramebex

import java.io.ByteArrayInputStream
import java.util.Base64

import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._

/** An export's answer {"fileName","content"}: its file name and its sheets, as their cells show (formats applied). */
object Xlsx {
  def read(answer: String): (String, Seq[(String, Seq[Seq[String]])]) = {
    val json = Json.parse(answer)
    val workbook = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder.decode((json \ "content").as[String])))
    val format = new DataFormatter()
    ((json \ "fileName").as[String], workbook.asScala.toSeq.map(sheet =>
      sheet.getSheetName -> sheet.asScala.toSeq.map(row => (0 until row.getLastCellNum).map(i => format.formatCellValue(row.getCell(i))))))
  }
}
