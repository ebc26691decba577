/*
 * Tests ResearchExportController, which runs a water-quality research over qualitometers 9201 and
 * 9202 for 2023. Its result can be written into the sheets of an xlsx model, into a full CSV or
 * xlsx file, or through an export_tmp job. Before every test, all rows in the test code ranges are
 * deleted, then two stations are inserted with their points, operations, samples, four analyses, a
 * threshold, indices and states. Some indices and states are dated outside 2023, so the filter on
 * the period can be checked. model() builds the model workbook, and read() reopens any output as
 * the text of its cells.
 */
package controllers.fileExport.researchExport

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.Files

import dao.itf.AnalysisDao
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.TestApp
import testutil.TestApp.{query, update}

import scala.jdk.CollectionConverters._
import scala.util.Try

class ResearchExportControllerTest {
  /**
   * Obtained from TestApp, so it reads the test database and the export and model directories.
   */
  private val controller = TestApp.instance[ResearchExportController]

  /**
   * researchType 31 is the analyses research that most tests run; the job test switches it to 32.
   */
  private val criteria = Json.obj("stations" -> Seq(9201, 9202), "startDate" -> "2023-01-01T00:00:00", "endDate" -> "2023-12-31T00:00:00",
    "researchType" -> 31)

  /**
   * These are the sheets the export fills; the model creates them in this order.
   */
  private val sheets = Seq("#RESULTATS", "#SELECTION", "#STATIONS", "#SEUILS", "#INDICES", "#ETATS", "#RESULTATS_LIGHT")

