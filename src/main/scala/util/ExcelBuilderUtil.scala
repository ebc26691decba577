/*
 * Writes rows of ExportedData into an Apache POI sheet, giving each cell a numeric, date or text
 * value and a style. fillWorksheet writes the first row to row 0 as a bold, centred header and
 * passes the remaining rows to setDataBookmarkInExcel, which can also write a table starting at
 * any existing cell. The header pass and the data pass share one map from column to longest
 * length, and that map is turned into column widths once all rows are written. makeCellValue takes
 * each cell's type from the data or from calculateCellType, and gets its style from
 * AquasysCellStyle.
 */
package util

import java.awt.Color
import java.text.SimpleDateFormat

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.ss.usermodel.{BorderStyle, Cell, CellStyle, CellType, FillPatternType, HorizontalAlignment, Sheet, Workbook}
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFColor}

import scala.collection.mutable
import scala.util.Try

object ExcelBuilderUtil {
  /**
   * Rows go downward from currentCell's row, and each row starts at currentCell's column. An
   * existing sheet row is reused, so cells already in it stay. colSizeMap carries lengths measured
   * earlier, such as the doubled header lengths from fillWorksheet.
   */
  def setDataBookmarkInExcel(currentCell: Cell, data: Seq[Seq[ExportedData]], ACS: AquasysCellStyle,
                             colSizeMap: Option[mutable.HashMap[Int, Int]] = None): Unit = {
    val currentSheet = currentCell.getSheet
    val firstCellIndice = currentCell.getColumnIndex
    var rowIndex = currentCell.getRowIndex
    // With no rows, one empty cell is written at the start position and no column widths are
    // changed.
    if (data.isEmpty) {
      var row = currentSheet.getRow(rowIndex)
      if (row == null) row = currentSheet.createRow(rowIndex)
      makeCellValue("", row.createCell(firstCellIndice), ACS)
    } else {
      val colSize = colSizeMap.getOrElse(new mutable.HashMap[Int, Int]())
      data.foreach(line => {
        var row = currentSheet.getRow(rowIndex)
        if (row == null) row = currentSheet.createRow(rowIndex)
        var colIndex = firstCellIndice
        line.foreach(dataCell => {
          // A "void" cell writes nothing but still takes up its column, so the later cells of the
          // line stay in their columns.
          if(!dataCell.cellType.contains("void")){
            val value = dataCell.value.getOrElse("")
            setSize(value.length, colIndex, colSize)
            makeCellValue(value, row.createCell(colIndex), ACS, dataCell.cellType, dataCell.format, dataCell.color)
          }
          colIndex += 1
        })
        rowIndex += 1
      })
      var j = firstCellIndice
      // Widths are set for column indices from the start column up to and including the first
      // row's length. A column with a page break is left as it is.
      while (j <= data.head.length) {
        if (!currentSheet.isColumnBroken(j)) {
          // The width is 300 units per character of the longest value, or 1 character for a column
          // that was never measured. A 10-character value gives 3000, and from 218 characters on
          // the product goes past the cap below.
          val newSize = colSize.getOrElse(j, 1) * 300
          currentSheet.setColumnHidden(j, false)
          // 65280 is the widest column Excel accepts
          currentSheet.setColumnWidth(j, if (newSize < 65280) newSize else 65280)
        }
        j = j + 1
      }
    }
  }

  /**
   * Keeps the largest length seen per column: lengths 4, then 9, then 6 leave 9.
   */
  private def setSize(size: Int, col: Int, colSize: mutable.HashMap[Int, Int]): Unit = {
    if (colSize.getOrElse(col, 0) < size)
      colSize(col) = size
  }

