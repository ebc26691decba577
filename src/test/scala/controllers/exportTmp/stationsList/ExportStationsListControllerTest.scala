/*
 * Checks the station list export. The controller takes the stations named in the parameters,
 * whatever their type, and writes one CSV line per station under a single header into
 * EXPORT_DIRECTORY/tmp. It returns the file name. An empty list, or a file name that climbs out of
 * the folder, makes it throw instead.
 */
package controllers.exportTmp.stationsList

import java.io.File
import java.nio.file.Files

import fr.aquasys.daeau.export.exportTmp.ExportTmp
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp

import scala.jdk.CollectionConverters._
import scala.util.Try

class ExportStationsListControllerTest {
  private val controller = TestApp.instance[ExportStationsListController]

  @Before def clean(): Unit = {
    Seq("piezometres WHERE codepiezometre = 9810", "qualitometres WHERE codequalitometre = 9811", "communes WHERE codecommune = '98100'")
      .foreach(t => TestApp.update("DELETE FROM " + t))
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss, nom, x, y, typeprojection, codecommune) VALUES (9810, '09810X0001', 'Forage 9810', 1.5, 2.25, 26, '98100')")
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom, codecommune) VALUES (9811, '09811X0001', 'Source 9811', '98100')")
    TestApp.update("INSERT INTO communes (codecommune, nom) VALUES ('98100', 'Valfleury')")
    TestApp.directory("EXPORT_DIRECTORY")
  }

  /**
   * Every call asks for CSV; only the station list and the file name vary.
   */
  private def export(stations: JsValue, fileName: String): String = controller.exportStationsList(ExportTmp(9810, "stationsList",
    Some(Json.obj("exportStations" -> stations, "fileName" -> fileName, "fileType" -> "csv").toString), 2, None, None, DateTime.now, None), 9810)

  @Test def writesOneLinePerStationUnderAHeaderOfAsManyColumns(): Unit = {
    val stations = Json.arr(Json.obj("id" -> 9810, "stationType" -> "piezometry"), Json.obj("id" -> 9811, "stationType" -> "quality"))
    // The returned name is the requested one plus the extension of the file type.
    assertEquals("stations_9810.csv", export(stations, "stations_9810"))
    val lines = Files.readAllLines(new File(sys.env("EXPORT_DIRECTORY"), "tmp/stations_9810.csv").toPath).asScala.toSeq
    // The body is sorted because only the header's place is fixed. The qualitometer has no
    // coordinates or projection, so those cells hold a single space. Both stations share commune
    // 98100, named Valfleury.
    assertEquals(Seq("Code;Nom;X;Y;Projection;Code commune;Commune", "09810X0001;Forage 9810;1.5;2.25;26;98100;Valfleury",
      "09811X0001;Source 9811; ; ; ;98100;Valfleury"), lines.head +: lines.tail.sorted)
  }

  @Test def failsWithoutStationsOrOutsideTheExportFolder(): Unit = {
    // An empty station array throws with the message Nothing to export.
    assertEquals("Nothing to export", Try(export(Json.arr(), "none_9810")).failed.get.getMessage)
    // A name starting with ../ is refused with Bad input, and the next assertion checks that no
    // file was written beside the tmp folder.
    assertEquals("Bad input", Try(export(Json.arr(Json.obj("id" -> 9810, "stationType" -> "piezometry")), "../out_9810")).failed.get.getMessage)
    assertFalse(new File(sys.env("EXPORT_DIRECTORY"), "out_9810.csv").exists())
  }
}
