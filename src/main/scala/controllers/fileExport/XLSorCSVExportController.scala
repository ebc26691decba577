package controllers.fileExport

import java.io.ByteArrayOutputStream
import javax.inject.Inject

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import util.{ExcelBuilderUtil, StringUtil}

/** Builds an export file from rows of cells, row 0 being the header. */
class XLSorCSVExportController @Inject()(implicit logUtil: LogUtil) {

  /** The bytes of a CSV ("csv") or of an xlsx workbook ("xlsx", "xlsm"); another type throws. */
  def exportFile(exportType: String, data: Seq[Seq[ExportedData]]): Array[Byte] = exportType match {
    case "csv" => csvExport(data)
    case "xlsx" | "xlsm" => xlsExport(data)
    case _ => throw new Exception("Unknown export type : " + exportType)
  }

  /** Cells separated by ";", rows by the line separator; a blank or "[object Object]" value is one space. */
  private def csvExport(data: Seq[Seq[ExportedData]]): Array[Byte] =
    data.map(_.map(_.value.map(v => if (v != "[object Object]") v.trim else "").filter(_.nonEmpty).getOrElse(" ")
      .replace("\n", " ").replace("\r", " ")).map(StringUtil.csvCell).mkString(";") + System.lineSeparator()).mkString.getBytes

  private def xlsExport(data: Seq[Seq[ExportedData]]): Array[Byte] = {
    val byteOut = new ByteArrayOutputStream()
    val workbook = new SXSSFWorkbook()
    ExcelBuilderUtil.fillWorksheet(data, workbook.createSheet("Export"), workbook, logUtil)
    workbook.write(byteOut)
    byteOut.close()
    workbook.dispose()
    byteOut.toByteArray
  }
}
