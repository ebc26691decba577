/*
 * Checks the AEP export of a qualitometer. The setup links station 09634X0004 to a distribution
 * unit, to three network rows and to an operator whose contract has ended. The controller answers
 * a JSON string whose file part carries the name, the extension and the Base64 content. The tests
 * read fixed columns of the CSV line and check the 400 answers for a bad input or model type.
 */
package controllers.fileExport

import java.util.Base64

import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp

class AEPExportControllerTest {
  private val controller = TestApp.instance[AEPExportController]

  @Before def insert(): Unit = {
    Seq("qualitometres WHERE codequalitometre = 9634", "communes WHERE codecommune = '96340'", "aep_udi WHERE identifiant = 'UDI9634'",
      "lien_stations WHERE idstation = 'UDI9634'", "reseaux WHERE codereseau IN (9634, 9635)",
      "lien_qualito_reseaux WHERE codequalitometre IN (9634, 9635)",
      "lien_qualito_intervenants WHERE codequalitometre = 9634", "intervenants WHERE codeintervenant = 9634").foreach(t => TestApp.update("DELETE FROM " + t))
    // Station type 6 and the creation date come back as SOURCE [6] and 07/03/2019.
    TestApp.update("""INSERT INTO qualitometres (codequalitometre, codebss, nom, codecommune, typestation, datecreation)
      VALUES (9634, '09634X0004', 'Captage 9634', '96340', '6', '2019-03-07')""")
    TestApp.update("INSERT INTO communes (codecommune, nom) VALUES ('96340', 'Sourceville')")
    TestApp.update("INSERT INTO aep_udi (identifiant, nom) VALUES ('UDI9634', 'UDI du Moulin')")
    // The distribution unit is linked to the station through its codebss, not its numeric id.
    TestApp.update("INSERT INTO lien_stations (idstation, idstationliee, typestation, typestationliee) VALUES ('UDI9634', '09634X0004', 6, 3)")
    // The station's latest network is 9634; another station's is more recent.
    TestApp.update("INSERT INTO reseaux (codereseau, libelle) VALUES (9634, 'Réseau 9634'), (9635, 'Réseau 9635')")
    // An operator whose contract has ended
    TestApp.update("INSERT INTO intervenants (codeintervenant, nom) VALUES (9634, 'Ancien exploitant')")
    // The contract ended on 2020-06-30, so the operator columns 37 to 39 are written as single
    // spaces.
    TestApp.update("INSERT INTO lien_qualito_intervenants VALUES (9634, 9634, NULL, 4, '1234', '2015-01-01', '2020-06-30')")
    // Station 9634 has network 9635 from 2018 and network 9634 from 2020, while station 9635's own
    // link starts in 2021. Columns 31 and 32 still show Réseau 9634, because only this station's
    // start dates are compared.
    TestApp.update("INSERT INTO lien_qualito_reseaux VALUES (9634, 9635, '2018-01-01', null), (9634, 9634, '2020-01-01', null), (9635, 9635, '2021-01-01', null)")
  }

  /**
   * stationId is 0 while the station data come from the rows above; the result file name is given
   * without an extension.
   */
  private def export(model: String): JsValue = Json.parse(controller.export(Json.obj("user" -> "admin", "stationId" -> "0",
    "stationType" -> "quality", "filenameModelExport" -> model, "resultFileName" -> "aep_9634"), Map(), "", ""))

  @Test def writesAQualitometerALineWithItsDistributionUnit(): Unit = {
    val file = export("aep.csv") \ "file"
    assertEquals("aep_9634.csv", (file \ "filename").as[String])
    // The test relies on the export ending its lines with the platform's line separator.
    val lines = new String(Base64.getDecoder.decode((file \ "content").as[String]), "UTF-8").split(System.lineSeparator).toSeq
    assertEquals(43, lines.head.split(";").length)
    val line = lines.find(_.contains("09634X0004")).get.split(";").toSeq
    assertEquals(Seq("UDI du Moulin", "UDI9634", "9634", "09634X0004", "Captage 9634", "SOURCE [6]", "07/03/2019", "96340", "Sourceville"),
      Seq(6, 7, 8, 9, 10, 13, 14, 27, 28).map(line))
    assertEquals(Seq("Réseau 9634", "9634"), Seq(31, 32).map(line))
    assertEquals(Seq(" ", " ", " "), Seq(37, 38, 39).map(line))
  }

  @Test def answers400ForABadInputOrType(): Unit = {
    // A body holding only the user gives an error field of 400.
    assertEquals(400, (Json.parse(controller.export(Json.obj("user" -> "admin"), Map(), "", "")) \ "error").as[Int])
    assertEquals(400, (export("aep.pdf") \ "error").as[Int])
    // An xlsm model is answered with the xlsx extension.
    assertEquals("xlsx", (export("aep.xlsm") \ "file" \ "extension").as[String])
  }
}
