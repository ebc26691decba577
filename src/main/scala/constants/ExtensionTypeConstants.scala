package constants

/** Export types of the model files, and the postfix of a filled model's default name. */
object ExtensionTypeConstants {
  val ZIP_FOR_JASPER = "zip"
  val EXTENSION_TYPE_EXCEL_XLS = "xls"
  val EXTENSION_TYPE_EXCEL_XLSX = "xlsx"
  val EXTENSION_TYPE_EXCEL_XLSM = "xlsm"
  val EXTENSION_TYPE_WORD = "docx"
  val EXPORTED_POSTFIX = "_export"
}