  /**
   * The first row of data must be the header; with empty data nothing is written.
   */
  def fillWorksheet(data: Seq[Seq[ExportedData]], worksheet: Sheet, workbook: Workbook, logUtil: LogUtil,
                    autosizing: Boolean = true) {
    if (data.nonEmpty) {
      var nbCols: Int = 0
      val ACS = new AquasysCellStyle(workbook)

      val firstRow = worksheet.createRow(0)
      val header = data.head
      val rest = data.tail

      logUtil.info("making headers")
      val colSize = new mutable.HashMap[Int, Int]()
      header.foreach(dataCell => {
        val cell = firstRow.createCell(nbCols)
        // A new bold font and style are created in the workbook for every header cell.
        cell.setCellStyle(setHeaderStyleCell(workbook))
        val value = dataCell.value.getOrElse("")
        // Header text counts double, so a 5-letter title reserves the width of a 10-character
        // value.
        setSize(value.length * 2, nbCols, colSize)
        setCellValue("string", value, cell)
        cell.setCellType(setHeaderTypeCell())
        nbCols += 1
      })

      //Put the data
      logUtil.info("setting data")
      // Data starts at row 1, column 0, and gets the same width map, so the widths fit both the
      // header and the data.
      val row = worksheet.createRow(1)
      val cell = row.createCell(0)
      setDataBookmarkInExcel(cell, rest, ACS, Some(colSize))
      logUtil.info("End filling rows and cells")
    }
  }

  def setHeaderStyleCell(workbook: Workbook): CellStyle = {
    val defaultFont = workbook.createFont()
    defaultFont.setBold(true)

    val cellStyle = workbook.createCellStyle()
    cellStyle.setAlignment(HorizontalAlignment.CENTER)
    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)
    cellStyle.setFont(defaultFont)

