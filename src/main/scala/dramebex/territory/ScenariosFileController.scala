/*
 * Builds Excel exports of scenario results, either for one scenario or as a comparison of several
 * against a reference, and returns each workbook as Base64 text together with a file name. Both
 * public methods first require the environment variable to be set. They then load the territory's
 * zone, culture and conduite names through the private helper and create one bold style. Next they
 * create the sheets in a fixed order, which is the order the tabs appear, and hand each sheet to
 * the result or comparison controller to fill. Finally they write the workbook into an in-memory
 * buffer.
 */
package dramebex.territory

import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.territory.itf.{TerritoiresConduitesDao, TerritoiresCulturesDao, TerritoiresZonesDao}
import fr.aquasys.daeau.territory.matrix.model.MatricesOutput
import fr.aquasys.daeau.territory.scenario.anorms.ReferencialDao
import fr.aquasys.daeau.territory.scenario.model.Scenario
import fr.aquasys.daeau.territory.scenario.model.referencial.Indicateur
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

@Singleton
class ScenariosFileController @Inject() (implicit scenariosResultFileController: ScenariosResultFileController,
                                        scenariosComparisonFileController: ScenariosComparisonFileController,
                                        territoiresCulturesDao: TerritoiresCulturesDao,
                                        territoiresConduitesDao: TerritoiresConduitesDao,
                                        territoiresZonesDao: TerritoiresZonesDao,
                                        referencialDao: ReferencialDao){

  /**
   * Name of the environment variable that both build methods look up; only its presence is
   * checked, and its value is never read here.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  var comparators : scala.collection.mutable.HashMap[Int, String] = scala.collection.mutable.HashMap(2 -> "<", 3 -> ">", 4 -> "=", 5 -> "==", 6 -> "<=", 7 -> ">=")

  /**
   * Returns (Base64 of the .xlsx bytes, file name) for a single scenario, with the sheet contents
   * coming from scenariosResultFileController.
   */
  def buildExcel(scenario: Scenario, matrice: MatricesOutput) : (String,String) = {

    sys.env.get(modelDirectory) match {
      case Some(_) =>
        // Spaces become underscores and slashes become hyphens, so a scenario named "Plan A/B"
        // gives "Résultats_scénario_Plan_A-B.xlsx".
        val fileName = "Résultats_scénario_" + scenario.name.get.replace(' ','_').replace('/','-') + ".xlsx"

        val byteOut = new ByteArrayOutputStream()
        val workbook = new XSSFWorkbook()

        val (indicateurs : Seq[Indicateur], mapZones : mutable.HashMap[Int, String], mapCultures : mutable.HashMap[Int, String],
        mapConduites : mutable.HashMap[Int, String]) = getReferencialDataForExportCCE(matrice)

        // A single bold style is created per workbook and passed to every sheet builder, because
        // POI cell styles belong to the workbook that created them.
        val styleBold = workbook.createCellStyle
        val fontBold = workbook.createFont
        fontBold.setBold(true)
        styleBold.setFont(fontBold)

        val descriptifSheet = workbook.createSheet("Descriptif")
        // The descriptif builder takes a list, so the single scenario is wrapped; the comparison
        // export passes all scenarios to the same method.
        scenariosResultFileController.buildDescriptifSheet(List(scenario), descriptifSheet, styleBold)

        // A missing scType counts as 1, so the Objectifs and rotation sheets are left out only
        // when scType is exactly -1.
        if(scenario.scType.getOrElse(1) != -1) {
          val objectifsSheet = workbook.createSheet("Objectifs")
          scenariosResultFileController.buildObjectifsSheet(scenario, objectifsSheet, styleBold, indicateurs, mapZones, mapCultures, mapConduites)

          val rotationSheet = workbook.createSheet("Règles de rotation")
          scenariosResultFileController.buildRotationsSheet(scenario, rotationSheet, styleBold, mapCultures)
        }

        val donneesBrutesSheet = workbook.createSheet("Données brutes")
        scenariosResultFileController.buildDonneesBrutesSheet(scenario, matrice, donneesBrutesSheet, styleBold, indicateurs, mapZones, mapCultures, mapConduites)

        val valeursAgregeesSheet = workbook.createSheet("Valeurs agrégées")
        // The aggregated-values builder also receives the workbook itself, unlike the other sheet
        // builders.
        scenariosResultFileController.buildValeursAgregeesSheet(scenario, matrice, valeursAgregeesSheet, styleBold, workbook, indicateurs, mapZones, mapCultures, mapConduites)
        // The workbook must be fully built before write, since the bytes are taken from the buffer
        // right after; closing a ByteArrayOutputStream still leaves toByteArray usable.
        workbook.write(byteOut)
        byteOut.close()

        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)

      // Thrown before any workbook is created when the variable is absent.
      case _ => throw new Exception("Unknown environment variable")
    }
  }

  /**
   * Same pipeline as buildExcel, but every sheet except Descriptif comes from the comparison
   * controller, and those builders receive idScenarioRef so they can set the other scenarios
   * against the reference.
   */
  def buildExcelComparison(scenarios: Seq[Scenario], matrice: MatricesOutput, idScenarioRef : Int): (String, String) = {
    // idScenarioRef must match the id of one of the given scenarios; that scenario's name forms
    // the file name.
    val scenarioRef = scenarios.find(_.id == idScenarioRef).get

    sys.env.get(modelDirectory) match {
      case Some(_) =>
        val fileName = "Comparaison_scénarios_Ref_" + scenarioRef.name.get.replace(' ', '_').replace('/', '-') + ".xlsx"

        val byteOut = new ByteArrayOutputStream()
        val workbook = new XSSFWorkbook()

        val (indicateurs : Seq[Indicateur], mapZones : mutable.HashMap[Int, String], mapCultures : mutable.HashMap[Int, String],
        mapConduites : mutable.HashMap[Int, String]) = getReferencialDataForExportCCE(matrice)

        val styleBold = workbook.createCellStyle
        val fontBold = workbook.createFont
        fontBold.setBold(true)
        styleBold.setFont(fontBold)

        val descriptifSheet = workbook.createSheet("Descriptif")
        scenariosResultFileController.buildDescriptifSheet(scenarios, descriptifSheet, styleBold)

        // Unlike buildExcel, the Objectifs and rotation sheets are always created here, whatever
        // the scenarios' scType.
        val objectifsSheet = workbook.createSheet("Objectifs")
        scenariosComparisonFileController.buildObjectifsSheetComparison(scenarios, objectifsSheet, styleBold, indicateurs, mapZones, mapCultures, mapConduites)

        val rotationSheet = workbook.createSheet("Règles de rotation")
        scenariosComparisonFileController.buildRotationsSheetComparison(scenarios, idScenarioRef, rotationSheet, styleBold, mapCultures)

        val donneesBrutesSheet = workbook.createSheet("Données brutes")
        scenariosComparisonFileController.buildDonneesBrutesSheetComparison(scenarios, idScenarioRef, matrice, donneesBrutesSheet, styleBold, indicateurs, mapZones, mapCultures, mapConduites)

        val valeursAgregeesSheet = workbook.createSheet("Valeurs agrégées")
        scenariosComparisonFileController.buildValeursAgregeesSheetComparison(scenarios, idScenarioRef, matrice, valeursAgregeesSheet, styleBold, workbook, indicateurs, mapZones, mapCultures, mapConduites)

        workbook.write(byteOut)
        byteOut.close()

        (new String(Base64.getEncoder.encode(byteOut.toByteArray)), fileName)

      case _ => throw new Exception("Unknown environment variable")
    }
  }

  /**
   * Loads the full referential lists, then keeps only the zones, cultures and conduites that the
   * matrix's territory uses, each as a map from referential id to name. Indicators are returned
   * unfiltered.
   */
  private def getReferencialDataForExportCCE(matrice: MatricesOutput) :
  (Seq[Indicateur], mutable.HashMap[Int, String], mutable.HashMap[Int, String], mutable.HashMap[Int, String]) = {
    val zones = referencialDao.getAllZones
    val cultures = referencialDao.getAllCultures
    val conduites = referencialDao.getAllModesConduites

    val territoireId = matrice.tid
    val territoireZones = territoiresZonesDao.get(territoireId)
    val mapZones : scala.collection.mutable.HashMap[Int, String] = mutable.HashMap()
    // Records ids already handled so that each distinct dataId is looked up once. For example,
    // territory zones with dataIds 4, 4, none and 7 give keysZones [4, 7] and mapZones holding
    // names for 4 and 7.
    var keysZones = ListBuffer[Int]()

    for (zT <- territoireZones){
      // Territory entries without a dataId are skipped and never appear in the map.
      if (zT.dataId.isDefined){
        val id = zT.dataId.get
        if (!keysZones.contains(id)) {
          keysZones += id
          zones.find(z => z.id == id) match {
            case Some(zone) => mapZones.put(zone.id, zone.name.get)
          }
        }
      }
    }

    // Cultures follow the same rules as zones: skip entries without a dataId, deduplicate, and map
    // the id to the referential name.
    val territoireCultures = territoiresCulturesDao.get(territoireId)
    val mapCultures :scala.collection.mutable.HashMap[Int, String] = mutable.HashMap()
    var keysCultures = ListBuffer[Int]()

    for (cT <- territoireCultures){
      if (cT.dataId.isDefined) {
        val id = cT.dataId.get
        if (!keysCultures.contains(id)) {
          keysCultures += id
          cultures.find(c => c.id == id) match {
            case Some(culture) => mapCultures.put(culture.id, culture.name.get)
          }
        }
      }
    }

    // Conduites follow the same pattern, using the referential modes de conduite.
    val territoireConduites = territoiresConduitesDao.get(territoireId)
    val mapConduites :scala.collection.mutable.HashMap[Int, String] = mutable.HashMap()
    var keysConduites = ListBuffer[Int]()

    for (mcT <- territoireConduites){
      if (mcT.dataId.isDefined) {
        val id = mcT.dataId.get
        if (!keysConduites.contains(id)) {
          keysConduites += id
          conduites.find(mc => mc.id == id) match {
            case Some(conduite) => mapConduites.put(conduite.id, conduite.name.get)
          }
        }
      }
    }

    // Indicators are not restricted to the territory; every referential indicator is passed on to
    // the sheet builders.
    val indicateurs = referencialDao.getAllIndicateurs

    val allKeys = ListBuffer[Seq[Int]]()
    for (z <- mapZones){
      for (c <- mapCultures){
        for (mc <- mapConduites){
          allKeys += Seq(z._1, c._1, mc._1)
        }
      }
    }

    (indicateurs, mapZones, mapCultures, mapConduites)
  }

}
