/*
 * Writes the sheets of an Excel workbook, using Apache POI, that compare land-use scenarios with a
 * reference scenario: active objectives, rotation rules, raw matrix values per zone, culture and
 * driving mode with their surfaces, and values aggregated over "ensemble" groups. Each build
 * method gets a sheet from its caller, writes a bold header on row 0 through one of the
 * createRowHeader methods, and then appends rows with a running counter, filling cells in header
 * order through a cell iterator. Zone, culture and driving-mode ids are turned into labels by
 * three id-to-name maps passed in by the caller. The aggregated-values builder puts a 0 "ensemble"
 * entry into each of those maps, so a raw-data sheet built afterwards with the same maps would
 * count those entries among its combinations. Matrix values and matrix indicators are read through
 * the injected DAOs by matrix id.
 */
package dramebex.territory

import javax.inject.{Inject, Singleton}

import dramebex.utils.ExportCCEUtils
import fr.aquasys.daeau.territory.assolement.itf.AssolementDao
import fr.aquasys.daeau.territory.matrix.itf.{MatricesIndicateursDao, MatricesIndicateursValuesDao}
import fr.aquasys.daeau.territory.matrix.model.{MatricesIndicateurs, MatricesIndicateursValues, MatricesOutput}
import fr.aquasys.daeau.territory.scenario.anorms.ReferencialDao
import fr.aquasys.daeau.territory.scenario.itf.{ScenariosDao, ScenariosResultDao}
import fr.aquasys.daeau.territory.scenario.model.Scenario
import fr.aquasys.daeau.territory.scenario.model.referencial.Indicateur
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.ss.usermodel.{CellStyle, CellType, FillPatternType, IndexedColors, Row, Sheet}
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Singleton whose fields are constant lookup tables; the methods write only into the sheet they
 * are given and keep nothing between calls.
 */