    cellStyle
  }

  def getDefaultStyle(workbook: Workbook):CellStyle = {
    val cellStyle = workbook.createCellStyle()
    cellStyle.setAlignment(HorizontalAlignment.LEFT)
    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)
    cellStyle
  }

  def setStyleCell(cellType: String, color: String, workbook: Workbook,
                   default: CellStyle, cellFormat: Option[String] = None): CellStyle = {
    // A white text cell reuses the given default style instead of adding a new style to the
    // workbook.
    if(color == "white" && cellType == "string"){
      return default
    }
    // The cast needs an XSSF workbook; a workbook whose styles are of another class fails here.
    val cellStyle = workbook.createCellStyle().asInstanceOf[XSSFCellStyle]

    cellType match {
      case "number" =>
        // With no explicit pattern, numbers show three decimals with grouping, so 1234.5 appears
        // as 1,234.500.
        val format = cellFormat.getOrElse("#,##0.000")
        cellStyle.setDataFormat(workbook.createDataFormat.getFormat(format))
        cellStyle.setAlignment(HorizontalAlignment.RIGHT)
      case "date" =>
        val format = cellFormat.getOrElse("dd/MM/yyyy")
        cellStyle.setDataFormat(workbook.createDataFormat.getFormat(format))
      case "right" =>
        cellStyle.setAlignment(HorizontalAlignment.RIGHT)
      case _ =>
        cellStyle.setAlignment(HorizontalAlignment.LEFT)
    }

    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)
    val hexaPattern = "#.*".r
    val color1 = color match {
      case "red" => new XSSFColor(new Color(254, 0, 2), null)
      case "blue" => new XSSFColor(new Color(0, 255, 255), null)
      case "green" => new XSSFColor(new Color(0, 254, 0), null)
      case "yellow" => new XSSFColor(new Color(255, 254, 0), null)
      case "orange" => new XSSFColor(new Color(255, 153, 0), null)
      case "gray" => new XSSFColor(new Color(128, 128, 128), null)
      case hexaPattern(hexaColor) => new XSSFColor(Color.decode(hexaColor.replace("#", "")), null)
      // Any other name, including "white" for a non-text type, gets an automatic colour, and the
      // check below then applies no fill at all.
      case _ =>
        val color2 = new XSSFColor(new Color(128, 128, 128), null)
        color2.setAuto(true)
        color2
    }
    if(!color1.isAuto) {
      cellStyle.setFillForegroundColor(color1)
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    }
    cellStyle
  }

  def setHeaderTypeCell(): CellType = {
    CellType.STRING
  }

  /**
   * Empty values map to BLANK. Dates are NUMERIC because a spreadsheet stores a date as a number.
   */
  def setTypeCell(cType: String, value: String): CellType = {
    if (value == "") {
      CellType.BLANK
    } else {
      cType match {
        case "number" => CellType.NUMERIC
        case "date" => CellType.NUMERIC
        case _ => CellType.STRING
      }
    }
  }

  def setCellValue(cellType: String, value: String, cell: Cell, format: Option[String] = None): Unit = {
    // An empty value or the text "[object Object]" becomes an empty string cell. A non-numeric
    // "number" throws NumberFormatException, and a date that does not match the pattern throws
    // ParseException.
    if (value.equals("") || value.equals("[object Object]")) {
      cell.setCellValue("")
    } else {
      cellType match {
        case "number" =>
          cell.setCellValue(value.toDouble)
        case "date" =>
          val formatDate = format.getOrElse("dd/MM/yyyy")
          val dateParser = new SimpleDateFormat(formatDate)
          cell.setCellValue(dateParser.parse(value))
        case _ =>
          cell.setCellValue(value)
      }
    }
  }

  /**
   * Tries the narrowest type first: "42" gives integer, while "3.5" and "2147483648" (too large
   * for Int) give number. "12/03/2020 10:15:00" gives datehour, "12/03/2020" gives date, and
   * anything else gives string.
   */
  def calculateCellType(value: String):String = {
    Try(value.toInt).toOption
      .map{_ => "integer"}
      .getOrElse(Try(value.toDouble).toOption
        .map{_ => "number"}
        .getOrElse{
          // These patterns only check the layout of the digits, so "99/99/2020" is classed as a
          // date and left to the parser.
          if(value.matches("\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d\\ \\d\\d:\\d\\d:\\d\\d"))
            "datehour"
          else if(value.matches("\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d"))
            "date"
          else
            "string"
        })
  }

  /**
   * An explicit cellType takes precedence over inference. cellFormat is both the parse pattern for
   * dates and the format passed to AquasysCellStyle.
   */
  def makeCellValue(value:String, cell:Cell, ACS:AquasysCellStyle,
                    cellType: Option[String] = None, cellFormat: Option[String] = None,
                    color: Option[String] = None):Unit = {
    // Such cells get no style from AquasysCellStyle.
    if (value.equals("") || value.equals("[object Object]")) {
      cell.setCellValue("")
    } else {
      cellType.getOrElse(calculateCellType(value)) match {
        case "number" =>
          cell.setCellStyle(ACS.getStyle("number",cellFormat,color))
          cell.setCellValue(value.toDouble)
          cell.setCellType(CellType.NUMERIC)
        case "date" =>
          cell.setCellStyle(ACS.getStyle("date",cellFormat,color))
          val dateParser = new SimpleDateFormat(cellFormat.getOrElse("dd/MM/yyyy"))
          cell.setCellValue(dateParser.parse(value))
          cell.setCellType(CellType.NUMERIC)
        case "right" =>
          cell.setCellStyle(ACS.getStyle("right",cellFormat,color))
          cell.setCellValue(value)
          cell.setCellType(CellType.STRING)
        case "datehour" =>
          cell.setCellStyle(ACS.getStyle("datehour",cellFormat,color))
          val dateParser = new SimpleDateFormat(cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss"))
          cell.setCellValue(dateParser.parse(value))
          cell.setCellType(CellType.NUMERIC)
        // Integers are still stored as doubles; only the style key differs from "number".
        case "integer" =>
          cell.setCellStyle(ACS.getStyle("integer",cellFormat,color))
          cell.setCellValue(value.toDouble)
          cell.setCellType(CellType.NUMERIC)
        case _ =>
          // Plain text with neither a format nor a colour gets no style from AquasysCellStyle.
          if(cellFormat.isEmpty && color.isEmpty) {
            cell.setCellValue(value)
          } else {
            cell.setCellStyle(ACS.getStyle("string", cellFormat, color))
            cell.setCellValue(value)
            cell.setCellType(CellType.STRING)
          }
      }
    }
  }
}
