/*
 * Builds and caches Apache POI cell styles for one workbook, keyed by cell kind, data format and
 * optional fill color. getStyle composes the key, returns the cached style or creates one, sets
 * alignment and format for the kind, lets putStyleColor add the fill, then stores it in the map,
 * which callers may pass in to share.
 */
package util

import org.apache.poi.ss.usermodel._

import scala.collection.mutable

case class AquasysCellStyle(wb: Workbook,
                            styles: mutable.HashMap[String, CellStyle] = new collection.mutable.HashMap[String, CellStyle]()) {

  /**
   * The key is the kind, then the format or the kind's default, then ":color" when a color is
   * given; for example, "number" with no format and Some("red") gives "number:0.000:red".
   * getOrElse takes its default by name, so a style is only created and stored on a miss, and
   * repeated calls return the same CellStyle instance.
   */
  def getStyle(cellType: String, cellFormat: Option[String], color: Option[String] = None): CellStyle = {
    val colorPattern = color.map(":" + _).getOrElse("")
    cellType match {
      case "number" =>
        styles.getOrElse("number:" + cellFormat.getOrElse("0.000") + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          c.setAlignment(HorizontalAlignment.RIGHT)
          c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("0.000")))
          putStyleColor(c, color)
          styles.put("number:" + cellFormat.getOrElse("0.000") + colorPattern, c)
          c
        })
      case "date" =>
        styles.getOrElse("date:" + cellFormat.getOrElse("dd/MM/yyyy")  + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("dd/MM/yyyy")))
          putStyleColor(c, color)
          styles.put("date:" + cellFormat.getOrElse("dd/MM/yyyy") + colorPattern, c)
          c
        })
      case "right" =>
        styles.getOrElse("right" + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          c.setAlignment(HorizontalAlignment.RIGHT)
          putStyleColor(c, color)
          styles.put("right" + colorPattern, c)
          c
        })
      case "datehour" =>
        styles.getOrElse("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss")  + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss")))
          putStyleColor(c, color)
          styles.put("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss") + colorPattern, c)
          c
        })
      case "integer" =>
        styles.getOrElse("integer" + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          c.setAlignment(HorizontalAlignment.RIGHT)
          putStyleColor(c, color)
          styles.put("integer" + colorPattern, c)
          c
        })
      // Any other kind gets a plain style with only the optional fill, keyed by the kind name
      // itself; cellFormat is ignored here.
      case _ =>
        styles.getOrElse(cellType + colorPattern, {
          val c: CellStyle = wb.createCellStyle()
          putStyleColor(c, color)
          styles.put(cellType + colorPattern, c)
          c
        })
    }
  }

  /**
   * With None the style is left without a fill. Several names share one index, for example blue,
   * cyan and lightblue all give LIGHT_BLUE. Any name not listed still gets a solid white fill.
   */
  private def putStyleColor(style: CellStyle, color: Option[String]): Unit = {
    if (color.isDefined) {
      val index: Short = color.get match {
        case "lightyellow" => IndexedColors.GOLD.getIndex
        case "orange" => IndexedColors.ORANGE.getIndex
        case "yellow" => IndexedColors.YELLOW.getIndex
        case "indianred" => IndexedColors.DARK_RED.getIndex
        case "lightgreen" => IndexedColors.LIGHT_GREEN.getIndex
        case "red" => IndexedColors.RED.getIndex
        case "blue" => IndexedColors.LIGHT_BLUE.getIndex
        case "cyan" => IndexedColors.LIGHT_BLUE.getIndex
        case "gray" => IndexedColors.GREY_40_PERCENT.getIndex
        case "black" => IndexedColors.BLACK.getIndex
        case "green" => IndexedColors.GREEN.getIndex
        case "whitesmoke" => IndexedColors.GREY_25_PERCENT.getIndex
        case "lightblue" => IndexedColors.LIGHT_BLUE.getIndex
        case "lightcyan" => IndexedColors.LIGHT_TURQUOISE.getIndex
        case "magenta" => IndexedColors.BROWN.getIndex
        case "darkmagenta" => IndexedColors.DARK_RED.getIndex
        case "darkblue" => IndexedColors.BLUE.getIndex
        case _ => IndexedColors.WHITE.getIndex
      }
      style.setFillForegroundColor(index)
      // The foreground color only shows once a fill pattern is set, so the solid pattern is
      // applied together with it.
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    }
  }
}