@Singleton
class ScenariosComparisonFileController @Inject()(implicit scenariosDao: ScenariosDao,
                                        scenariosResultDao: ScenariosResultDao,
                                        assolementDao: AssolementDao,
                                        matricesIndicateursDao: MatricesIndicateursDao,
                                        matricesIndicateursValuesDao: MatricesIndicateursValuesDao,
                                        referencialDao: ReferencialDao,
                                        exportCCEUtils: ExportCCEUtils,
                                        logUtil: LogUtil) {

  val modelDirectory: String = "MODELS_DIRECTORY"

  /**
   * Maps an objective mode code to the sign shown under "Sens de la contrainte". Codes 0 and 1 are
   * absent because the objectives builder handles them before it looks here.
   */
  val typeOptions = scala.collection.mutable.HashMap[Int, String](2 -> "<", 3 -> ">", 4 -> "=", 6 -> "<=", 7 -> ">=" )
  /**
   * Used only for objective modes 0 and 1; every other defined mode is labelled plain "Valeur".
   */
  val surfaceOptions = scala.collection.mutable.HashMap[Int, String](0 -> "Valeur (ha)", 1 -> "Variable (%)" )
  /**
   * Maps a rotation rule's cultureType code to its label; a code outside 0 to 5 leaves the cell
   * empty.
   */
  val culturesTypes = scala.collection.mutable.HashMap[Int, String](0 -> "Cultures", 1 -> "Têtes de rotation", 2 -> "Pluriannuelles",
    3 -> "Cultures de printemps", 4 -> "Cultures d'automne", 5 -> "Légumineuses")

  /**
   * Writes one row per active objective of each scenario, in scenario order, starting on row 1
   * below the header. An objective of category 0 gets a second row right after its first one, with
   * val_2 as the value and "<=" instead of ">=" for modes 0 and 1. Objectives whose actif is None
   * or false are skipped. For example, two scenarios with 2 and 1 active objectives, one of them
   * of category 0, fill rows 1 to 4.
   */
  def buildObjectifsSheetComparison(scenarios: Seq[Scenario], sheet: Sheet, styleBold: CellStyle, indicateurs: Seq[Indicateur],
                                    mapZones: mutable.HashMap[Int, String], mapCultures: mutable.HashMap[Int, String],
                                    mapConduites: mutable.HashMap[Int, String]): Unit = {
    val rowHeader = sheet.createRow(0)
    createRowHeaderObjectifsComparison(rowHeader, styleBold)
    var nbRow = 1
    scenarios.foreach(scenario => {
      val objectifs = scenario.objectifs
      objectifs.foreach(obj => {
        // Only objectives that are explicitly active are exported; None counts as inactive.
        if (obj.actif.isDefined && obj.actif.get == true) {
          val currentRow = sheet.createRow(nbRow)
          // All 13 header columns exist before any value is written, so the iterator visits them
          // in column order. Every branch below takes exactly one cell, which keeps each value
          // under its header.
          for (i <- 0 to 12) {
            currentRow.createCell(i)
          }
          val cellIterator = currentRow.cellIterator()
          // Scénario
          cellIterator.next().setCellValue(scenario.name.getOrElse(""))

          // Config Indicateur
          val iteratorUpdated = exportCCEUtils.setBricksCells(nbRow, cellIterator, obj, indicateurs, mapZones, mapCultures, mapConduites)

          // Sens de la contrainte
          if (obj.mode.isDefined) {
            // Modes 0 and 1 are surface bounds, so this first row always reads ">=". Other modes
            // show their sign from typeOptions, and an unknown code such as 5 leaves the cell
            // blank.
            obj.mode.get match {
              case 0 | 1 => iteratorUpdated.next().setCellValue(">=")
              case _ =>
                typeOptions.get(obj.mode.get) match {
                  case Some(modeLabel) => iteratorUpdated.next().setCellValue(modeLabel)
                  case _ => iteratorUpdated.next().setCellValue("")
                }
            }
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          // Type de contrainte
          if (obj.mode.isDefined) {
            // Mode 0 or 1 takes its surface label and any other defined mode shows "Valeur"; a
            // missing mode leaves this cell and the sign cell blank.
            obj.mode.get match {
              case 0 | 1 =>
                surfaceOptions.get(obj.mode.get) match {
                  case Some(modeLabel) => iteratorUpdated.next().setCellValue(modeLabel)
                  case _ => iteratorUpdated.next().setCellValue("")
                }
              case _ => iteratorUpdated.next().setCellValue("Valeur")
            }
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          // Zones, cultures et modes de conduite concernés
          val ofZonesObjectif = obj.objectifRef.filter(_.typeR == "ofZid")
          val ofCulturesObjectif = obj.objectifRef.filter(_.typeR == "ofCid")
          val ofConduitesObjectif = obj.objectifRef.filter(_.typeR == "ofMCid")
          if (ofZonesObjectif.nonEmpty) {
            var zonesLabel = ""
            // Appends "name, " for each id and writes a placeholder for an id missing from the map
            // instead of failing. With ids named A and B the text is "A, B, ", and dropRight 2
            // trims it to "A, B".
            ofZonesObjectif.foreach(z => {
              mapZones.get(z.refid) match {
                case Some(name) =>
                  zonesLabel += name + ", "
                case _ =>
                  zonesLabel += "!zone introuvable!, "
              }
            })
            iteratorUpdated.next().setCellValue(zonesLabel dropRight 2)
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          if (ofCulturesObjectif.nonEmpty) {
            var culturesLabel = ""
            ofCulturesObjectif.foreach(c => {
              mapCultures.get(c.refid) match {
                case Some(name) =>
                  culturesLabel += name + ", "
                case _ =>
                  culturesLabel += "!culture introuvable!, "
              }
            })
            iteratorUpdated.next().setCellValue(culturesLabel dropRight 2)
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          if (ofConduitesObjectif.nonEmpty) {
            var conduitesLabel = ""
            ofConduitesObjectif.foreach(mc => {
              mapConduites.get(mc.refid) match {
                case Some(name) =>
                  conduitesLabel += name + ", "
                case _ =>
                  conduitesLabel += "!mode de conduite introuvable!, "
              }
            })
            iteratorUpdated.next().setCellValue(conduitesLabel dropRight 2)
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          // Valeur
          if (obj.val_1.isDefined) {
            // An objective of category 0 shows val_1 on this row and val_2 on the row below.
            iteratorUpdated.next().setCellValue(obj.val_1.get)
          } else {
            iteratorUpdated.next().setCellValue("")
          }
          // Description
          if (obj.description.isDefined) {
            iteratorUpdated.next().setCellValue(obj.description.get)
          } else {
            iteratorUpdated.next().setCellValue("")
          }

          // The counter moves on before the category check, so the optional second row lands
          // directly below this one.
          nbRow = nbRow + 1
          // Catégorie 0 : seconde ligne avec la borne haute (val_2)
          if (obj.category.isDefined && obj.category.get == 0) {
            val secondRow = sheet.createRow(nbRow)
            for (i <- 0 to 12) {
              secondRow.createCell(i)
            }
            val cellIteratorBis = secondRow.cellIterator()
            // Scénario
            cellIteratorBis.next().setCellValue(scenario.name.getOrElse(""))
            // Config Indicateur
            val iteratorUpdatedBis = exportCCEUtils.setBricksCells(nbRow, cellIteratorBis, obj, indicateurs, mapZones, mapCultures, mapConduites)

            // Sens de la contrainte
            if (obj.mode.isDefined) {
              obj.mode.get match {
                // This is the upper-bound row of a surface objective.
                case 0 | 1 => iteratorUpdatedBis.next().setCellValue("<=")
                case _ =>
                  typeOptions.get(obj.mode.get) match {
                    case Some(modeLabel) => iteratorUpdatedBis.next().setCellValue(modeLabel)
                    case _ => iteratorUpdatedBis.next().setCellValue("")
                  }
              }
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            // Type de contrainte
            if (obj.mode.isDefined) {
              obj.mode.get match {
                case 0 | 1 =>
                  surfaceOptions.get(obj.mode.get) match {
                    case Some(modeLabel) => iteratorUpdatedBis.next().setCellValue(modeLabel)
                    case _ => iteratorUpdatedBis.next().setCellValue("")
                  }
                case _ => iteratorUpdatedBis.next().setCellValue("Valeur")
              }
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            // Zones, cultures et modes de conduite concernés
            val ofZonesObjectif = obj.objectifRef.filter(_.typeR == "ofZid")
            val ofCulturesObjectif = obj.objectifRef.filter(_.typeR == "ofCid")
            val ofConduitesObjectif = obj.objectifRef.filter(_.typeR == "ofMCid")
            if (ofZonesObjectif.nonEmpty) {
              var zonesLabel = ""
              ofZonesObjectif.foreach(z => {
                mapZones.get(z.refid) match {
                  case Some(name) =>
                    zonesLabel += name + ", "
                  case _ =>
                    zonesLabel += "!zone introuvable!, "
                }
              })
              iteratorUpdatedBis.next().setCellValue(zonesLabel dropRight 2)
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            if (ofCulturesObjectif.nonEmpty) {
              var culturesLabel = ""
              ofCulturesObjectif.foreach(c => {
                mapCultures.get(c.refid) match {
                  case Some(name) =>
                    culturesLabel += name + ", "
                  case _ =>
                    culturesLabel += "!culture introuvable!, "
                }
              })
              iteratorUpdatedBis.next().setCellValue(culturesLabel dropRight 2)
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            if (ofConduitesObjectif.nonEmpty) {
              var conduitesLabel = ""
              ofConduitesObjectif.foreach(mc => {
                mapConduites.get(mc.refid) match {
                  case Some(name) =>
                    conduitesLabel += name + ", "
                  case _ =>
                    conduitesLabel += "!mode de conduite introuvable!, "
                }
              })
              iteratorUpdatedBis.next().setCellValue(conduitesLabel dropRight 2)
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            // Valeur
            if (obj.val_2.isDefined) {
              iteratorUpdatedBis.next().setCellValue(obj.val_2.get)
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            // Description
            if (obj.description.isDefined) {
              iteratorUpdatedBis.next().setCellValue(obj.description.get)
            } else {
              iteratorUpdatedBis.next().setCellValue("")
            }
            // Counts the extra row so the next objective starts below it.
            nbRow = nbRow + 1
          }
        }
      })
    })

  }

  /**
   * Writes the reference scenario's rule compliance on row 0 and the header on row 1. From row 2
   * it writes every rotation rule of each scenario: its Eco+ rules first, then its AB rules, each
   * group sorted by rule id. idScenarioRef must be the id of one of the scenarios; otherwise find
   * yields None and get throws right after row 0 is created.
   */
  def buildRotationsSheetComparison(scenarios: Seq[Scenario], idScenarioRef: Int, sheet:Sheet, styleBold: CellStyle, mapCultures: mutable.HashMap[Int, String]): Unit = {
    val rowRespectRegles = sheet.createRow(0)
    val cellRespectLabel = rowRespectRegles.createCell(0, CellType.STRING)
    cellRespectLabel.setCellValue("Respect des règles de rotation ?")
    val cellRespectValue = rowRespectRegles.createCell(1, CellType.STRING)
    val scenarioRef = scenarios.find(sc => sc.id == idScenarioRef).get
    // respect has three states: true gives "Oui", false gives "Non" and None gives an empty cell.
    if (scenarioRef.respect.isDefined) {
      if (scenarioRef.respect.get) {
        cellRespectValue.setCellValue("Oui")
      } else {
        cellRespectValue.setCellValue("Non")
      }
    } else {
      cellRespectValue.setCellValue("")
    }

    // Règles
    val rowHeader = sheet.createRow(1)
    createRowHeaderRotationsComparison(rowHeader, styleBold)
    // Highest cell index of a rule row; cells 0 to 7 match the eight header columns.
    val nbCol = 7
    var nbRow = 2
    scenarios.foreach(scenario => {
      // The sort calls get on each id, so every rule must have an id; an empty rule list writes no
      // rows.
      val reglesRotationsEco = scenario.constraintsEco.sortWith(_.id.get < _.id.get)
      val reglesRotationsAB = scenario.constraintsAB.sortWith(_.id.get < _.id.get)

      // map is used only for its side effects. nbRow advances as soon as a row is created, so rows
      // stay contiguous across scenarios and rule types.
      reglesRotationsEco.map(rEco => {
        val currentRow = sheet.createRow(nbRow)
        nbRow = nbRow + 1
        for (i <- 0 to nbCol) currentRow.createCell(i)
        val cellIterator = currentRow.cellIterator()

        cellIterator.next().setCellValue(scenario.name.getOrElse(""))
        cellIterator.next().setCellValue("Eco+")
        // Num Règle
        cellIterator.next().setCellValue(rEco.id.get)
        // Each of the three outcomes takes one cell, so the later columns keep their place even
        // when ensemble is None.
        if (rEco.ensemble.isDefined) {
          if (rEco.ensemble.get) {
            cellIterator.next().setCellValue("Ensemble")
          } else {
            cellIterator.next().setCellValue("Chaque")
          }
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rEco.cultureType.isDefined) {
          val cultureTypeLabel = culturesTypes.get(rEco.cultureType.get)
          if (cultureTypeLabel.isDefined) {
            cellIterator.next().setCellValue(cultureTypeLabel.get)
          } else {
            cellIterator.next().setCellValue("")
          }
        } else {
          cellIterator.next().setCellValue("")
        }
        // Culture ids are joined as on the objectives sheet: unknown ids get a placeholder and the
        // trailing ", " is removed.
        if (rEco.cultures.nonEmpty) {
          var culturesLabel = ""
          rEco.cultures.foreach(c => {
            mapCultures.get(c) match {
              case Some(name) =>
                culturesLabel += name + ", "
              case _ =>
                culturesLabel += "!culture introuvable!, "
            }
          })
          cellIterator.next().setCellValue(culturesLabel dropRight 2)
        } else {
          cellIterator.next().setCellValue("")
        }
        // The bound is concatenated with "%", so the cell holds text rather than a number with a
        // percentage format.
        if (rEco.min.isDefined) {
          cellIterator.next().setCellValue(rEco.min.get+ "%")
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rEco.max.isDefined) {
          cellIterator.next().setCellValue(rEco.max.get + "%")
        } else {
          cellIterator.next().setCellValue("")
        }
      })
      // Same layout as the Eco+ block, with the type "AB"; a change to one block must be repeated
      // in the other.
      reglesRotationsAB.map(rAB => {
        val currentRow = sheet.createRow(nbRow)
        nbRow = nbRow + 1
        for (i <- 0 to nbCol) currentRow.createCell(i)
        val cellIterator = currentRow.cellIterator()

        cellIterator.next().setCellValue(scenario.name.getOrElse(""))
        cellIterator.next().setCellValue("AB")
        // Num Règle
        cellIterator.next().setCellValue(rAB.id.get)
        if (rAB.ensemble.isDefined) {
          if (rAB.ensemble.get) {
            cellIterator.next().setCellValue("Ensemble")
          } else {
            cellIterator.next().setCellValue("Chaque")
          }
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rAB.cultureType.isDefined) {
          val cultureTypeLabel = culturesTypes.get(rAB.cultureType.get)
          if (cultureTypeLabel.isDefined) {
            cellIterator.next().setCellValue(cultureTypeLabel.get)
          } else {
            cellIterator.next().setCellValue("")
          }
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rAB.cultures.nonEmpty) {
          var culturesLabel = ""
          rAB.cultures.foreach(c => {
            mapCultures.get(c) match {
              case Some(name) =>
                culturesLabel += name + ", "
              case _ =>
                culturesLabel += "!culture introuvable!, "
            }
          })
          cellIterator.next().setCellValue(culturesLabel dropRight 2)
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rAB.min.isDefined) {
          cellIterator.next().setCellValue(rAB.min.get+ "%")
        } else {
          cellIterator.next().setCellValue("")
        }
        if (rAB.max.isDefined) {
          cellIterator.next().setCellValue(rAB.max.get + "%")
        } else {
          cellIterator.next().setCellValue("")
        }
      })
    })
  }

  /**
   * Writes one row per distinct (zone, culture, mode) triple found in the matrix values. Each row
   * holds the three labels, one column per distinct matrix indicator, the reference scenario's
   * surface and one surface per other scenario, in header order. Triples of the full zone ×
   * culture × mode product that have no matrix value are appended afterwards with labels only.
   * Every zid, cid and mcid in the matrix values must be a key of its map, because labels are read
   * with apply, which throws on a missing key.
   */
  def buildDonneesBrutesSheetComparison(scenarios: Seq[Scenario], scenarioRef: Int, matrice: MatricesOutput, donneesBrutesSheet: Sheet,
                               styleBold: CellStyle, indicateurs: Seq[Indicateur], mapZones: mutable.HashMap[Int, String],
                               mapCultures: mutable.HashMap[Int, String], mapConduites: mutable.HashMap[Int, String]) = {
    // Liste de toutes les combinaisons possibles de zones, cultures et modes de conduite
    val allKeys = ListBuffer.empty[Seq[Int]]
    // Cross product of the three maps: 2 zones, 3 cultures and 2 modes give 12 triples. It is used
    // at the end to find the combinations the matrix does not cover.
    mapZones.foreach(z => {
      mapCultures.foreach(c => {
        mapConduites.foreach(mc => {
          allKeys += Seq[Int](z._1, c._1, mc._1)
        })
      })
    })

    val datas = matricesIndicateursValuesDao.getByMatriceId(matrice.mid)
    val matriceIndicators = matricesIndicateursDao.get(matrice.mid)
    // Results of the reference scenario; scenarioRef must match a scenario id, or get throws.
    val datasRef = scenarios.find(sc => sc.id == scenarioRef).get.results
    // Every scenario except the reference, in input order; their surface columns follow this order
    // in the header and in each row.
    val scenariosWithoutRef = scenarios.filter(sc => sc.id != scenarioRef)

    val rowHeader = donneesBrutesSheet.createRow(0)
    // The header returns the index of the column after its last one, and each data row creates its
    // cells up to that index.
    val nbColumn = createRowHeaderDonneesBrutesComparison(rowHeader, styleBold, indicateurs, matriceIndicators, scenariosWithoutRef)

    val keys = ListBuffer.empty[Seq[Int]]
    var nbRow = 1
    // The matrix holds one value per indicator, so the same triple comes back several times. The
    // linear scan of keys lets only its first occurrence produce a row.
    datas.foreach(mV => {
      val key = Seq[Int](mV.zid, mV.cid, mV.mcid)
      var found = false
      keys.foreach(k => {
        if (k(0) == key(0) && k(1) == key(1) && k(2) == key(2)) {
          found = true
        }
      })
      if (!found) {
        keys += key

        // Zone, culture, mode de conduite
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        nbRow = nbRow + 1
        for (i <- 0 to nbColumn) currentRow.createCell(i)
        val cellIterator = currentRow.cellIterator()
        cellIterator.next().setCellValue(mapZones(mV.zid))
        cellIterator.next().setCellValue(mapCultures(mV.cid))
        cellIterator.next().setCellValue(mapConduites(mV.mcid))
        // Valeurs indicateurs
        matriceIndicators.map(_.iid).distinct.foreach(iid => {
          datas.find(m => m.zid == mV.zid && m.cid == mV.cid && m.mcid == mV.mcid && m.iid == iid) match {
            case Some(matriceLine) =>
              if (matriceLine.value.isDefined) {
                val cellValue = cellIterator.next()
                cellValue.setCellValue(matriceLine.value.get)
              } else {
                cellIterator.next().setCellValue("")
              }
            case _ => cellIterator.next().setCellValue("")
          }
        })

        // Surfaces scénario de référence
        datasRef.find(r => r.zid == mV.zid && r.cid == mV.cid && r.mcid == mV.mcid && r.typeValeur == -4) match {
          case Some(result) =>
            cellIterator.next().setCellValue(result.surface)
          case _ =>
            cellIterator.next().setCellValue(0.0)
        }

        // Surfaces autres scénarios
        scenariosWithoutRef.foreach(scenario => {
          // For the other scenarios, both a surface of -999 and a triple with no such result are
          // written as 0.0.
          scenario.results.find(d => d.zid == mV.zid && d.cid == mV.cid && d.mcid == mV.mcid && d.typeValeur == -4) match {
            case Some(line) =>
              if (line.surface != -999) {
                cellIterator.next().setCellValue(line.surface)
              } else {
                cellIterator.next().setCellValue(0.0)
              }
            case _ => cellIterator.next().setCellValue(0.0)
          }
        })
      }
    })

    // On prend les combinaisons de zones, cultures et modes de conduite manquantes
    if (keys.size != allKeys.size) {
      val missingKeys = allKeys.diff(keys)
      missingKeys.map(k => {
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        nbRow = nbRow + 1
        for (i <- 0 to 2) currentRow.createCell(i)
        val cellIterator = currentRow.cellIterator()
        // These triples come from the maps themselves, so the lookups always find a name.
        cellIterator.next().setCellValue(mapZones(k(0)))
        cellIterator.next().setCellValue(mapCultures(k(1)))
        cellIterator.next().setCellValue(mapConduites(k(2)))
      })
    }
  }

  /**
   * Writes one row per (zone, culture, mode, indicator) key that has a 0 ("ensemble") in zone,
   * culture or mode, or whose indicator id is 1. For each row, the matching combinations are
   * summed: the surfaces of the reference and of each other scenario, and matrix value times
   * surface. Indicator 1 is reported as that weighted sum and any other indicator as the
   * area-weighted mean, the sum divided by the surface. Each other scenario then gets its change
   * relative to the reference, based on the weighted sums.
   */
  def buildValeursAgregeesSheetComparison(scenarios: Seq[Scenario], scenarioRef: Int, matrice: MatricesOutput, donneesBrutesSheet: Sheet,
                                   styleBold: CellStyle, workbook: XSSFWorkbook, indicateurs: Seq[Indicateur], mapZones: mutable.HashMap[Int, String],
                                   mapCultures: mutable.HashMap[Int, String], mapConduites: mutable.HashMap[Int, String]) = {
    // Styles
    val stylePourcentage = workbook.createCellStyle()
    // The percentage formats display change ratios, e.g. 0.2 as 20.0% and 1 as 100%. The number
    // formats below do the same for surfaces and values; the whole-number format is chosen when
    // the value has no fraction.
    stylePourcentage.setDataFormat(workbook.createDataFormat.getFormat("0.0%"))
    val stylePourcentageNoDecimal = workbook.createCellStyle()
    stylePourcentageNoDecimal.setDataFormat(workbook.createDataFormat.getFormat("0%"))
    val styleValeur = workbook.createCellStyle()
    styleValeur.setDataFormat(workbook.createDataFormat.getFormat("0.00"))
    val styleValeurNoDecimal = workbook.createCellStyle()
    styleValeurNoDecimal.setDataFormat(workbook.createDataFormat.getFormat("0"))
    // Light yellow fill marks the label cells that stand for an "ensemble".
    val styleEnsemble = workbook.createCellStyle()
    styleEnsemble.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index)
    styleEnsemble.setFillPattern(FillPatternType.SOLID_FOREGROUND)

    // Copied into a ListBuffer so the placeholder entries below can be appended to it.
    val datas = ListBuffer(matricesIndicateursValuesDao.getByMatriceId(matrice.mid): _*)
    val matriceIndicators = matricesIndicateursDao.get(matrice.mid)
    // Liste de toutes les combinaisons possibles de zones, cultures, modes de conduite et indicateurs
    // (en comptant les 0 pour "ensemble")
    val allKeys = ListBuffer.empty[Seq[Int]]
    // Key 0 stands for the whole of a dimension. These puts change the maps the caller passed in,
    // so any later user of those maps sees the 0 entries.
    mapZones.put(0, "Ensemble des zones")
    mapCultures.put(0, "Ensemble des cultures")
    mapConduites.put(0, "Ensemble des modes")
    mapZones.foreach(z => {
      mapCultures.foreach(c => {
        mapConduites.foreach(mc => {
          matriceIndicators.foreach(i => {
            // On rajoute des données fictives pour inclure les données d'ensemble
            // (par zone, par culture, par mode et au global pour chaque indicateur)
            datas += new MatricesIndicateursValues(matrice.mid, i.iid, z._1, c._1, mc._1)
            allKeys += Seq[Int](z._1, c._1, mc._1, i.iid)
          })
        })
      })
    })

    val rowHeader = donneesBrutesSheet.createRow(0)
    val resultsScenarioRef = scenarios.find(sc => sc.id == scenarioRef).get.results
    val scenariosWithoutRef = scenarios.filter(sc => sc.id != scenarioRef)
    // Returns the column count, 6 + 3 × the number of other scenarios; each row creates its cells
    // from 0 up to that count.
    val nbCol = createRowHeaderValeursAgregeesComparison(rowHeader, styleBold, scenariosWithoutRef)

    // Parcours des données
    val keys = ListBuffer.empty[Seq[Int]]
    val valuesAbsolute = ListBuffer.empty
    var nbRow = 1
    // Same first-occurrence deduplication as on the raw sheet, here over four-part keys.
    datas.foreach(mV => {
      val key = Seq[Int](mV.zid, mV.cid, mV.mcid, mV.iid)
      var found = false
      keys.foreach(k => {
        if (k(0) == key(0) && k(1) == key(1) && k(2) == key(2) && k(3) == key(3)) {
          found = true
        }
      })
      if (!found) {
        // The key is recorded even when no row is written for it, so the missing-key pass at the
        // end does not bring it back.
        keys += key
        // Keys that are specific in zone, culture and mode produce no row unless their indicator
        // is 1.
        if (mV.zid != 0 && mV.cid != 0 && mV.mcid != 0 && mV.iid != 1) {
        } else {
          val currentRow = donneesBrutesSheet.createRow(nbRow)
          nbRow = nbRow + 1
          for (i <- 0 to nbCol) currentRow.createCell(i)
          val cellIterator = currentRow.cellIterator()

          val cellLabelZone = cellIterator.next()
          cellLabelZone.setCellValue(mapZones(mV.zid))
          if (mV.zid == 0) cellLabelZone.setCellStyle(styleEnsemble)
          val cellLabelCulture = cellIterator.next()
          cellLabelCulture.setCellValue(mapCultures(mV.cid))
          if (mV.cid == 0) cellLabelCulture.setCellStyle(styleEnsemble)
          val cellLabelConduite = cellIterator.next()
          cellLabelConduite.setCellValue(mapConduites(mV.mcid))
          if (mV.mcid == 0) cellLabelConduite.setCellStyle(styleEnsemble)
          // The indicator must be present in indicateurs with a defined name, since both lookups
          // use get.
          cellIterator.next().setCellValue(indicateurs.find(i => i.id == mV.iid).get.name.get)

          // On récupère la liste des zones, cultures et modes de conduite concernés
          val listZones = ListBuffer.empty[Int]
          val listCultures = ListBuffer.empty[Int]
          val listConduites = ListBuffer.empty[Int]
          // A 0 id expands to every id in the map, which now includes 0 itself; a specific id
          // stays alone.
          if (mV.zid != 0) {
            listZones += mV.zid
          } else {
            mapZones.foreach(z => {
              listZones += z._1
            })
          }
          if (mV.cid != 0) {
            listCultures += mV.cid
          } else {
            mapCultures.foreach(c => {
              listCultures += c._1
            })
          }
          if (mV.mcid != 0) {
            listConduites += mV.mcid
          } else {
            mapConduites.foreach(mc => {
              listConduites += mc._1
            })
          }

          // Running sums for the reference scenario: value × surface, and surface, over the
          // expanded combinations. Each other scenario keeps the same pair in mapScenarioValeurs
          // under its id.
          var totalMatriceRefValues = 0.0
          var totalSurfacesRef = 0.0
          val mapScenarioValeurs = scala.collection.mutable.HashMap.empty[Int, (Double, Double)]

          listZones.foreach(zid => {
            listCultures.foreach(cid => {
              listConduites.foreach(mcid => {
                var matriceValue = 0.0
                // The first line that matches the combination and the indicator gives the value.
                // No line, or an undefined value, counts as 0, so that combination adds only its
                // surface.
                datas.find(m => m.zid == zid && m.cid == cid && m.mcid == mcid && m.iid == mV.iid) match {
                  case Some(matriceLine) =>
                    if (matriceLine.value.isDefined) {
                      matriceValue = matriceLine.value.get
                    }
                  case _ =>
                }
                // Scénario de référence
                resultsScenarioRef.find(r => r.zid == zid && r.cid == cid && r.mcid == mcid && r.typeValeur == -4) match {
                  case Some(result) =>
                    // For example, values 10 and 20 on 2 ha and 3 ha add 10×2 + 20×3 = 80 to the
                    // weighted sum and 5 to the surface.
                    totalMatriceRefValues = totalMatriceRefValues + (matriceValue * result.surface)
                    totalSurfacesRef = totalSurfacesRef + result.surface
                  case _ =>
                    totalMatriceRefValues = totalMatriceRefValues + 0.0
                    totalSurfacesRef = totalSurfacesRef + 0.0
                }
                // Autre scénario
                scenariosWithoutRef.foreach(scenario => {
                  // A scenario enters the map only when one of its combinations has a surface
                  // other than -999. A scenario with none gets blank surface and value cells and
                  // "-" as its change.
                  scenario.results.find(r => r.zid == zid && r.cid == cid && r.mcid == mcid && r.typeValeur == -4) match {
                    case Some(result) =>
                      if (result.surface != -999) {
                        mapScenarioValeurs.get(scenario.id) match {
                          case Some(value) =>
                            mapScenarioValeurs.remove(scenario.id)
                            val totalMatriceOptiValues = value._1 + (matriceValue * result.surface)
                            val totalSurfacesOpti = value._2 + result.surface
                            mapScenarioValeurs.put(scenario.id, (totalMatriceOptiValues, totalSurfacesOpti))
                          case _ =>
                            val totalMatriceOptiValues = matriceValue * result.surface
                            val totalSurfacesOpti = result.surface
                            mapScenarioValeurs.put(scenario.id, (totalMatriceOptiValues, totalSurfacesOpti))
                        }
                      }
                    case _ =>
                  }
                })
              })
            })
          })

          val cellSurfaceRef = cellIterator.next()
          cellSurfaceRef.setCellValue(totalSurfacesRef)
          // Whole numbers get the "0" format and others get "0.00", so 12.5 shows as 12.50 and
          // 12.0 shows as 12.
          if (totalSurfacesRef - totalSurfacesRef.toInt != 0) {
            cellSurfaceRef.setCellStyle(styleValeur)
          } else {
            cellSurfaceRef.setCellStyle(styleValeurNoDecimal)
          }

          scenariosWithoutRef.foreach(scenario => {
            mapScenarioValeurs.get(scenario.id) match {
              case Some(value) =>
                val cellValOpti = cellIterator.next()
                cellValOpti.setCellValue(value._2)
                if (value._2 - value._2.toInt != 0) {
                  cellValOpti.setCellStyle(styleValeur)
                } else {
                  cellValOpti.setCellStyle(styleValeurNoDecimal)
                }
              case _ =>
                val cellValOpti = cellIterator.next()
                cellValOpti.setCellValue("")
            }
          })

          val cellValRef = cellIterator.next()
          var valRef = 0.0
          // Indicator 1 is kept as the weighted sum. Any other indicator becomes the area-weighted
          // mean, 80 / 5 = 16 in the example above, or 0 when no surface was found.
          if (mV.iid == 1){
            valRef = totalMatriceRefValues
          } else {
            if (totalSurfacesRef != 0) {
              valRef = totalMatriceRefValues / totalSurfacesRef
            }
          }
          cellValRef.setCellValue(valRef)
          if (valRef - valRef.toInt != 0) {
            cellValRef.setCellStyle(styleValeur)
          } else {
            cellValRef.setCellStyle(styleValeurNoDecimal)
          }

          scenariosWithoutRef.foreach(scenario => {
            mapScenarioValeurs.get(scenario.id) match {
              case Some(value) =>
                val cellValOpti = cellIterator.next()
                var valOpti = 0.0
                // Same rule as for the reference: the weighted sum for indicator 1, otherwise the
                // sum divided by the scenario's surface, or 0 when that surface is 0.
                if (mV.iid == 1) {
                  valOpti = value._1
                } else {
                  if (value._2 != 0) {
                    valOpti = value._1 / value._2
                  }
                }
                cellValOpti.setCellValue(valOpti)
                if (valOpti - valOpti.toInt != 0) {
                  cellValOpti.setCellStyle(styleValeur)
                } else {
                  cellValOpti.setCellStyle(styleValeurNoDecimal)
                }
              case _ =>
                val cellValOpti = cellIterator.next()
                cellValOpti.setCellValue("")
            }
          })

          scenariosWithoutRef.foreach(scenario => {
            mapScenarioValeurs.get(scenario.id) match {
              case Some(value) =>
                val cellEvol = cellIterator.next()
                // The change compares weighted sums, not means: a reference of 100 and a scenario
                // of 120 give (120 − 100) / 100 = 0.2, shown as 20.0%. A zero reference with a
                // positive scenario writes "-". A positive reference with a zero scenario writes
                // −100%, and both zero write 0%. Any negative sum falls through to "-".
                if (totalMatriceRefValues > 0 && value._1 > 0) {
                  val evol = (value._1 - totalMatriceRefValues) / totalMatriceRefValues
                  cellEvol.setCellValue(evol)
                  if (evol - evol.toInt != 0) {
                    cellEvol.setCellStyle(stylePourcentage)
                  } else {
                    cellEvol.setCellStyle(stylePourcentageNoDecimal)
                  }
                } else if (totalMatriceRefValues == 0 && value._1 > 0) {
                  cellEvol.setCellValue("-")
                } else if (totalMatriceRefValues > 0 && value._1 == 0) {
                  cellEvol.setCellValue(-1)
                  cellEvol.setCellStyle(stylePourcentageNoDecimal)
                } else if (totalMatriceRefValues == 0 && value._1 == 0) {
                  cellEvol.setCellValue(0)
                  cellEvol.setCellStyle(stylePourcentageNoDecimal)
                } else {
                  cellEvol.setCellValue("-")
                }
              case _ =>
                val cellValOpti = cellIterator.next()
                cellValOpti.setCellValue("-")
            }
          })
        }
      }
    })
    // On prend les combinaisons zones / cultures / modes de conduite / indicateurs manquantes
    if (keys.size != allKeys.size) {
      val missingKeys = allKeys.diff(keys)
      missingKeys.map(k => {
        val currentRow = donneesBrutesSheet.createRow(nbRow)
        nbRow = nbRow + 1
        for (i <- 0 to 3) currentRow.createCell(i)
        val cellIterator = currentRow.cellIterator()
        cellIterator.next().setCellValue(mapZones(k(0)))
        cellIterator.next().setCellValue(mapCultures(k(1)))
        cellIterator.next().setCellValue(mapConduites(k(2)))
        cellIterator.next().setCellValue(indicateurs.find(i => i.id == k(3)).get.name.get)
      })
    }
  }

  /************************* CREATE HEADERS OF SHEETS ***************************************/
  // Création des cellules d'en-tête du fichier de comparaison de scénarios - Onglet Données brutes
  def createRowHeaderDonneesBrutesComparison(row: Row, styleBold: CellStyle, indicateurs: Seq[Indicateur], matriceIndicators: Seq[MatricesIndicateurs],
                                             scenarios: Seq[Scenario]): Int = {
    // Zone, culture, mode de conduite
    val cellZ = row.createCell(0, CellType.STRING)
    cellZ.setCellValue("Zones")
    val cellC = row.createCell(1, CellType.STRING)
    cellC.setCellValue("Cultures")
    val cellMC = row.createCell(2, CellType.STRING)
    cellMC.setCellValue("Modes de conduite")

    // Indicator columns start at column 3 and follow the first appearance of each iid among the
    // matrix indicators. Each iid must be present in indicateurs with a defined name.
    val keysIndicateurs = ListBuffer.empty[Int]
    var nbColumn = 3
    matriceIndicators.foreach(iM => {
      val id = iM.iid
      if (!keysIndicateurs.contains(id)) {
        keysIndicateurs += id
        indicateurs.find(i => i.id == id) match {
          case Some(indicateur) =>
            val cellInd = row.createCell(nbColumn, CellType.STRING)
            cellInd.setCellValue(indicateur.name.get)
            nbColumn = nbColumn + 1
        }
      }
    })
    // Surface scénario de référence
    val cellRef = row.createCell(nbColumn, CellType.STRING)
    cellRef.setCellValue("Surface de référence")
    nbColumn = nbColumn + 1
    // Surfaces autres scénarios
    scenarios.foreach(scenario => {
      val cellSurf = row.createCell(nbColumn, CellType.STRING)
      cellSurf.setCellValue("Surface du scénario " + scenario.name.getOrElse(""))
      nbColumn = nbColumn + 1
    })

    // getLastCellNum is one past the last cell index, so this loop bolds every header cell,
    // including the surface columns.
    for (i <- 0 until row.getLastCellNum) {
      row.getCell(i).setCellStyle(styleBold)
    }
    // Index of the next free column; for example 3 + 2 indicators + 1 + 2 scenarios = 8.
    nbColumn
  }

  // Cellules d'en-tête de l'onglet "Objectifs"
  def createRowHeaderObjectifsComparison(row: Row, styleBold: CellStyle): Unit = {
    // Column order must match the order in which the objectives builder uses its cell iterator,
    // part of it through setBricksCells.
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Scénario", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Type d'indicateur", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "N° règle", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 5, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 6, CellType.STRING, "Sens de la contrainte", Some(styleBold))
    exportCCEUtils.createCell(row, 7, CellType.STRING, "Type de contrainte", Some(styleBold))
    exportCCEUtils.createCell(row, 8, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 9, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 10, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 11, CellType.STRING, "Valeur", Some(styleBold))
    exportCCEUtils.createCell(row, 12, CellType.STRING, "Description", Some(styleBold))
  }

  // Cellules d'en-tête de l'onglet des règles de rotation
  def createRowHeaderRotationsComparison(row: Row, styleBold: CellStyle): Unit = {
    // Eight columns, matching cells 0 to 7 of each rule row.
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Scénario", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Type", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "N° règle", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Regroupement", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Type de cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 5, CellType.STRING, "Liste cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 6, CellType.STRING, "Min", Some(styleBold))
    exportCCEUtils.createCell(row, 7, CellType.STRING, "Max", Some(styleBold))
  }

  // Cellules d'en-tête de l'onglet "Valeurs agrégées"
  def createRowHeaderValeursAgregeesComparison(row: Row, styleBold: CellStyle, scenarios: Seq[Scenario]): Int = {
    // Column order is the order in which the aggregated builder uses its iterator: surfaces, then
    // the reference value, then the scenario values, then the changes, each group in scenario
    // order.
    exportCCEUtils.createCell(row, 0, CellType.STRING, "Zones", Some(styleBold))
    exportCCEUtils.createCell(row, 1, CellType.STRING, "Cultures", Some(styleBold))
    exportCCEUtils.createCell(row, 2, CellType.STRING, "Modes de conduite", Some(styleBold))
    exportCCEUtils.createCell(row, 3, CellType.STRING, "Indicateurs", Some(styleBold))
    exportCCEUtils.createCell(row, 4, CellType.STRING, "Surface de référence", Some(styleBold))
    var nbCol = 5
    scenarios.foreach(scenario => {
      exportCCEUtils.createCell(row, nbCol, CellType.STRING, "Surface " + scenario.name.getOrElse(""), Some(styleBold))
      nbCol = nbCol + 1
    })
    exportCCEUtils.createCell(row, nbCol, CellType.STRING, "Valeur de référence", Some(styleBold))
    nbCol = nbCol + 1
    scenarios.foreach(scenario => {
      exportCCEUtils.createCell(row, nbCol, CellType.STRING, "Valeur " + scenario.name.getOrElse(""), Some(styleBold))
      nbCol = nbCol + 1
    })
    scenarios.foreach(scenario => {
      exportCCEUtils.createCell(row, nbCol, CellType.STRING, "Evolution " + scenario.name.getOrElse(""), Some(styleBold))
      nbCol = nbCol + 1
    })
    // With two other scenarios, 5 + 2 + 1 + 2 + 2 = 12 is returned, which is both the column count
    // and the last cell index the rows create.
    nbCol
  }

}