  /**
   * Deleting first lets the fixed codes be inserted again even after a failed run left rows
   * behind.
   */
  @Before def rows(): Unit = {
    Seq("qualitometres", "prelevements", "chroniques_analyses", "qualitometres_points", "qualitometres_points_operations",
      "lien_qualito_masse_eau", "qualitometres_indices", "qualitometres_etats")
      .foreach(t => update(s"DELETE FROM $t WHERE codequalitometre BETWEEN 9201 AND 9202"))
    // Lookup rows are deleted by their own codes, and export_tmp rows by the job test's login.
    Seq("intervenants WHERE codeintervenant BETWEEN 9201 AND 9203", "analyses_parametres WHERE code IN ('9901', '9902', '9905', '9906')",
      "analyses_unites WHERE code = '9162'", "analyses_supports WHERE code = '9003'", "analyses_fractions WHERE code = '9023'",
      "communes WHERE codecommune = '34901'", "masses_eaux WHERE code_me = 'FRDG9201'", "bassins_versants WHERE codebv = 9201",
      """codes_sandre WHERE code IN (9002, 9003, 9091) AND champ IN ('ANALYSES.CODEREMARQUE', 'QUALITOMETRES.TYPE_FR.RIVIERE',
      'QUALITOMETRES.TYPE_FR.PLAN', 'ETATS.VALEURS')""",
      "seuils WHERE codeseuil = 9201", "seuils_parametres WHERE codeseuil = 9201",
      "etats WHERE codeetat = 9201", "campagnes_parametres WHERE codecampagne = 9201", "export_tmp WHERE login = 'research9'")
      .foreach(t => update(s"DELETE FROM $t"))

    update("INSERT INTO communes VALUES ('34901', 'Ville test')")
    update("INSERT INTO bassins_versants (codebv, code, nom) VALUES (9201, 'BV9201', 'Bassin test')")
    update("INSERT INTO masses_eaux VALUES ('FRDG9201', 'FRDG9201', 'Calcaires test')")
    // Station 9201 has coordinates, a river, a basin and a water body, while 9202 has nulls, so
    // its #STATIONS row keeps empty cells.
    update("""INSERT INTO qualitometres (codequalitometre, codebss, nom, codecommune, x, y, typeprojection, riviere, codebassinversant,
      typefr, typequalitometre) VALUES (9201, '09201X0001', 'Source test', '34901', 770000, 6280000, 26, 'Lez', 9201, 9002, 1),
      (9202, '09202X0002', 'Puits test', '34901', null, null, null, null, null, 9003, 2)""")
    update("INSERT INTO lien_qualito_masse_eau VALUES (9201, 'FRDG9201')")
    // These labels give the remark 9091, the TypeFR of both stations (9002 for the river field,
    // 9003 for the plan field) and the state value 9002.
    update("""INSERT INTO codes_sandre (champ, code, libelle) VALUES ('ANALYSES.CODEREMARQUE', 9091, 'Domaine de validité'),
      ('QUALITOMETRES.TYPE_FR.RIVIERE', 9002, 'Rivière test'), ('QUALITOMETRES.TYPE_FR.PLAN', 9003, 'Plan test'),
      ('ETATS.VALEURS', 9002, 'Bon')""")
    // 9201 is shown by its mnemonic "ARS test" as producer, 9202 is the sampler and 9203 the
    // laboratory.
    update("INSERT INTO intervenants (codeintervenant, nom, mnemonique) VALUES (9201, 'Agence', 'ARS test'), (9202, 'Préleveur test', null), (9203, 'Labo test', null)")
    update("""INSERT INTO analyses_parametres VALUES ('9901', 'Nitrates test'), ('9902', 'Température test'), ('9905', 'Indice test'),
      ('9906', 'Autre indice')""")
    update("INSERT INTO analyses_unites VALUES ('9162', 'milligramme par litre', 'mg/L')")
    update("INSERT INTO analyses_supports VALUES ('9003', 'Eau')")
    update("INSERT INTO analyses_fractions VALUES ('9023', 'Eau brute')")
    update("""INSERT INTO qualitometres_points (codequalitometre, codepoint, identifiant, nom) VALUES (9201, 1, 'P1', 'Griffon'),
      (9201, 2, 'P2', 'Aval'), (9202, 1, 'P1', 'Puits')""")
    // Only operation 1 of 9201 has campaign 9201 and method M1; the others use M2 and have no
    // campaign, which the filter test relies on.
    update("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, codepoint, supportbiologique, codeproducteur,
      codepreleveur, codecampagne, protocolebiologique) VALUES (9201, 1, 1, 9003, 9201, 9202, 9201, 'M1'), (9201, 2, 2, 9003, 9201, 9202, null, 'M2'),
      (9202, 1, 1, 9003, 9201, 9202, null, 'M2')""")
    // Three samples, two for 9201 and one for 9202, all in 2023.
    update("""INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES (9201, 1, 1, '15/03/2023 10:30:00'),
      (9201, 2, 2, '15/09/2023 09:00:00'), (9202, 1, 1, '01/06/2023 11:00:00')""")
    // Parameter 9901 is measured in every sample; 9902 is measured only in the March sample of
    // 9201 and has no unit or limits.
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, codeoperation, codeparametre, resultat, codeunite, coderemarque,
      codelabo, dateanalyse, codefraction, statutmesure, codequalification, codelieu, limitedetection, limitequantification) VALUES
      (9201, 1, 1, '9901', 12.5, '9162', '9091', 9203, '16/03/2023 08:00:00', '9023', '3', '1', '1', 0.5, 1),
      (9201, 1, 1, '9902', 14.2, null, '9091', 9203, '16/03/2023 08:00:00', '9023', '3', '1', '1', null, null),
      (9201, 2, 2, '9901', 8, '9162', '9091', 9203, '16/09/2023 08:00:00', '9023', '3', '1', '1', 0.5, 1),
      (9202, 1, 1, '9901', 30, '9162', '9091', 9203, '02/06/2023 08:00:00', '9023', '3', '1', '1', 0.5, 1)""")
    // The campaign lists only 9901, so filtering on it drops the 9902 analysis of the same sample.
    update("INSERT INTO campagnes_parametres VALUES (9201, '9901')")
    update("INSERT INTO seuils VALUES (9201, 'Seuils test')")
    // Threshold 9201 sets only seuil1, 50 mg/L, for 9901.
    update("INSERT INTO seuils_parametres (codeseuil, codeparametre, seuil1, codeunite) VALUES (9201, '9901', 50, '9162')")
    // Two indices fall in 2023 and one in 2019, outside the research period.
    update("""INSERT INTO qualitometres_indices (codequalitometre, codeparametre, datedebut, resultat, statut, qualification) VALUES
      (9201, '9905', '20/06/2023', 14, '2', '1'), (9201, '9906', '20/06/2023', 9, '2', '1'), (9201, '9905', '20/06/2019', 11, '2', '1')""")
    update("INSERT INTO etats VALUES (9201, 'Etat test')")
    // The 2019 state is outside the period and must not reach #ETATS.
    update("INSERT INTO qualitometres_etats VALUES (9201, 9201, '01/02/2023', 9002, 'Suivi 2023'), (9201, 9201, '01/02/2019', 9002, 'Ancien')")
  }

  /** A model in QUALITE/BILANS with the sheets that the export fills, and one that it leaves as it is. */
  private def model(name: String): Unit = {
    // Research models are looked up in QUALITE/BILANS.
    val dir = new File(TestApp.directory("MODELS_DIRECTORY"), "QUALITE/BILANS")
    dir.mkdirs()
    val workbook = new XSSFWorkbook()
    (sheets :+ "Notes").foreach(workbook.createSheet)
    workbook.getSheet("Notes").createRow(0).createCell(0).setCellValue("Bilan qualité")
    val out = new FileOutputStream(new File(dir, name))
    workbook.write(out)
    out.close()
  }

  /** The sheets of a workbook file, as their cells show (formats applied). */
  private def read(file: File): Map[String, Seq[Seq[String]]] = {
    val in = new FileInputStream(file)
    val workbook = new XSSFWorkbook(in)
    // XSSFWorkbook reads the whole stream in its constructor, so the stream can be closed right
    // away.
    in.close()
    val format = new DataFormatter()
    // DataFormatter renders missing cells as "", so holes stay as empty strings. The row iterator
    // skips rows that were never created, so an unfilled sheet reads as an empty Seq.
    workbook.asScala.map(sheet => sheet.getSheetName -> sheet.asScala.toSeq.map(row =>
      (0 until row.getLastCellNum).map(i => format.formatCellValue(row.getCell(i))))).toMap
  }

  private def input(extra: JsObject, fields: (String, Json.JsValueWrapper)*) =
    // The criteria and extra go under researchCriterias, while model and file names stay at the
    // top level.
    Json.obj("researchCriterias" -> (criteria ++ extra)) ++ Json.obj(fields: _*)

  @Test def fillsTheModelSheetsWithTheResearch(): Unit = {
    model("bilan.xlsx")
    val tmp = new File(TestApp.directory("EXPORT_DIRECTORY"), "tmp")
    // another export's file, still to be downloaded
    val other = new File(tmp, "stations_9201.csv")
    tmp.mkdirs()
    other.createNewFile()
    // Threshold 9201 fills #SEUILS, and selecting 9901 and 9905 drops the 9902 analysis and the
    // 9906 index.
    val answer = controller.exportQualityResearchSync(input(Json.obj("threshold" -> 9201, "selectionResults" -> Seq("9901", "9905")),
      "filenameModelExport" -> "bilan.xlsx", "resultFileName" -> "bilan_9201"), Map(), "", "admin")
    // The answer gives the path with an EXPORT prefix rather than the file's absolute path.
    assertEquals(Json.obj("targetPath" -> "EXPORT/tmp/bilan_9201.xlsx"), Json.parse(answer))
    val book = read(new File(tmp, "bilan_9201.xlsx"))
    // The export must not clear other files already in tmp.
    assertTrue(other.exists)

    val results = book("#RESULTATS")
    // Every row of #RESULTATS, header included, has 34 columns.
    assertEquals(Seq(34), results.map(_.size).distinct)
    assertEquals(Seq("codebss", "commune", "nom"), results.head.take(3))
    // the selection keeps the nitrates: one analysis a sample
    assertEquals(Seq("'09201X0001/15/03/2023 10:30:00", "'09201X0001/15/09/2023 09:00:00", "'09202X0002/01/06/2023 11:00:00"),
      results.tail.map(r => r.head + "/" + r(3)).sorted)
    // In the March row of 9201, results and limits show three decimals (12.500, 0.500, 1.000), the
    // codes sit next to their labels, and the last column "34" is the department taken from
    // commune 34901.
    assertEquals(Seq("'09201X0001", "Ville test", "Source test", "15/03/2023 10:30:00", "Griffon", "Labo test", "16/03/2023 08:00:00",
      "9901", "Nitrates test", "12.500", "9162", "milligramme par litre", "9003", "Eau", "9023", "Eau brute", "9091", "Domaine de validité",
      "", "3", "1", "ARS test", "Préleveur test", "1", "", "", "770000.000", "6280000.000", "26", "0.500", "1.000", "", "", "34"),
      results.find(_(3).startsWith("15/03")).get)

    // The selection sheet lists the chosen parameters, including the index parameter 9905, with
    // their labels.
    assertEquals(Seq(Seq("Code paramètre", "Libelle"), Seq("9901", "Nitrates test"), Seq("9905", "Indice test")), book("#SELECTION"))
    assertEquals(Seq(Seq("Code station", "Nom station", "Code commune", "Commune", "Riviere", "Bassin versant", "Code masse eau", "Masse eau", "TypeFR"),
      Seq("09201X0001", "Source test", "34901", "Ville test", "Lez", "Bassin test", "FRDG9201", "Calcaires test", "Rivière test"),
      Seq("09202X0002", "Puits test", "34901", "Ville test", "", "", "", "", "Plan test")), book("#STATIONS"))
    // The row shows the threshold name, the parameter and its label, 50.000, three empty further
    // thresholds, then the unit code and symbol.
    assertEquals(Seq("Seuils test", "9901", "Nitrates test", "50.000", "", "", "", "9162", "mg/L"), book("#SEUILS")(1))
    // indices and states of the period; the indices of the selected parameters
    assertEquals(Seq(Seq("09201X0001", "Source test", "20/06/2023", "14.000", "2", "1", "9905", "Indice test")), book("#INDICES").tail)
    assertEquals(Seq(Seq("09201X0001", "Source test", "01/02/2023", "Etat test", "Bon", "9002", "Suivi 2023")), book("#ETATS").tail)

    // The light sheet keeps codes, dates and values but leaves the labels, names and commune
    // empty.
    val light = book("#RESULTATS_LIGHT").find(_(3).startsWith("15/03")).get
    assertEquals(Seq("'09201X0001", "", "", "15/03/2023 10:30:00", "", "", "", "9901", "", "12.500", "9162", "", "9003", "", "9023", "",
      "9091", "", "", "3", "1"), light)
    assertEquals(Seq(Seq("Bilan qualité")), book("Notes"))
  }

  @Test def syncExportAnswersItsErrors(): Unit = {
    // Without researchCriterias the answer is just error 400.
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.exportQualityResearchSync(Json.obj("filenameModelExport" -> "bilan.xlsx"), Map(), "", "")))
    model("bilan.xlsx")
    // A model missing from QUALITE/BILANS gives error 500.
    val missing = Json.parse(controller.exportQualityResearchSync(input(Json.obj(), "filenameModelExport" -> "absent.xlsx"), Map(), "", ""))
    assertEquals(500, (missing \ "error").as[Int])
  }

  @Test def qualityResearchJobWritesItsProgressAndReturnsTheFileName(): Unit = {
    model("bilan.xlsx")
    val tmp = new File(TestApp.directory("EXPORT_DIRECTORY"), "tmp")
    // The job's parameters are the same JSON that the synchronous export receives, stored as text.
    update(s"""INSERT INTO export_tmp (login, typeexport, parametres) VALUES ('research9', 'qualityResearch',
      '${input(Json.obj(), "filenameModelExport" -> "bilan.xlsx")}')""")
    val id = query("SELECT id FROM export_tmp WHERE login = 'research9'").head.toInt
    // The DAO reads the row back as the object that the job method takes.
    val exportTmp = TestApp.instance[ExportTmpDao].getAll.find(_.id == id).get

    // Without resultFileName the file is named <model name>_export.xlsx, and the method returns
    // that name.
    assertEquals("bilan_export.xlsx", controller.exportQualityResearchFromExportTmp(exportTmp, 9201))
    // The job leaves progression at 90.0 in its export_tmp row.
    assertEquals(Seq("90.0"), query(s"SELECT progression FROM export_tmp WHERE id = ${exportTmp.id}"))
    // With no selection the sheet holds the header and all four analyses: 5 rows.
    assertEquals(5, read(new File(tmp, "bilan_export.xlsx"))("#RESULTATS").size)
    // A research of another type than the analyses (31) leaves their sheets empty.
    val indices = input(Json.obj("researchType" -> 32), "filenameModelExport" -> "bilan.xlsx").toString
    // The second run writes to the same file name and replaces the first file.
    assertEquals("bilan_export.xlsx", controller.exportQualityResearchFromExportTmp(exportTmp.copy(params = Some(indices)), 9201))
    assertEquals(Seq(), read(new File(tmp, "bilan_export.xlsx"))("#RESULTATS_LIGHT"))

    // Returns the message of the exception that the job raises.
    def failure(params: String) = Try(controller.exportQualityResearchFromExportTmp(exportTmp.copy(params = Some(params)), 9201)).failed.get.getMessage
    // Without researchCriterias the job fails with "Bad input".
    assertEquals("Bad input", failure("""{"filenameModelExport": "bilan.xlsx"}"""))
    // A model name that leaves QUALITE/BILANS fails, and the message starts with "Error during
    // Quality Research export".
    assertTrue(failure(input(Json.obj(), "filenameModelExport" -> "../bilan.xlsx").toString).startsWith("Error during Quality Research export"))
  }

  @Test def fullCsvHasTheColumnsOfEveryAnalysis(): Unit = {
    val tmp = new File(TestApp.directory("EXPORT_DIRECTORY"), "tmp")
    // An empty filenameModelExport is accepted, since the full export needs no model.
    val answer = Json.parse(controller.exportCsvResearchFull(input(Json.obj(), "filenameModelExport" -> "", "resultFileName" -> "full_9201"),
      Map(), "", ""))
    // EXPORT_DIRECTORY is not under UPLOAD_DIRECTORY here, so the path stays whole
    val file = new File(tmp, "full_9201.csv")
    assertEquals(Json.obj("targetPath" -> file.getAbsolutePath), answer)
    // The limit -1 keeps trailing empty fields, so every line splits into its 34 columns.
    val lines = Files.readAllLines(file.toPath).asScala.map(_.split(";", -1).toSeq)
    assertEquals(Seq(34), lines.map(_.size).distinct)
    assertEquals("departement", lines.head.last)
    // Column 7 holds the parameter codes: three nitrate analyses and one temperature analysis.
    assertEquals(Seq("9901", "9901", "9901", "9902"), lines.tail.map(_(7)).sorted)
    // The temperature result 14.2 belongs to the March sample of 9201 at point Griffon.
    assertEquals(Seq("'09201X0001", "Ville test", "Source test", "15/03/2023 10:30:00", "Griffon"), lines.find(_(9) == "14.2").get.take(5))

    // With fileType xlsx the ".csv" in the name is replaced, so the file is full_9201.xlsx, with a
    // sheet named Export holding the header and four analyses.
    controller.exportCsvResearchFull(input(Json.obj(), "filenameModelExport" -> "", "resultFileName" -> "full_9201.csv", "fileType" -> "xlsx"), Map(), "", "")
    assertEquals(5, read(new File(tmp, "full_9201.xlsx"))("Export").size)
    // A result name containing "../" is rejected before anything is written, and no file appears
    // in the folder above tmp.
    val escape = Try(controller.exportCsvResearchFull(input(Json.obj(), "filenameModelExport" -> "", "resultFileName" -> "../full_9201"), Map(), "", ""))
    assertEquals("Invalid result file name", escape.failed.get.getMessage)
    assertFalse(new File(tmp.getParentFile, "full_9201.csv").exists)
  }

  @Test def analysisCsvFiltersOnPointMethodAndCampaign(): Unit = {
    val dao = TestApp.instance[AnalysisDao]
    // Calls the DAO directly and keeps columns 0, 3 and 7 (BSS code, sample date, parameter) of
    // each line, sorted.
    def samples(extra: JsObject) = dao.exportAnalysisCSV((criteria ++ extra).as[SearchAnalysisInput])
      .map(r => Seq(0, 3, 7).flatMap(r(_).value).mkString("/")).sorted
    // Point P2 exists only for 9201, so the filter keeps only the September sample.
    assertEquals(Seq("'09201X0001/15/09/2023 09:00:00/9901"), samples(Json.obj("point" -> "P2")))
    // Method M1 belongs to operation 1 of 9201, so both analyses of the March sample are kept.
    assertEquals(Seq("'09201X0001/15/03/2023 10:30:00/9901", "'09201X0001/15/03/2023 10:30:00/9902"), samples(Json.obj("method" -> "M1")))
    // the campaign's analyses, of the campaign's parameters only
    assertEquals(Seq("'09201X0001/15/03/2023 10:30:00/9901"), samples(Json.obj("campaign" -> 9201)))
  }
}
