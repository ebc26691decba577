/*
 * Calls exportToFile directly to check that csv data is written under the upload directory with
 * its cells cleaned and quoted, that an xlsx request throws, and that a message lacking fields
 * gets error 400.
 */
package controllers

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import testutil.TestApp
import org.junit.Test
import play.api.libs.json.Json

class ExportFileControllerTest {
  private val controller = TestApp.instance[ExportFileController]

  private def cell(value: String) = Json.obj("value" -> value)

  @Test def writesTheCsvUnderTheUploadDirectory(): Unit = {
    val dir = TestApp.directory("UPLOAD_DIRECTORY")
    // Edge cells: an object without a value and the text [object Object] both become a single
    // space, the padded 10 is trimmed and the newline in a\nb turns into a space.
    val data = Json.arr(Json.arr(cell("code"), cell("name"), Json.obj()), Json.arr(cell(" 10 "), cell("a\nb"), cell("[object Object]")),
      Json.arr(cell("11"), cell("Puits; nord"), cell("5\" pipe")))
    val answer = controller.exportToFile(Json.obj("filePath" -> "out.csv", "fileType" -> "csv", "data" -> data), Map(), "", "admin")
    assertEquals(Json.obj("filePath" -> "out.csv"), Json.parse(answer))
    // a value holding the separator or a quote is quoted, so that the columns stay
    assertEquals(s"code;name; ${System.lineSeparator}10;a b; ${System.lineSeparator}11;\"Puits; nord\";\"5\"\" pipe\"${System.lineSeparator}",
      new String(Files.readAllBytes(new File(dir, "out.csv").toPath)))
  }

  @Test def anUnknownFileTypeThrowsAndBadInputIsA400(): Unit = {
    val message = Json.obj("filePath" -> "out.xlsx", "fileType" -> "xlsx", "data" -> Json.arr())
    assertEquals("Not implemented", assertThrows(classOf[Exception], () => controller.exportToFile(message, Map(), "", "")).getMessage)
    assertEquals(400, (Json.parse(controller.exportToFile(Json.obj("filePath" -> "x"), Map(), "", "")) \ "error").as[Int])
  }
}
