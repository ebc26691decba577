package dramebex.territory

import javax.inject.{Inject, Singleton}
import dramebex.utils.ExportCCEUtils
import fr.aquasys.daeau.territory.assolement.itf.AssolementDao
import fr.aquasys.daeau.territory.matrix.model.MatricesOutput
import fr.aquasys.daeau.territory.matrix.itf.{MatricesIndicateursDao, MatricesIndicateursValuesDao}
import fr.aquasys.daeau.territory.matrix.model.{MatricesIndicateurs, MatricesIndicateursValues}
import fr.aquasys.daeau.territory.scenario.itf.{ScenariosDao, ScenariosResultDao}
import fr.aquasys.daeau.territory.scenario.anorms.ReferencialDao
import fr.aquasys.daeau.territory.scenario.model.{ResultValue, Scenario}
import fr.aquasys.daeau.territory.scenario.model.referencial.Indicateur
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import scala.collection.mutable

/**
 * Injected as a singleton, so the mutable label maps below are shared by every export that uses
 * this instance.
 */
@Singleton
class ScenariosResultFileController @Inject() (implicit scenariosDao: ScenariosDao,
                                               scenariosResultDao: ScenariosResultDao,
                                               assolementDao: AssolementDao,
                                               matricesIndicateursDao: MatricesIndicateursDao,
                                               matricesIndicateursValuesDao: MatricesIndicateursValuesDao,
                                               referencialDao: ReferencialDao, exportCCEUtils: ExportCCEUtils,
                                               logUtil: LogUtil){

  val modelDirectory = "MODELS_DIRECTORY"
  /**
   * Labels for objective modes other than 0 and 1, written as the comparison sign in the "Sens de
   * la contrainte" column; a code absent here, such as 5, leaves that cell empty in
   * buildObjectifsSheet.
   */
  val typeOptions = mutable.HashMap[Int, String](2 -> "<", 3 -> ">", 4 -> "=", 6 -> "<=", 7 -> ">=")
  /**
   * Labels for objective modes 0 and 1, written in the "Type de contrainte" column; other modes
   * are written as "Valeur" instead.
   */
  val surfaceOptions = mutable.HashMap[Int, String](0 -> "Valeur (ha)", 1 -> "Variable (%)")
  /**
   * Labels for a rotation rule's cultureType code; a code outside 0 to 5 leaves the "Type de
   * cultures" cell empty.
   */
  val culturesTypes = mutable.HashMap[Int, String](0 -> "Cultures", 1 -> "Têtes de rotation", 2 -> "Pluriannuelles",
    3 -> "Cultures de printemps", 4 -> "Cultures d'automne", 5 -> "Légumineuses")

  /**
   * Fills the aggregated-values sheet with reference and scenario values weighted by surface,
   * their evolution and both surface totals, for rows where a dimension is "Ensemble" (id 0) or
   * the indicator id is 1, then appends one deviation row per zone. The three label maps are
   * changed in place.
   */
  def buildValeursAgregeesSheet(scenario : Scenario, matrice: MatricesOutput, donneesBrutesSheet : Sheet,
                                        styleBold : CellStyle, workbook : XSSFWorkbook, indicateurs: Seq[Indicateur],
                                        mapZones:  mutable.HashMap[Int, String],
                                        mapCultures:  mutable.HashMap[Int, String],
                                        mapConduites:  mutable.HashMap[Int, String]) = {
    // Number formats picked per cell below: values with a fractional part get two decimals (or a
    // one-decimal percent), whole values get none; styleEnsemble highlights the "Ensemble" labels.
    val stylePourcentage = workbook.createCellStyle
    stylePourcentage.setDataFormat(workbook.createDataFormat.getFormat("0.0%"))
    val stylePourcentageNoDecimal = workbook.createCellStyle
    stylePourcentageNoDecimal.setDataFormat(workbook.createDataFormat.getFormat("0%"))
    val styleValeur = workbook.createCellStyle
    styleValeur.setDataFormat(workbook.createDataFormat.getFormat("0.00"))
    val styleValeurNoDecimal = workbook.createCellStyle
    styleValeurNoDecimal.setDataFormat(workbook.createDataFormat.getFormat("0"))
    val styleEnsemble = workbook.createCellStyle
    styleEnsemble.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex)
    styleEnsemble.setFillPattern(FillPatternType.SOLID_FOREGROUND)

    // Copied into a mutable buffer because placeholder lines are appended below; loaded rows stay
    // ahead of the placeholders, so for a duplicate key the loaded row is the one kept.
    val datas = mutable.ListBuffer.from(matricesIndicateursValuesDao.getByMatriceId(matrice.mid))
    val matriceIndicators = matricesIndicateursDao.get(matrice.mid)
    val datasAssolement = assolementDao.getByTerritoryId(matrice.tid)
    val allKeys: mutable.ListBuffer[Seq[Int]] = mutable.ListBuffer()
    // Id 0 stands for "all" in each dimension. These puts change the caller's maps, so later
    // methods given the same maps also iterate over the 0 entries.
    mapZones.put(0, "Ensemble des zones")
    mapCultures.put(0, "Ensemble des cultures")
    mapConduites.put(0, "Ensemble des modes")
    // Appends one line per zone × culture × mode × matrix indicator, including the new 0 entries,
    // so each combination gets a row even without matrix data; allKeys records the same
    // combinations. Example: 3 zones, 4 cultures, 2 modes (each map now one larger) and 2
    // indicators give 4 × 5 × 3 × 2 = 120 placeholders.
    mapZones.foreach(z =>
      mapCultures.foreach(c =>
        mapConduites.foreach(mc =>
          matriceIndicators.foreach(i => {
            datas += MatricesIndicateursValues(matrice.mid, i.iid, z._1, c._1, mc._1)
            allKeys += Seq(z._1, c._1, mc._1, i.iid)
          })
        )
      )
    )

    // A missing scType counts as 1, so only an explicit -1 selects the light layout without
    // scenario columns.
    val light = scenario.scType.getOrElse(1) == -1
    val rowHeader = donneesBrutesSheet.createRow(0)
    createRowHeaderValeursAgregees(rowHeader, styleBold, light)
    val keys: mutable.ListBuffer[Seq[Int]] = mutable.ListBuffer()
    val valuesAbsolute: mutable.ListBuffer[Seq[Double]] = mutable.ListBuffer()
    val allDeviations: mutable.ListBuffer[Seq[Double]] = mutable.ListBuffer()
    // Reference results are loaded only when scRef names another scenario; with scRef 0 the
    // assolement surfaces are used instead, and with no scRef every reference surface below stays
    // 0.
    val resultsScenarioRef = if (scenario.scRef.getOrElse(0) == 0) Seq[ResultValue]()
    else scenariosResultDao.get(scenario.scRef.get)

    var nbRow = 1
    // sortBy on a Boolean is stable and puts false first, so rows with both culture and mode at 0
    // move to the end while all other rows keep their order, loaded rows still ahead of
    // placeholders with the same key.
    datas.sortBy(mV => mV.cid == 0 && mV.mcid == 0).foreach(mV => {
      val key = Seq(mV.zid, mV.cid, mV.mcid, mV.iid)
      var found = false
      // Linear scan over every key already seen, so the first line for a given zone, culture, mode
      // and indicator wins and later duplicates are skipped entirely.
      keys.foreach(k => if (k(0) == key(0) && k(1) == key(1) && k(2) == key(2) && k(3) == key(3)) found = true)
      if (!found) {
        keys += key
        // only aggregated lines (at least one "Ensemble") or the surface indicator are written
        if (!(mV.zid != 0 && mV.cid != 0 && mV.mcid != 0 && mV.iid != 1)) {
          val currentRow = donneesBrutesSheet.createRow(nbRow)
          nbRow += 1
          // Index of the last cell: 6 cells in light mode, 9 otherwise, matching
          // createRowHeaderValeursAgregees.
          val col = if (light) 5 else 8
          Range.inclusive(0, col).foreach(i => currentRow.createCell(i))

          // Cells are written strictly in creation order through this iterator, so each next()
          // below must line up with a header column; adding or skipping one shifts every following
          // value.
          var cellIterator = currentRow.cellIterator()
          val cellLabelZone = cellIterator.next()
          cellLabelZone.setCellValue(mapZones(mV.zid))
          if (mV.zid == 0) cellLabelZone.setCellStyle(styleEnsemble)
          val cellLabelCulture = cellIterator.next()
          cellLabelCulture.setCellValue(mapCultures(mV.cid))
          if (mV.cid == 0) cellLabelCulture.setCellStyle(styleEnsemble)
          val cellLabelConduite = cellIterator.next()
          cellLabelConduite.setCellValue(mapConduites(mV.mcid))
          if (mV.mcid == 0) cellLabelConduite.setCellStyle(styleEnsemble)
          // Throws if the indicator id is absent from indicateurs or the indicator has no name.
          cellIterator.next().setCellValue(indicateurs.find(i => i.id == mV.iid).get.name.get)

          // An id of 0 expands to every key of its map, which now includes 0 itself, while a
          // non-zero id stays a single member. Example: zone 2, culture 0, mode 0 sums over zone 2
          // with every culture and every mode.
          val listZones = mutable.ListBuffer[Int]()
          val listCultures = mutable.ListBuffer[Int]()
          val listConduites = mutable.ListBuffer[Int]()
          if (mV.zid != 0) listZones += mV.zid
          else mapZones.foreach(z => listZones += z._1)
          if (mV.cid != 0) listCultures += mV.cid
          else mapCultures.foreach(c => listCultures += c._1)
          if (mV.mcid != 0) listConduites += mV.mcid
          else mapConduites.foreach(mc => listConduites += mc._1)

          // Sums of value × surface and of surface, once with reference surfaces and once with
          // scenario surfaces, over every expanded combination.
          var totalMatriceRefValues = 0.0
          var totalMatriceOptiValues = 0.0
          var totalSurfacesRef = 0.0
          var totalSurfacesOpti = 0.0
          listZones.foreach(zoneId =>
            listCultures.foreach(cultureId =>
              listConduites.foreach(conduiteId => {
                var matriceValue = 0.0
                // Only the first matching line is used; if it has no value, or nothing matches,
                // the value counts as 0.
                datas.find(m => m.zid == zoneId &&  m.cid == cultureId && m.mcid == conduiteId && m.iid == mV.iid)
                  .foreach(matriceLine => if (matriceLine.value.isDefined) matriceValue = matriceLine.value.get)
                var surfaceRefValue = 0.0
                // scRef = Some(0) means the current assolement is the reference; its zid, cid and
                // mcid are read with get, so an assolement line with any of them empty throws.
                if (scenario.scRef.isDefined && scenario.scRef.get == 0) {
                  datasAssolement.find(d => d.zid.get == zoneId && d.cid.get == cultureId &&
                    d.mcid.get == conduiteId).foreach(line => {
                    if (line.surface.isDefined) surfaceRefValue = line.surface.get
                  })
                }
                else resultsScenarioRef.find(r => r.zid == zoneId &&
                  r.cid == cultureId && r.mcid == conduiteId && r.typeValeur == -4)
                  .foreach(result => surfaceRefValue = result.surface)

                var surfaceOptiValue = 0.0
                // The scenario's own surface for this combination, taken from results with
                // typeValeur -4; a surface of -999 is treated as 0.
                scenario.results.find(r => r.zid == zoneId &&
                  r.cid == cultureId && r.mcid == conduiteId && r.typeValeur == -4)
                  .foreach(result => if(result.surface != -999) surfaceOptiValue = result.surface)

                // Example: culture A with value 10 on 30 ha and culture B with value 20 on 10 ha
                // add 300 + 200 = 500 to the value sum and 40 to the surface sum.
                totalMatriceRefValues += matriceValue * surfaceRefValue
                totalMatriceOptiValues += matriceValue * surfaceOptiValue
                totalSurfacesRef += surfaceRefValue
                totalSurfacesOpti += surfaceOptiValue
              }))
          )
          // For indicator 1 on rows with a specific culture and all modes, stores (zone, culture,
          // |reference surface − scenario surface|), which the deviation step sums per zone.
          // Example: 100 ha in reference and 80 ha in scenario store 20.
          if (mV.cid != 0 && mV.mcid == 0 && mV.iid == 1) {
            val valueAbsolute = Math.abs(totalSurfacesRef - totalSurfacesOpti)
            val keyAbsolute = Seq(mV.zid.toDouble, mV.cid.toDouble, valueAbsolute)
            var foundValue = false
            valuesAbsolute.foreach(k => if (k(0) == keyAbsolute(0) &&
              k(1) == keyAbsolute(1) && k(2) == key(2) && k(3) == keyAbsolute(3)) foundValue = true)
            if (!foundValue) valuesAbsolute += keyAbsolute
          }

          val cellValRef = cellIterator.next()
          var valRef = 0.0
          var valOpti = 0.0
          // Indicator 1 is reported as the weighted sum itself, other indicators as the
          // surface-weighted mean, left at 0 when the surface sum is 0. With the example above:
          // 500 for indicator 1, otherwise 500 / 40 = 12.5.
          if (mV.iid == 1){
            valRef = totalMatriceRefValues
            valOpti = totalMatriceOptiValues
          } else {
            if (totalSurfacesRef != 0) valRef = totalMatriceRefValues/totalSurfacesRef
            if (totalSurfacesOpti != 0) valOpti = totalMatriceOptiValues/totalSurfacesOpti
          }
          cellValRef.setCellValue(valRef)
          if (!light) {
            val cellValOpti = cellIterator.next()
            cellValOpti.setCellValue(valOpti)
            // A value with a fractional part gets the two-decimal format and a whole value the
            // integer format, so 12.5 shows as 12.50 and 12.0 as 12.
            if (valOpti - valOpti.toInt != 0d) cellValOpti.setCellStyle(styleValeur)
            else cellValOpti.setCellStyle(styleValeurNoDecimal)
          }
          if (valRef - valRef.toInt != 0d) cellValRef.setCellStyle(styleValeur)
          else cellValRef.setCellStyle(styleValeurNoDecimal)

          if (!light) {
            val cellEvol = cellIterator.next()
            // Evolution compares the weighted sums, not the means. Both positive gives (scenario −
            // reference) / reference, e.g. 500 to 600 gives 0.2 shown as 20.0%. Reference 0 with a
            // positive scenario gives "-", a positive reference with scenario 0 gives -100%, both
            // 0 gives 0%, and any negative sum gives "-".
            if (totalMatriceRefValues > 0 && totalMatriceOptiValues > 0) {
              val value = (totalMatriceOptiValues - totalMatriceRefValues) / totalMatriceRefValues
              cellEvol.setCellValue(value)
              if (value - value.toInt != 0d) cellEvol.setCellStyle(stylePourcentage)
              else cellEvol.setCellStyle(stylePourcentageNoDecimal)
            }
            else if (totalMatriceRefValues == 0 && totalMatriceOptiValues > 0) cellEvol.setCellValue("-")
            else if (totalMatriceRefValues > 0 && totalMatriceOptiValues == 0) {
              cellEvol.setCellValue(-1)
              cellEvol.setCellStyle(stylePourcentageNoDecimal)
            }
            else if (totalMatriceRefValues == 0 && totalMatriceOptiValues == 0) {
              cellEvol.setCellValue(0)
              cellEvol.setCellStyle(stylePourcentageNoDecimal)
            }
            else cellEvol.setCellValue("-")
          }

          // Surface columns follow; in light mode the reference surface lands in column 5 and no
          // scenario surface is written.
          val cellSurfRef = cellIterator.next()
          cellSurfRef.setCellValue(totalSurfacesRef)
          if (totalSurfacesRef - totalSurfacesRef.toInt != 0d) cellSurfRef.setCellStyle(styleValeur)
          else cellSurfRef.setCellStyle(styleValeurNoDecimal)
          if (!light) {
            val cellSurfOpti = cellIterator.next()
            cellSurfOpti.setCellValue(totalSurfacesOpti)
            if (totalSurfacesOpti - totalSurfacesOpti.toInt != 0d) cellSurfOpti.setCellStyle(styleValeur)
            else cellSurfOpti.setCellStyle(styleValeurNoDecimal)
          }
          if (mV.cid == 0 && mV.mcid == 0) {
            // Only differences already collected from earlier rows are summed. The "all cultures,
            // all modes" rows are taken last (sortBy above), after every culture-level row of their zone.
            val valuesFind = valuesAbsolute.filter(k => k(0) == mV.zid)
            var totalAbsolute = 0.0
            valuesFind.foreach(v => totalAbsolute += v(2))
            // Deviation is half the summed absolute surface differences divided by the reference
            // surface. Example: differences of 20 and 20 ha on a 150 ha reference give 40 / 300 ≈
            // 0.133, shown as 13.3%.
            val deviation = totalAbsolute/(2*totalSurfacesRef)
            val deviationKey: Seq[Double] = Seq(mV.zid.toDouble, deviation)
            // Several indicators share the culture-0, mode-0 row of a zone, but their surface
            // totals do not depend on the indicator, so keeping the first deviation per zone loses
            // nothing.
            if (!allDeviations.exists(dK => dK(0) == deviationKey(0))) allDeviations += deviationKey
          }
        }
      }
    })

    // Appends label-only rows, with no values, for combinations listed in allKeys but not in keys.
    if (keys.size != allKeys.size) {
      val missingKeys = allKeys diff keys
      missingKeys.map(k => {
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        Range.inclusive(0, 3).foreach(i => currentRow.createCell(i))

        var cellIterator = currentRow.cellIterator()
        cellIterator.next().setCellValue(mapZones(k(0)))
        cellIterator.next().setCellValue(mapCultures(k(1)))
        cellIterator.next().setCellValue(mapConduites(k(2)))
        cellIterator.next().setCellValue(indicateurs.find(i => i.id == k(3)).get.name.get)

        nbRow += 1
      })
    }

    // One row per zone that had an all-cultures, all-modes row, written after every other row; it
    // spans nine cells even in light mode.
    allDeviations.map(d => {
      val currentRow = donneesBrutesSheet.createRow(nbRow)
      Range.inclusive(0, 8).foreach(i => currentRow.createCell(i))

      var cellIterator = currentRow.cellIterator()
      val cellZoneDev = cellIterator.next()
      cellZoneDev.setCellValue(mapZones(d(0).toInt))
      if (d(0) == 0) cellZoneDev.setCellStyle(styleEnsemble)
      val cellCultureDev = cellIterator.next()
      cellCultureDev.setCellValue("Ensemble des cultures")
      cellCultureDev.setCellStyle(styleEnsemble)
      val cellModeDev = cellIterator.next()
      cellModeDev.setCellValue("Ensemble des modes")
      cellModeDev.setCellStyle(styleEnsemble)
      cellIterator.next().setCellValue("Déviation")
      cellIterator.next().setCellValue("-")
      // The deviation value goes in the scenario-value column, so light mode shows no deviation
      // figure, only dashes.
      if (!light) {
        val cellValueDev = cellIterator.next()
        cellValueDev.setCellValue(d(1))
        if (d(1) - d(1).toInt != 0d) cellValueDev.setCellStyle(stylePourcentage)
        else cellValueDev.setCellStyle(stylePourcentageNoDecimal)
      }
      // Dashes fill the evolution column and both surface columns; in light mode these three land
      // in columns 5 to 7.
      cellIterator.next().setCellValue("-")
      cellIterator.next().setCellValue("-")
      cellIterator.next().setCellValue("-")

      nbRow += 1
    })
  }

  /**
   * In this sheet, all dats used to calculate scenario are displayed
   */
  def buildDonneesBrutesSheet(scenario: Scenario, matrice: MatricesOutput, donneesBrutesSheet : Sheet,
                                      styleBold : CellStyle, indicateurs: Seq[Indicateur],
                                      mapZones:  mutable.HashMap[Int, String],
                                      mapCultures:  mutable.HashMap[Int, String],
                                      mapConduites:  mutable.HashMap[Int, String]) = {
    // Every zone × culture × mode combination, used at the end to add rows for combinations
    // without matrix data; if buildValeursAgregeesSheet already ran with the same maps, this
    // includes the id-0 "Ensemble" entries.
    val allKeys: mutable.ListBuffer[Seq[Int]] = mutable.ListBuffer()
    mapZones.foreach(z =>
      mapCultures.foreach(c =>
        mapConduites.foreach(mc => allKeys += Seq(z._1, c._1, mc._1))
      )
    )
    // Unlike the aggregated sheet, only the loaded lines are used here, with no placeholders
    // added.
    val datas = matricesIndicateursValuesDao.getByMatriceId(matrice.mid)
    val matriceIndicators = matricesIndicateursDao.get(matrice.mid)
    val datasAssolement = assolementDao.getByTerritoryId(matrice.tid)
    val light = scenario.scType.getOrElse(1) == -1
    // In light mode no scenario surfaces are read and the scenario-surface column is not written.
    val datasResult: Seq[ResultValue] = if (!light) scenario.results else Seq[ResultValue]()

    val rowHeader = donneesBrutesSheet.createRow(0)
    // The returned value counts the header columns: three labels, one per distinct indicator, then
    // one or two surfaces.
    val nbColumn = createRowHeaderDonneesBrutes(rowHeader, styleBold, indicateurs, matriceIndicators, light)
    val keys: mutable.ListBuffer[Seq[Int]] = mutable.ListBuffer()

    val resultsScenarioRef = if (scenario.scRef.getOrElse(0) == 0) Seq[ResultValue]()
    else scenariosResultDao.get(scenario.scRef.get)

    var nbRow = 1
    // One row per distinct (zone, culture, mode) in load order; the first line of a key creates
    // the row, and the values of later lines with that key are picked up by the indicator lookup
    // below.
    datas.foreach(mV => {
      val key = Seq(mV.zid, mV.cid, mV.mcid)
      var found = false
      keys.foreach(k => if (k(0) == key(0) && k(1) == key(1) && k(2) == key(2)) found = true)
      if (!found) {
        keys += key
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        nbRow += 1
        // A zone, culture or mode id missing from the label maps makes the apply calls below
        // throw.
        Range.inclusive(0, nbColumn).foreach(i => currentRow.createCell(i))

        val cellIterator = currentRow.cellIterator()
        cellIterator.next().setCellValue(mapZones(mV.zid))
        cellIterator.next().setCellValue(mapCultures(mV.cid))
        cellIterator.next().setCellValue(mapConduites(mV.mcid))

        // One cell per matrix indicator, in header order, so each column holds that indicator's
        // value; a missing line or missing value writes an empty string.
        matriceIndicators.foreach(i => {
          datas.find(m => m.zid == mV.zid &&  m.cid == mV.cid && m.mcid == mV.mcid && m.iid == i.iid) match {
            case Some(matriceLine) => {
              if (matriceLine.value.isDefined) cellIterator.next().setCellValue(matriceLine.value.get)
              else cellIterator.next().setCellValue("")
            }
            case None => cellIterator.next().setCellValue("")
          }
        })
        // Reference surface chosen as in the aggregated sheet: assolement for scRef 0, reference
        // results with typeValeur -4 otherwise, and 0 when nothing matches or scRef is absent.
        if (scenario.scRef.isDefined && scenario.scRef.get == 0) {
          datasAssolement.find(d => d.zid.get == mV.zid &&
            d.cid.get == mV.cid && d.mcid.get == mV.mcid) match {
            case Some(line) => if (line.surface.isDefined) cellIterator.next().setCellValue(line.surface.get)
            else cellIterator.next().setCellValue(0d)
            case None => cellIterator.next().setCellValue(0d)
          }
        }
        else {
          resultsScenarioRef.find(r => r.zid == mV.zid && r.cid == mV.cid &&
            r.mcid == mV.mcid && r.typeValeur == -4) match {
            case Some(result) => cellIterator.next().setCellValue(result.surface)
            case None => cellIterator.next().setCellValue(0d)
          }
        }
        // Scenario surface; both the -999 marker and a missing result are written as 0.
        if (!light) datasResult.find(d => d.zid == mV.zid && d.cid == mV.cid &&
          d.mcid == mV.mcid && d.typeValeur == -4) match {
          case Some(line) => {
            if (line.surface != -999) cellIterator.next().setCellValue(line.surface)
            else cellIterator.next().setCellValue(0d)
          }
          case None => cellIterator.next().setCellValue(0d)
        }
      }
    })

    // Combinations without any matrix line get a row holding only their three labels, after all
    // data rows.
    if (keys.size != allKeys.size) {
      val missingKeys = allKeys diff keys
      missingKeys.map(k => {
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        Range.inclusive(0, 2).foreach(i => currentRow.createCell(i))

        val cellIterator = currentRow.cellIterator()
        cellIterator.next().setCellValue(mapZones(k(0)))
        cellIterator.next().setCellValue(mapCultures(k(1)))
        cellIterator.next().setCellValue(mapConduites(k(2)))

        nbRow += 1
      })
    }
  }

  /**
   * In this sheet, all objectifs from the scenario are displayed
   */
  def buildObjectifsSheet(scenario: Scenario, sheet : Sheet, styleBold : CellStyle,
                                  indicateurs: Seq[Indicateur], mapZones:  mutable.HashMap[Int, String],
                                  mapCultures:  mutable.HashMap[Int, String],
                                  mapConduites:  mutable.HashMap[Int, String]) = {
    // Each objective takes one row, or two when its category is 0; nbRow tracks the next free row
    // across both.
    val objectifs = scenario.objectifs
    val rowHeader = sheet.createRow(0)
    createRowHeaderObjectifs(rowHeader, styleBold)
    var nbRow = 1
    objectifs.foreach(obj => {
      // Objectives whose actif is absent or false are left out.
      if (obj.actif.isDefined && obj.actif.get) {
        val currentRow = sheet.createRow(nbRow)
        Range.inclusive(0, 11).foreach(i => currentRow.createCell(i))
        val cellIterator = currentRow.cellIterator()

        // setBricksCells fills the leading cells and returns the iterator the writes below
        // continue with; those seven writes line up with header columns 5 to 11 only if it has
        // used exactly five cells.
        val iteratorUpdated = exportCCEUtils.setBricksCells(nbRow, cellIterator, obj, indicateurs,
          mapZones, mapCultures, mapConduites)

        // Sense column: modes 0 and 1 write ">=" on this first row, other modes their sign from
        // typeOptions, and an unknown mode or no mode an empty cell.
        if (obj.mode.isDefined) {
          val mode = obj.mode.get
          if (mode != 0 && mode != 1) {
            typeOptions.get(mode) match {
              case Some(modeLabel) => iteratorUpdated.next().setCellValue(modeLabel)
              case None => iteratorUpdated.next().setCellValue("")
            }
          }
          else iteratorUpdated.next().setCellValue(">=")
        }
        else iteratorUpdated.next().setCellValue("")
        // Type column: modes 0 and 1 take their label from surfaceOptions, other modes "Valeur".
        // Example: mode 1 gives ">=" and "Variable (%)", mode 7 gives ">=" and "Valeur".
        if (obj.mode.isDefined) {
          val mode = obj.mode.get
          if (mode != 0 && mode != 1) iteratorUpdated.next().setCellValue("Valeur")
          else surfaceOptions.get(mode) match {
            case Some(modeLabel) => iteratorUpdated.next().setCellValue(modeLabel)
            case None => iteratorUpdated.next().setCellValue("")
          }
        }
        else iteratorUpdated.next().setCellValue("")

        // Target references are told apart by typeR, and each group becomes one comma-separated
        // cell.
        val ofZonesObjectif = obj.objectifRef.filter(oRef => oRef.typeR == "ofZid")
        val ofCulturesObjectif = obj.objectifRef.filter(oRef => oRef.typeR == "ofCid")
        val ofConduitesObjectif = obj.objectifRef.filter(oRef => oRef.typeR == "ofMCid")
        if (ofZonesObjectif.nonEmpty) {
          var zonesLabel = ""
          ofZonesObjectif foreach (z =>
            mapZones.get(z.refid) match {
              case Some(name) => zonesLabel += name + ", "
              case None => zonesLabel += "!zone introuvable!, "
            })
          // dropRight(2) removes the trailing ", ". Example: refids 2 and 9 with only 2 in
          // mapZones give "<name of 2>, !zone introuvable!".
          iteratorUpdated.next().setCellValue(zonesLabel.dropRight(2))
        }
        else iteratorUpdated.next().setCellValue("")
        if (ofCulturesObjectif.nonEmpty) {
          var culturesLabel = ""
          ofCulturesObjectif foreach (c =>
            mapCultures.get(c.refid) match {
              case Some(name) => culturesLabel += name + ", "
              case None => culturesLabel += "!culture introuvable!, "
            })
          iteratorUpdated.next().setCellValue(culturesLabel.dropRight(2))
        }
        else iteratorUpdated.next().setCellValue("")
        if (ofConduitesObjectif.nonEmpty) {
          var conduitesLabel = ""
          ofConduitesObjectif foreach (mc =>
            mapConduites.get(mc.refid) match {
              case Some(name) => conduitesLabel +=  name + ", "
              case None => conduitesLabel += "!mode de conduite introuvable!, "
            })
          iteratorUpdated.next().setCellValue(conduitesLabel.dropRight(2))
        }
        else iteratorUpdated.next().setCellValue("")

        // The first row carries val_1; the second row written for category 0 carries val_2.
        if (obj.val_1.isDefined) iteratorUpdated.next().setCellValue(obj.val_1.get)
        else iteratorUpdated.next().setCellValue("")
        if (obj.description.isDefined) iteratorUpdated.next().setCellValue(obj.description.get)
        else iteratorUpdated.next().setCellValue("")

        nbRow += 1
        // Category 0 objectives are ranges: a second row repeats the same cells with "<=" for
        // modes 0 and 1 and val_2 as the value. Example: mode 0, val_1 10, val_2 50 give ">= 10"
        // then "<= 50", both typed "Valeur (ha)".
        if (obj.category.isDefined && obj.category.get == 0 ) {
          val secondRow = sheet.createRow(nbRow)
          Range.inclusive(0, 11).foreach(i => secondRow.createCell(i))
          val cellIteratorBis = secondRow.cellIterator()
          val iteratorUpdatedBis = exportCCEUtils.setBricksCells(nbRow, cellIteratorBis, obj, indicateurs,
            mapZones, mapCultures, mapConduites)

          // Only the sign for modes 0 and 1 differs from the first row; other modes repeat their
          // typeOptions sign.
          if (obj.mode.isDefined) {
            val mode = obj.mode.get
            if (mode != 0 && mode != 1) {
              typeOptions.get(mode) match {
                case Some(modeLabel) => iteratorUpdatedBis.next().setCellValue(modeLabel)
                case None => iteratorUpdatedBis.next().setCellValue("")
              }
            }
            else iteratorUpdatedBis.next().setCellValue("<=")
          }
          else iteratorUpdatedBis.next().setCellValue("")
          if (obj.mode.isDefined) {
            val mode = obj.mode.get
            if (mode != 0 && mode != 1) iteratorUpdatedBis.next().setCellValue("Valeur")
            else surfaceOptions.get(mode) match {
              case Some(modeLabel) => iteratorUpdatedBis.next().setCellValue(modeLabel)
              case None => iteratorUpdatedBis.next().setCellValue("")
            }
          }
          else iteratorUpdatedBis.next().setCellValue("")

          val ofZonesObjectif1 = obj.objectifRef.filter(oRef => oRef.typeR == "ofZid")
          val ofCulturesObjectif1 = obj.objectifRef.filter(oRef => oRef.typeR == "ofCid")
          val ofConduitesObjectif1 = obj.objectifRef.filter(oRef => oRef.typeR == "ofMCid")
          if (ofZonesObjectif1.nonEmpty) {
            var zonesLabel = ""
            ofZonesObjectif1 foreach (z =>
              mapZones.get(z.refid) match {
                case Some(name) => zonesLabel +=  name + ", "
                case None => zonesLabel += "!zone introuvable!, "
              })
            iteratorUpdatedBis.next().setCellValue(zonesLabel.dropRight(2))
          }
          else iteratorUpdatedBis.next().setCellValue("")
          if (ofCulturesObjectif1.nonEmpty) {
            var culturesLabel = ""
            ofCulturesObjectif1 foreach (c =>
              mapCultures.get(c.refid) match {
                case Some(name) => culturesLabel +=  name + ", "
                case None => culturesLabel += "!culture introuvable!, "
              })
            iteratorUpdatedBis.next().setCellValue(culturesLabel.dropRight(2))
          }
          else iteratorUpdatedBis.next().setCellValue("")
          if (ofConduitesObjectif1.nonEmpty) {
            var conduitesLabel = ""
            ofConduitesObjectif1 foreach (mc =>
              mapConduites.get(mc.refid) match {
                case Some(name) => conduitesLabel +=  name + ", "
                case None => conduitesLabel += "!mode de conduite introuvable!, "
              })
            iteratorUpdatedBis.next().setCellValue(conduitesLabel.dropRight(2))
          }
          else iteratorUpdatedBis.next().setCellValue("")

          if (obj.val_2.isDefined) iteratorUpdatedBis.next().setCellValue(obj.val_2.get)
          else iteratorUpdatedBis.next().setCellValue("")
          if (obj.description.isDefined) iteratorUpdatedBis.next().setCellValue(obj.description.get)
          else iteratorUpdatedBis.next().setCellValue("")

          nbRow += 1
        }
      }
    })
  }

  /**
   * In this sheet, informations generals about scenario(s) are displayed
   */
  def buildDescriptifSheet(scenarios: Seq[Scenario], sheet : Sheet, styleBold : CellStyle) = {
    // With several scenarios the header has the three optimisation columns in every case; with
    // one, only if its scType is not -1. An empty scenarios list throws on head.
    val rowHeader = sheet.createRow(0)
    val scType = if (scenarios.length > 1) 1 else scenarios.head.scType.getOrElse(1)
    // The header count minus one is the last cell index, so each row gets exactly as many cells as
    // header columns.
    val nbColumn = createRowHeaderDescriptif(rowHeader, styleBold, scType) - 1

    var nbRow = 1
    scenarios.foreach(scenario => {
      val descriptifRow = sheet.createRow(nbRow)
      Range.inclusive(0, nbColumn).foreach(i => descriptifRow.createCell(i))
      val cellIterator = descriptifRow.cellIterator()
      if (scenario.name.isDefined) cellIterator.next().setCellValue(scenario.name.get)
      else cellIterator.next().setCellValue("")
      if (scenario.description.isDefined) cellIterator.next().setCellValue(scenario.description.get)
      else cellIterator.next().setCellValue("")
      // Light scenarios write only name and description; in a multi-scenario sheet their last
      // three cells stay empty.
      if (scenario.scType.getOrElse(1) != -1) {
        // Reference column: 0 means the current assolement, and any other id is resolved through
        // scenariosDao, with separate placeholder texts for an unnamed and a missing scenario.
        if (scenario.scRef.isDefined) {
          if (scenario.scRef.get == 0) cellIterator.next().setCellValue("Assolement actuel")
          else {
            val scenarioRefOpt = scenariosDao.get(scenario.scRef.get)
            scenarioRefOpt match {
              case Some(scenarioRef) => if (scenarioRef.name.isDefined) cellIterator.next().setCellValue(scenarioRef.name.get)
              else cellIterator.next().setCellValue("!scenario de référence inconnu!")
              case None => cellIterator.next().setCellValue("!scenario de référence introuvable!")
            }
          }
        }
        else cellIterator.next().setCellValue("")
        // Criterion column: -1 means deviation, other ids are looked up as indicators, and an
        // indicator without a name writes a placeholder.
        if (scenario.iidDirection.isDefined) {
          if(scenario.iidDirection.get == -1) cellIterator.next().setCellValue("Déviation")
          else {
            val indicateur = referencialDao.getIndicateur(scenario.iidDirection.get)
            if (indicateur.name.isDefined) cellIterator.next().setCellValue(indicateur.name.get)
            else cellIterator.next().setCellValue("!indicateur inconnu!")
          }
        }
        else cellIterator.next().setCellValue("")

        // Direction 0 is written as "Minimiser", 1 as "Maximiser", and any other value as an empty
        // cell.
        if (scenario.direction.isDefined) {
          if (scenario.direction.get == 0) cellIterator.next().setCellValue("Minimiser")
          else if (scenario.direction.get == 1) cellIterator.next().setCellValue("Maximiser")
          else cellIterator.next().setCellValue("")
        }
        else cellIterator.next().setCellValue("")
      }
      nbRow += 1
    })
  }

  /**
   * Writes the rotation-rule sheet: row 0 holds the rotation-respect flag, row 1 the header, and
   * the following rows the Eco+ rules then the AB rules, each list sorted by ascending id.
   */
  def buildRotationsSheet(scenario: Scenario, sheet : Sheet,
                          styleBold : CellStyle, mapCultures:  mutable.HashMap[Int, String]) = {
    // id.get throws if a rule has no id.
    val reglesRotationsEco = scenario.constraintsEco.sortWith((x1, x2) => x1.id.get < x2.id.get)
    val reglesRotationsAB = scenario.constraintsAB.sortWith((x3, x4) => x3.id.get < x4.id.get)

    // These two cells are created directly as strings rather than through a cell iterator.
    val rowRespectRegles = sheet.createRow(0)
    val cellRespectLabel = rowRespectRegles.createCell(0, CellType.STRING)
    cellRespectLabel.setCellValue("Respect des règles de rotation ?")
    val cellRespectValue = rowRespectRegles.createCell(1, CellType.STRING)
    if (scenario.respect.isDefined) {
      if (scenario.respect.get) cellRespectValue.setCellValue("Oui")
      else cellRespectValue.setCellValue("Non")
    }
    else cellRespectValue.setCellValue("")

    val rowHeader = sheet.createRow(1)
    createRowHeaderRotations(rowHeader, styleBold)
    var nbRow = 2
    // Both rule lists write the same seven columns and share nbRow, so the AB rows follow the last
    // Eco+ row.
    reglesRotationsEco.map(rEco => {
      val currentRow = sheet.createRow(nbRow)
      nbRow += 1
      Range.inclusive(0, 6).foreach(i => currentRow.createCell(i))

      val cellIterator = currentRow.cellIterator()
      cellIterator.next().setCellValue("Eco+")
      cellIterator.next().setCellValue(rEco.id.get)
      // ensemble true is written as "Ensemble", false as "Chaque", and absent as an empty cell.
      if (rEco.ensemble.isDefined) {
        if (rEco.ensemble.get) cellIterator.next().setCellValue("Ensemble")
        else cellIterator.next().setCellValue("Chaque")
      }
      else cellIterator.next().setCellValue("")
      if (rEco.cultureType.isDefined) {
        val cultureTypeLabel = culturesTypes.get(rEco.cultureType.get)
        if (cultureTypeLabel.isDefined) cellIterator.next().setCellValue(cultureTypeLabel.get)
        else cellIterator.next().setCellValue("")
      }
      else cellIterator.next().setCellValue("")
      // Culture ids become one comma-separated cell; ids not in mapCultures write a placeholder
      // name.
      if (rEco.cultures.nonEmpty) {
        var culturesLabel = ""
        rEco.cultures foreach (c =>
          mapCultures.get(c) match {
            case Some(name) => culturesLabel +=  name + ", "
            case None => culturesLabel += "!culture introuvable!, "
          })
        cellIterator.next().setCellValue(culturesLabel.dropRight(2))
      }
      else cellIterator.next().setCellValue("")

      // min and max are written as text with "%" appended, not as numbers.
      if (rEco.min.isDefined) cellIterator.next().setCellValue(rEco.min.get + "%")
      else cellIterator.next().setCellValue("")
      if (rEco.max.isDefined) cellIterator.next().setCellValue(rEco.max.get + "%")
      else cellIterator.next().setCellValue("")
    })

    // Same layout as the Eco+ loop, with the type written as "AB".
    reglesRotationsAB.map(rAB => {
      val currentRow = sheet.createRow(nbRow)
      nbRow += 1
      Range.inclusive(0, 6).foreach(i => currentRow.createCell(i))

      val cellIterator = currentRow.cellIterator()
      cellIterator.next().setCellValue("AB")
      cellIterator.next().setCellValue(rAB.id.get)
      if (rAB.ensemble.isDefined) {
        if (rAB.ensemble.get) cellIterator.next().setCellValue("Ensemble")
        else cellIterator.next().setCellValue("Chaque")
      }
      else cellIterator.next().setCellValue("")
      if (rAB.cultureType.isDefined) {
        val cultureTypeLabel = culturesTypes.get(rAB.cultureType.get)
        if (cultureTypeLabel.isDefined) cellIterator.next().setCellValue(cultureTypeLabel.get)
        else cellIterator.next().setCellValue("")
      }
      else cellIterator.next().setCellValue("")
      if (rAB.cultures.nonEmpty) {
        var culturesLabel = ""
        rAB.cultures foreach (c =>
          mapCultures.get(c) match {
            case Some(name) => culturesLabel += name + ", "
            case None => culturesLabel += "!culture introuvable!, "
          })
        cellIterator.next().setCellValue(culturesLabel.dropRight(2))
      }
      else cellIterator.next().setCellValue("")

      if (rAB.min.isDefined) cellIterator.next().setCellValue(rAB.min.get + "%")
      else cellIterator.next().setCellValue("")
      if (rAB.max.isDefined) cellIterator.next().setCellValue(rAB.max.get + "%")
      else cellIterator.next().setCellValue("")
    })
  }

  /**
   * Twelve columns, matching the twelve cells created for each objective row in
   * buildObjectifsSheet.
   */
  def createRowHeaderObjectifs(row: Row, styleBold : CellStyle) = {
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Type d'indicateur", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "N° règle", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 5, CellType.STRING, "Sens de la contrainte", Some(styleBold))
    exportCCEUtils.createCell(row, 6, CellType.STRING, "Type de contrainte", Some(styleBold))
    exportCCEUtils.createCell(row, 7, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 8, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 9, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 10, CellType.STRING, "Valeur", Some(styleBold))
    exportCCEUtils.createCell(row, 11, CellType.STRING, "Description", Some(styleBold))
  }

  /**
   * Header for buildValeursAgregeesSheet: nine columns, or six in light mode with the reference
   * surface moved to column 5.
   */
  def createRowHeaderValeursAgregees(row: Row, styleBold : CellStyle, light : Boolean) = {
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Indicateurs", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Valeur de référence", Some(styleBold))
    if (!light) {
      exportCCEUtils.createCell(row, 5, CellType.STRING, "Valeur scénario", Some(styleBold))
      exportCCEUtils.createCell(row, 6, CellType.STRING, "Evolution", Some(styleBold))
    }
    val col = if (light) 5 else 7
    exportCCEUtils.createCell(row, col, CellType.STRING, "Surface de référence", Some(styleBold))
    if (!light) {
      exportCCEUtils.createCell(row, 8, CellType.STRING, "Surface scénario", Some(styleBold))
    }
  }

  /**
   * Returns the number of header columns: three labels, one per distinct matrix indicator, and one
   * or two surface columns. Example: 4 distinct indicators in normal mode give 3 + 4 + 2 = 9.
   */
  def createRowHeaderDonneesBrutes(row: Row, styleBold: CellStyle, indicateurs: Seq[Indicateur],
                                   matriceIndicators : Seq[MatricesIndicateurs], light : Boolean) : Int = {
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "Modes de conduite", Some(styleBold))
    var keysIndicateurs : scala.collection.mutable.ListBuffer[Int] = scala.collection.mutable.ListBuffer()
    var nbColumn = 3
    // An indicator id repeated in the matrix list gets only one column.
    matriceIndicators.foreach(iM => {
      val id = iM.iid
      if(!keysIndicateurs.contains(id)) {
        keysIndicateurs += id
        // The match has no None case, so an indicator missing from indicateurs throws a
        // MatchError, and one without a name throws on get.
        indicateurs.find(i => i.id == id) match {
          case Some(indicateur) => {
            exportCCEUtils.createCell(row, nbColumn, CellType.STRING, indicateur.name.get, Some(styleBold))
            nbColumn += 1
          }
        }
      }
    })
    exportCCEUtils.createCell(row, nbColumn, CellType.STRING, "Surface de référence", Some(styleBold))
    nbColumn += 1
    if (!light) {
      exportCCEUtils.createCell(row, nbColumn, CellType.STRING, "Surface du scénario", Some(styleBold))
      nbColumn += 1
    }
    nbColumn
  }

  /**
   * Seven columns, matching the seven cells created for each rule in buildRotationsSheet.
   */
  def createRowHeaderRotations(row : Row, styleBold : CellStyle) = {
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Type", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "N° règle", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "Regroupement", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Type de cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Liste cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 5, CellType.STRING, "Min", Some(styleBold))
    exportCCEUtils.createCell(row, 6, CellType.STRING, "Max", Some(styleBold))
  }

  /**
   * Returns 5 for any scenario type other than -1 and 2 for -1; buildDescriptifSheet uses this to
   * size each row.
   */
  def createRowHeaderDescriptif(row: Row, styleBold : CellStyle, scenarioType : Int) : Int = {
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Nom", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Description", Some(styleBold))
    var nbColumn = 2
    if (scenarioType != -1) {
      exportCCEUtils.createCell(row, 2, CellType.STRING, "Scénario de référence", Some(styleBold))
      exportCCEUtils.createCell(row, 3, CellType.STRING, "Critère d'optimisation", Some(styleBold))
      exportCCEUtils.createCell(row, 4, CellType.STRING, "Direction", Some(styleBold))
      nbColumn += 3
    }
    nbColumn
  }
}
