/*
 * Tests exportEvolution, the CSV comparing contamination trends of catchment points. The @Before
 * method seeds two catchments and their points, qualitometers, trends, users with their
 * habilitations, the admin's thresholds, and samples with analyses for qualitometer 9101. export()
 * calls the handler as a given user and decodes the base64 CSV into rows. The first test traces
 * the statistics of CAP9001. The second checks which rows remain by habilitation and filter, and
 * the last checks the error answers.
 */
package catchment

import java.util.Base64

import catchment.controller.CatchmentController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.TestApp
import testutil.TestApp.update

class CatchmentControllerTest {
  private val controller = TestApp.instance[CatchmentController]

  /**
   * usedCriteria 1 over 2022–2023, compared with 2019.
   */
  private val params = Json.obj("exportType" -> "csv", "usedCriteria" -> 1, "startDate" -> "2022-01-01T00:00:00",
    "endDate" -> "2023-12-31T00:00:00", "compareStartDate" -> "2019-01-01T00:00:00", "compareEndDate" -> "2019-12-31T00:00:00")

  @Before def rows(): Unit = {
    Seq("aep_captages", "aep_captages_points", "aep_captages_sdages").foreach(t => update(s"DELETE FROM $t WHERE idcaptage BETWEEN 9001 AND 9002"))
    Seq("aep_captages_tendances", "qualitometres", "prelevements", "chroniques_analyses")
      .foreach(t => update(s"DELETE FROM $t WHERE codequalitometre BETWEEN 9101 AND 9103"))
    Seq("utilisateurs", "utilisateurs_habilitations", "utilisateurs_stations", "aep_captages_parametrage")
      .foreach(t => update(s"DELETE FROM $t WHERE login LIKE 'catchment9%'"))
    update("DELETE FROM seuils_parametres WHERE codeseuil = 9001")
    update("DELETE FROM departements WHERE code LIKE 'D900%'")

    update("INSERT INTO departements VALUES ('D9001', 'Aveyron')")
    update("""INSERT INTO aep_captages (idcaptage, code, nom, departement, codeme) VALUES
      (9001, 'CAP9001', 'Captage des Sources', 'D9001', 'ME9001'), (9002, 'CAP9002', 'Captage du Lac', 'D9002', 'ME9002')""")
    // Catchment 9001 has a main point F1 and a secondary point F3. The only point of 9002 has no
    // main flag.
    update("""INSERT INTO aep_captages_points VALUES ('9001', '09001X0001/F1', true), ('9001', '09001X0003/F3', false),
      ('9002', '09002X0002/F2', null)""")
    // The SDAGE of 9002 ended in 2015, so useActiveSDAGE keeps only 9001.
    update("INSERT INTO aep_captages_sdages VALUES (9001, '01/01/2022', '31/12/2099'), (9002, '01/01/2010', '31/12/2015')")
    update("""INSERT INTO qualitometres (codequalitometre, codebss, x, y, typeprojection) VALUES
      (9101, '09001X0001', 630000, 6360000, 26), (9102, '09002X0002', null, null, null), (9103, '09001X0003', null, null, null)""")
    update("""INSERT INTO aep_captages_tendances VALUES (9101, 'MANN_KENDALL', '1340', '01/01/2023', 1.2, -1),
      (9101, 'MANN_KENDALL', '1340', '01/01/2024', 2.5, 0.8), (9101, 'MANN_KENDALL', '1107,1208', '01/01/2024', 0.1, -0.5)""")
    // The admin and two users have no habilitations by default. The inserts below give
    // catchment9all both, catchment9own only CATCHMENT, and catchment9none only CATCHMENT_ALL.
    update("INSERT INTO utilisateurs (login, admin) VALUES ('catchment9admin', '1'), ('catchment9all', '0'), ('catchment9own', '0'), ('catchment9none', '0')")
    update("""INSERT INTO utilisateurs_habilitations VALUES ('catchment9all', 'CATCHMENT'), ('catchment9all', 'CATCHMENT_ALL'),
      ('catchment9own', 'CATCHMENT'), ('catchment9none', 'CATCHMENT_ALL')""")
    update("INSERT INTO utilisateurs_stations VALUES ('catchment9own', 'catchment', '9001')")
    // Admin settings: nitrate threshold 50, pesticide thresholds 0.1 and 0.5, specific threshold
    // set 9001, pesticides 1107 and 1208, and producer 9999 excluded.
    update("""INSERT INTO aep_captages_parametrage (login, seuilnitrates, seuilpesticides1, seuilpesticides2, seuilspecifique, methodelq,
      pesticides, producteursexclus) VALUES ('catchment9admin', 50, 0.1, 0.5, '9001', 1, '{1107,1208}', '{9999}')""")
    // Threshold set 9001 gives 1208 its own limit of 0.45.
    update("INSERT INTO seuils_parametres (codeseuil, codeparametre, seuil1) VALUES (9001, '1208', 0.45)")
    // samples of the qualitometer 9101: four in the period, two in the comparison period, and three that the filters leave out
    update("""INSERT INTO prelevements (codequalitometre, numprelevement, datedebut, codesupportprincipal, codeproducteurprincipal) VALUES
      (9101, 1, '01/03/2022', '3', 1), (9101, 2, '01/09/2022', '3', 1), (9101, 3, '01/03/2023', '3', 1), (9101, 4, '01/09/2023', '3', 1),
      (9101, 5, '01/03/2019', '3', 1), (9101, 6, '01/09/2019', '3', 1),
      (9101, 7, '01/06/2022', '3', 9999), (9101, 8, '01/06/2022', '6', 1), (9101, 9, '01/06/2022', '3', 1)""")
    // Sample 7 comes from the excluded producer 9999. Sample 8 differs by support ('6') and sample
    // 9 by measure status ('1'). Code '10' with a limitequantification marks a result under the
    // LQ.
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, codeparametre, resultat, coderemarque, limitequantification, statutmesure) VALUES
      (9101, 1, '1340', 40, '1', null, '3'), (9101, 1, '1107', 0.05, '1', null, '3'), (9101, 1, '1208', 0.2, '1', null, '3'),
      (9101, 2, '1340', 60, '1', null, '3'), (9101, 2, '1107', 0.02, '10', 0.02, '3'), (9101, 2, '1208', 0.5, '1', null, '3'),
      (9101, 3, '1340', 55, '1', null, '3'), (9101, 3, '1107', 0.3, '1', null, '3'), (9101, 3, '1208', 0.4, '1', null, '3'),
      (9101, 4, '1340', 2, '10', 2, '3'), (9101, 4, '1107', 0.02, '10', 0.02, '3'), (9101, 4, '1208', 0.02, '10', 0.02, '3'),
      (9101, 5, '1340', 30, '1', null, '3'), (9101, 5, '1107', 0.1, '1', null, '3'), (9101, 5, '1208', 0.1, '1', null, '3'),
      (9101, 6, '1340', 45, '1', null, '3'), (9101, 6, '1208', 0.2, '1', null, '3'),
      (9101, 7, '1340', 400, '1', null, '3'), (9101, 8, '1340', 300, '1', null, '3'), (9101, 9, '1340', 200, '1', null, '1')""")
  }

  /** The rows of the CSV that the export answers, header first. */
  private def export(user: String, extra: JsObject = Json.obj()): Seq[Seq[String]] = {
    // The last argument is the user's login, which drives the habilitation checks.
    val file = Json.parse(controller.exportEvolution(params ++ extra, Map(), "", user)) \ "file"
    assertEquals("Comparaisons des évolutions des contaminations", (file \ "filename").as[String])
    // split with -1 keeps trailing empty fields, so every row keeps its 28 columns.
    new String(Base64.getDecoder.decode((file \ "content").as[String]), "UTF-8").split(System.lineSeparator).toSeq.map(_.split(";", -1).toSeq)
  }

  /**
   * Skips the header and keys each row by catchment code and its seventh column (the projection).
   * The F1 point shows "26.0" and the others " ". Rows of catchments outside this test are
   * dropped.
   */
  private def codes(rows: Seq[Seq[String]]): Seq[String] = rows.tail.map(r => r.head + "/" + r(6)).filter(_.startsWith("CAP900")).sorted

  @Test def exportsTheEvolutionsOfTheCatchmentPoints(): Unit = {
    val rows = export("catchment9admin", Json.obj("useOnlyMainPoint" -> true))
    // Every row, header included, has 28 columns.
    assertEquals(Seq(28), rows.map(_.size).distinct)
    assertEquals(Seq("Code", "Nom"), rows.head.take(2))
    val row = rows.find(_.head == "CAP9001").get
    assertEquals(Seq("CAP9001", "Captage des Sources", "D9001", "Aveyron", "630000.0", "6360000.0", "26.0", "Oui", "Nitrates et pesticides"),
      row.take(9))
    // Nitrate average 39 = (40 + 60 + 55 + 1) / 4. The pesticide sums are 0.25 and 0.5 in 2022 and
    // 0.7 and 0 in 2023, so results under the LQ add nothing to a sum.
    def numbers(from: Int, until: Int) = row.slice(from, until).map(_.toDouble)
    // threshold, min, average (the nitrate under the LQ counts half of it), P90, max
    assertArrayEquals(Array[Double](50, 40, 39, 60, 60), numbers(9, 14).toArray, 1e-9)
    // sum threshold, mean of the annual means of the sums (0.375 and 0.35), max mean of annual means by pesticide, max annual mean
    // of the sums, max pesticide, max sum
    assertArrayEquals(Array[Double](0.5, 0.3625, 0.275, 0.375, 0.5, 0.7), numbers(14, 20).toArray, 1e-9)
    // non-conformity: nitrates 2 of 4, pesticides 2 of 8 (1208 over its own threshold 0.45), sums 1 of 4, samples 2 of 4
    assertArrayEquals(Array[Double](50, 25, 25, 50), numbers(20, 24).toArray, 1e-9)
    // The trend labels in columns 24 and 25, read from aep_captages_tendances.
    assertEquals(Seq("Hausse", "Baisse"), row.slice(24, 26))
    // P90 of the nitrates 60 against 45; mean of the annual means of the sums 0.3625 against 0.2
    assertArrayEquals(Array[Double](15, 0.1625), numbers(26, 28).toArray, 1e-9)
    // CAP9002 has no coordinates, so its blanks are a single space. Its point is not main and has
    // no analyses.
    assertEquals(Seq("CAP9002", "Captage du Lac", "D9002", " ", " ", " ", " ", "Non", "Absence de données"), rows.find(_.head == "CAP9002").get.take(9))
  }

  @Test def pointsFollowTheHabilitationsAndTheFilters(): Unit = {
    // Three point rows: F1 and F3 of CAP9001, and the point of CAP9002.
    val all = Seq("CAP9001/26.0", "CAP9001/ ", "CAP9002/ ").sorted
    assertEquals(all, codes(export("catchment9admin")))
    assertEquals(all, codes(export("catchment9all")))
    // CATCHMENT alone: the user's catchments only
    assertEquals(Seq("CAP9001/26.0", "CAP9001/ ").sorted, codes(export("catchment9own")))
    // CATCHMENT_ALL without CATCHMENT: the header alone
    assertEquals(1, export("catchment9none").size)
    // the main point, or the only one of its catchment
    assertEquals(Seq("CAP9001/26.0", "CAP9002/ "), codes(export("catchment9admin", Json.obj("useOnlyMainPoint" -> true))))
    // The department value holding a quote matches nothing, so only D9002's catchment remains.
    assertEquals(Seq("CAP9002/ "), codes(export("catchment9admin", Json.obj("departments" -> Seq("D9002", "D'9")))))
    assertEquals(Seq("CAP9001/26.0", "CAP9001/ ").sorted, codes(export("catchment9admin", Json.obj("watermass" -> Seq("ME9001")))))
    assertEquals(Seq("CAP9001/26.0", "CAP9001/ ").sorted, codes(export("catchment9admin", Json.obj("useActiveSDAGE" -> true))))
  }

  @Test def badInputAnswersAnError(): Unit = {
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.exportEvolution(params - "startDate", Map(), "", "catchment9admin")))
    // A usedCriteria that is not a number answers 400.
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.exportEvolution(params ++ Json.obj("usedCriteria" -> "max"), Map(), "", "catchment9admin")))
    // an export type other than csv / xlsx / xlsm throws
    assertThrows(classOf[Exception], () => controller.exportEvolution(params ++ Json.obj("exportType" -> "pdf"), Map(), "", "catchment9admin"))
  }
}
