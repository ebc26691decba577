/*
 * Builds a zip of per-station measure files from the parameters of an export job.
 * exportStationsMeasuresZip reads JSON parameters from an ExportTmp record and works out an output
 * directory. It creates a timestamped working folder there and loops over the requested stations.
 * For each station it loads measures for the station's type, turns them into ExportedData rows and
 * writes one CSV or XLSX file, updating job progress and logs as it goes. It then zips the folder,
 * deletes it and returns the zip's path. Quality rows come from getQualityExport, which reads a
 * positional list of referential label maps; getQualityAnalysisExport reuses it for a single
 * station.
 */
package controllers.exportTmp.stationMeasures

import java.io.{BufferedOutputStream, File, FileOutputStream}

import anorm.{SqlParser, SqlStringInterpolation}
import controllers.fileExport.XLSorCSVExportController
import domain.StationCodeAquadb
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.operation.PrettyOperation
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, HydrometryUtils, MathUtil, PiezometryUtils, PluviometryUtils, StationTypeUtil}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.util.{Failure, Success, Try}

/**
 * Every dependency is injected; the DAOs feed measures and referential labels, and
 * XLSorCSVExportController turns rows into file bytes.
 */
class ExportStationMeasuresController @Inject()(
  implicit logUtil: LogUtil,
  XLSorCSVExportController: XLSorCSVExportController,
  ExportTmpDao: ExportTmpDao,
  piezometerMeasureDao: PiezometerMeasureDao,
  pluvioChronicDao: PluvioChronicDao,
  hydroChronicDao: HydroChronicDao,
  qualityDao: QualityDao,
  contributorsDao: ContributorsDao,
  parameterDao: ParameterDao,
  unitDao: UnitDao,
  supportDao: SupportDao,
  fractionDao: FractionDao,
  sandreCodeDao: SandreCodeDao,
  landmarkDao: StationLandmarkDao,
  SieauParametersDao: SieauParametersDao,
  DataTypeDao: DataTypeDao,
  database: Database){

  /**
   * Returns a relative path to the generated zip. Any failure is logged to the job and rethrown,
   * which stops the whole export with no zip.
   */
  def exportStationsMeasuresZip(exportTmp: ExportTmp, jobExecutionId: Long): String = {
    // An absent params value throws "No params". JSON that fails to validate as
    // StationMeasuresGlobalParams logs an ERROR job entry and throws "Bad input".
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[StationMeasuresGlobalParams]
      .fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
          logUtil.error(error.toString)
          throw new Exception("Bad input")
        },
        params => {
          // Folder name is the station type (or "Station inconnue") followed by a ddMMYYYY_HHmmss
          // timestamp, so two runs in the same second share a name.
          val dirName: String = exportTmp.stationType.getOrElse("Station inconnue") + "_" + new DateTime().toString("ddMMYYYY_HHmmss")

          // A non-blank exportDir is resolved under the UPLOAD_DIRECTORY environment variable,
          // which must be set. Without one, the temporary export directory from ExportFileUtils is
          // used.
          val exportDir = if(params.exportDir.exists(_.trim.nonEmpty)) {
            val ftp = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", {
              throw new Exception("UPLOAD_DIRECTORY is not in .env")
            }))
            // Rejects exportDir values such as "../other" whose canonical path falls outside
            // UPLOAD_DIRECTORY.
            if (!isInside(ftp, ftp + "/" + params.exportDir.get)) {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : exportDir", "")
              throw new Exception("Bad input")
            }
            FileUtil.toPath(ftp + "/" + params.exportDir.get)
          } else ExportFileUtils.getTmpExportDirectoryName

          // Deletes a leftover folder of the same name so its files cannot end up in this zip.
          if (new File(exportDir + "/" + dirName).exists()){
            FileUtil.rmFiles(exportDir + "/" + dirName)
          }

          // The folder is created by a shell command run inside exportDir, so dirName is used
          // relative to that directory.
          val dirCMD = "mkdir " + dirName
          FileUtil.runCMDInScript(exportDir, Seq(dirCMD), logUtil)

          // This check comes after the working folder is created; an empty request logs
          // NOTHING_TO_DO and aborts.
          if (params.exportData.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
            throw new Exception("Nothing to export")
          }

          // The first entry's type decides which referential labels are loaded. This assumes every
          // entry shares that type.
          val chosenStationType = params.exportData.head.station.stationType

          //libellés des référentiels pour l'export qualité
          val referentialsLabels: Option[Seq[Map[String, String]]] = StationTypeUtil.StationType(chosenStationType) match {
            // Loads nine label maps in a fixed order: contributors, parameters, units, supports,
            // fractions, status, qualification, remark, place. getQualityExport destructures them
            // by position, so the order and count must not change.
            case StationTypeUtil.QUALITY => Some(Seq(
              contributorsDao.getAllLight().map(c ⇒ c.id.getOrElse(0).toString → c.name.getOrElse("")).toMap,
              parameterDao.getAllLight().map(c ⇒ c.code → c.shortLabel.getOrElse(c.name)).toMap,
              unitDao.getAllLight().map(c ⇒ c.code → c.symbol.orElse(c.name).getOrElse("")).toMap,
              supportDao.getAllLight().map(c ⇒ c.code → c.name.getOrElse("")).toMap,
              fractionDao.getAllLight().map(c ⇒ c.code → c.name.getOrElse("")).toMap,
              sandreCodeDao.getSandreList("ANALYSES.STATUT").map(c ⇒ c.code.toString → c.name).toMap,
              sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION").map(c ⇒ c.code.toString → c.name).toMap,
              sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE").map(c ⇒ c.code.toString → c.name).toMap,
              sandreCodeDao.getSandreList("ANALYSES.LIEU").map(c ⇒ c.code.toString → c.name).toMap,
            ))
            case _ =>None
          }

          // Piezometry data types are fetched once, and only when the first entry is a piezometer;
          // for other types the list stays empty.
          val piezoDts = if (params.exportData.headOption.exists(r => StationTypeUtil.StationType(r.station.stationType) == StationTypeUtil.PIEZOMETRY)){
            DataTypeDao.getPiezoDataTypes()
          } else Nil

          // Each entry becomes one file. Work runs inside Try so the outcome can be logged with
          // the station code before a failure is rethrown, which skips the remaining entries.
          params.exportData.zipWithIndex.foreach { case (r, index) =>
            val t: Try[String] = Try {
              // exportType and filename are Options; a missing one throws here and counts as a
              // failure for this station.
              val exportType = r.exportType.get
              val filename = r.filename.get
              // Rejects filenames such as "../x" that would write outside the working folder.
              if (!isInside(exportDir + "/" + dirName, exportDir + "/" + dirName + "/" + filename)) {
                throw new Exception("Bad input")
              }

              val stationType = StationTypeUtil.StationType(r.station.stationType)
              // Loads the code and name of every station of this type for getStationName. The
              // query reruns for each entry; unknown types get Nil.
              val stationsList: Seq[StationCodeAquadb] = if (stationType == StationTypeUtil.QUALITY)
                database.withConnection { implicit c =>
                  SQL"SELECT codequalitometre, nom FROM qualitometres".as(StationCodeAquadb.parser.*)
                }
              else if (stationType == StationTypeUtil.PIEZOMETRY)
                database.withConnection { implicit c =>
                  SQL"SELECT codepiezometre, nom FROM piezometres".as(StationCodeAquadb.parser.*)
                }
              else if (stationType == StationTypeUtil.HYDROMETRY)
                database.withConnection { implicit c =>
                  SQL"SELECT codestation, nom FROM stations_hydro".as(StationCodeAquadb.parser.*)
                }
              else if (stationType == StationTypeUtil.PLUVIOMETRY)
                database.withConnection { implicit c =>
                  SQL"SELECT codepluviometre, nom FROM pluviometres".as(StationCodeAquadb.parser.*)
                }
              else Nil

              // Quality takes only the first data type because its branch ignores dt. Without
              // take(1), every operation would repeat once per data type, and an empty dataTypes
              // list yields no quality rows.
              val data: Seq[Seq[ExportedData]] = (if (stationType == StationTypeUtil.QUALITY) params.dataTypes.take(1) else params.dataTypes).flatMap { dt =>

                StationTypeUtil.StationType(r.station.stationType) match {
                  case StationTypeUtil.PIEZOMETRY =>

                    // A data type counts as a piezometric chronicle when its id is -1 or its
                    // loaded definition has monitoringChronicle set to true.
                    val isPiezoDt = dt.id == -1 || piezoDts.find(_.id.toInt == dt.id).exists(_.monitoringChronicle.contains(true))

                    // Decimal count comes from parametrage_data for project SIES and falls back to
                    // 3 when there is no row.
                    val roundValue = database.withConnection({ implicit c =>
                      SQL"select nombresdecimales from parametrage_data where id=${dt.id} and projet= 'SIES'"
                        .as(SqlParser.scalar[Int].singleOpt)
                        .getOrElse(3)
                    })

                    // Landmark and ground altitude are read only for chronicle types when
                    // displayCote is set to something other than 1. The first chart landmark of
                    // the station is used; otherwise both stay None.
                    val (landmark, groundAlti) =
                      if(isPiezoDt && params.displayCote.isDefined && params.displayCote.get != 1)
                        landmarkDao.getChartLandmarks(Seq(r.station.id)).headOption
                          .map(c => (c.lastlandmark, c.groundRefAlti))
                          .getOrElse((None, None))
                      else (None, None)

                    // For data type -2 a MAX grouping is turned into SUM; every other combination
                    // keeps the requested group.
                    val group = if (params.group.contains("MAX") && dt.id == -2) Some("SUM") else params.group

                    // displayCote is passed only for chronicle types. The boolean given to
                    // toExportData is true only when displayCote equals 1.
                    PiezometryUtils.getPiezoMeasures(r.station.id, dt.id, params.startDate, params.endDate,
                      qualifications = params.qualifications,
                      status = params.status,
                      group = group,
                      displayCote = if(isPiezoDt) params.displayCote else None,
                      landmark = landmark,
                      groundAlti = groundAlti
                    )(piezometerMeasureDao, SieauParametersDao)
                      .map(_.toExportData(r.station.code.getOrElse(""), getStationName(stationsList, r.station.id), dt.name, isPiezoDt && params.displayCote.contains(1),
                        roundValue, params.withStatusQualificationCodes.getOrElse(false)))
                  // Hydrometry uses the requested group unchanged and has no rounding or landmark
                  // handling.
                  case StationTypeUtil.HYDROMETRY =>
                    HydrometryUtils.getHydroMeasures(r.station.id, dt.id, params.startDate, params.endDate,
                      qualifications = params.qualifications,
                      status = params.status,
                      group = params.group
                    )(hydroChronicDao, SieauParametersDao)
                      .map(_.toExportData(r.station.code.getOrElse(""), getStationName(stationsList, r.station.id), dt.name,
                        params.withStatusQualificationCodes.getOrElse(false)))
                  case StationTypeUtil.PLUVIOMETRY =>

                    //pour le groupement MAX de ces types de données, on fait la somme
                    val group = if (params.group.contains("MAX") && Seq(-1, 1, 3).contains(dt.id)) Some("SUM") else params.group

                    PluviometryUtils.getPluvioMeasures(r.station.id, dt.id, params.startDate, params.endDate,
                      qualifications = params.qualifications,
                      status = params.status,
                      group = group
                    )(pluvioChronicDao, SieauParametersDao)
                      .map(_.toExportData(r.station.code.getOrElse(""), getStationName(stationsList, r.station.id), dt.name,
                        params.withStatusQualificationCodes.getOrElse(false)))
                  case StationTypeUtil.QUALITY =>
                    // referentialsLabels.get throws when the first entry was not quality, and that
                    // failure aborts the export.
                    val light = new StationLight(r.station.id, StationTypeUtil.QUALITY, r.station.code, r.station.name)
                    getQualityExport(light, referentialsLabels.get, qualityDao.getPrettyOperations(
                        new QualityFilter(
                          Some(Seq(r.station.id)),
                          startDate = params.startDate,
                          endDate = params.endDate,
                          parameters = params.parameters,
                          threshold = params.threshold,
                          producer = params.producers,
                          campaign = params.campaign
                        )
                      ), params.threshold.nonEmpty)
                }
              }

              // Eight columns, or eleven when status and qualification codes are requested.
              // Quality exports skip this header because getQualityExport supplies its own.
              val header = Seq(
                  ExportedData(Some("Code")),
                  ExportedData(Some("Name")),
                  ExportedData(Some("Date")),
                  ExportedData(Some("Valeur")),
                  ExportedData(Some("Type")),
                  ExportedData(Some("Statut")),
                  ExportedData(Some("Qualification")),
                  ExportedData(Some("Point Initial")),
                )++ (if(params.withStatusQualificationCodes.contains(true)) Seq(
                  ExportedData(Some("Code Statut")),
                  ExportedData(Some("Code Qualification")),
                  ExportedData(Some("Code Point initial"))) else Nil)

              val dataWithHeader = if (stationType == StationTypeUtil.QUALITY) data else header +: data

              // The returned filename is discarded by the caller; only success or failure matters.
              // The xlsm branch asks the exporter for "xlsm" bytes but names the file .xlsx.
              exportType match {
                case "csv" =>
                  val result = XLSorCSVExportController.exportFile("csv", dataWithHeader)
                  val file = ExportFileUtils.getFile(exportDir + "/" + dirName, filename + ".csv")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  try bos.write(result) finally bos.close()
                  filename + ".csv"

                case "xlsm" =>
                  val result = XLSorCSVExportController.exportFile("xlsm", dataWithHeader)
                  val file = ExportFileUtils.getFile(exportDir + "/" + dirName, filename + ".xlsx")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  try bos.write(result) finally bos.close()
                  filename + ".xlsx"

                case "xlsx" =>
                  val result = XLSorCSVExportController.exportFile("xlsx", dataWithHeader)
                  val file = ExportFileUtils.getFile(exportDir + "/" + dirName, filename + ".xlsx")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  try bos.write(result) finally bos.close()
                  filename + ".xlsx"

                case _ =>
                  logUtil.error("No Export Type to export job :\n")
                  throw new Exception("No Export Type to export job")
              }
            }
            t match {
              case Success(_) =>
                // Progress is computed in integer arithmetic before rounding. With three entries,
                // the first gives 100*1/3 = 33 and the last gives 100.
                ExportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100 * (index + 1) / params.exportData.length))
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + r.station.code.getOrElse(""), r.station.code.getOrElse(""))
              case Failure(err) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for station : " + r.station.code.getOrElse(""), r.station.code.getOrElse(""))
                logUtil.printError(err)
                throw err
            }

          }
          // zip -rj stores the files without folder paths, then the working folder is removed;
          // both commands run in exportDir.
          val zipCMD = "zip -rj " + dirName + ".zip " + dirName
          val rmCMD = "rm -r " + dirName
          FileUtil.runCMDInScript(exportDir, Seq(zipCMD, rmCMD), logUtil)
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
          // Uses exportDir when it is non-blank, otherwise "EXPORT/tmp". It passes that through
          // FileUtil.toPath, drops its first character and appends the zip name.
          FileUtil.toPath(params.exportDir.filter(_.trim.nonEmpty).getOrElse("EXPORT/tmp")).drop(1) + dirName + ".zip"
        })
  }

  /**
   * Single-station quality export that reloads all nine referential maps on every call and prints
   * operation and analysis counts to standard output.
   */
  def getQualityAnalysisExport(qualitoId: Int, qualitoCode: String, qualitoName: String,
                               startDate: Option[DateTime], endDate: Option[DateTime], parameters: Option[Seq[String]]): Seq[Seq[ExportedData]] = {
    val operations = qualityDao.getPrettyOperations(new QualityFilter(Some(Seq(qualitoId)), startDate = startDate, endDate = endDate, parameters = parameters))
    println(s"Exporting ${operations.length}, and ${operations.map(_.anaList.length).sum} analysis")

    val referentialsLabels = Seq(
      contributorsDao.getAllLight().map(c ⇒ c.id.getOrElse(0).toString → c.name.getOrElse("")).toMap,
      parameterDao.getAllLight().map(c ⇒ c.code → c.shortLabel.getOrElse(c.name)).toMap,
      unitDao.getAllLight().map(c ⇒ c.code → c.symbol.orElse(c.name).getOrElse("")).toMap,
      supportDao.getAllLight().map(c ⇒ c.code → c.name.getOrElse("")).toMap,
      fractionDao.getAllLight().map(c ⇒ c.code → c.name.getOrElse("")).toMap,
      sandreCodeDao.getSandreList("ANALYSES.STATUT").map(c ⇒ c.code.toString → c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION").map(c ⇒ c.code.toString → c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE").map(c ⇒ c.code.toString → c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.LIEU").map(c ⇒ c.code.toString → c.name).toMap,
    )

    // The station type given here is not read by getQualityExport, which uses only the station's
    // code and name.
    getQualityExport(new StationLight(qualitoId, StationTypeUtil.PIEZOMETRY, Some(qualitoCode), Some(qualitoName)),
      referentialsLabels, operations, withThreshold = false)
  }

  /**
   * Produces a header row followed by one row per analysis. Labels are resolved through
   * referentialsLabels; a code missing from its map gives an empty cell.
   */
  def getQualityExport(s: StationLight, referentialsLabels: Seq[Map[String, String]], ops: Seq[PrettyOperation], withThreshold: Boolean): Seq[Seq[ExportedData]] = {
    // The pattern needs exactly nine maps; any other length throws a MatchError.
    val Seq(contribs, parameters, units, supports, fractions, status, qualifications, remarks, lieus) = referentialsLabels

    // Twenty-six fixed columns plus four "Seuil" columns when withThreshold is true. This count
    // must match the cells built for each row below.
    val header = Seq(
      ExportedData(Some("Code")),
      ExportedData(Some("Nom")),
      ExportedData(Some("Date de prélèvement")),
      ExportedData(Some("Code lieu")),
      ExportedData(Some("Lieu de prélèvement")),
      ExportedData(Some("Labo")),
      ExportedData(Some("Producteur")),
      ExportedData(Some("Date d'analyse")),
      ExportedData(Some("Code paramètre")),
      ExportedData(Some("Paramètre")),
      ExportedData(Some("Résultat")),
      ExportedData(Some("Code unité")),
      ExportedData(Some("Unité")),
      ExportedData(Some("Code support")),
      ExportedData(Some("Support")),
      ExportedData(Some("Code fraction")),
      ExportedData(Some("Fraction")),
      ExportedData(Some("Code remarque")),
      ExportedData(Some("Remarque")),
      ExportedData(Some("Code Statut")),
      ExportedData(Some("Statut")),
      ExportedData(Some("Code qualification")),
      ExportedData(Some("Qualification")),
      ExportedData(Some("Lieu")),
      ExportedData(Some("Limite de détection")),
      ExportedData(Some("Limite de quantification"))) ++
      (if(withThreshold) Seq(1, 2, 3, 4).map(i => ExportedData(Some(s"Seuil $i"))) else Nil)

    // Operations are sorted by date ascending and then reversed, so the newest comes first. An
    // operation with no analyses adds no rows.
    header +: ops.sortBy(_.operation.date.getMillis).reverse.flatMap { op =>
      val operation = op.operation
      op.anaList.map { ana =>
        // Labo, producer and support values go through toInt then toString to match contributor
        // and support keys. For example, a labo of 12 looks up "12". Unit, fraction, remark,
        // status and qualification codes are looked up as they stand.
        Seq(
          ExportedData(s.code, None, Some("String")),
          ExportedData(s.name),
          ExportedData(Some(operation.date.toString("dd/MM/yyyy HH:mm:ss")), format = Some("dd/MM/yyyy HH:mm:ss"), formatType = Some("date")),
          ExportedData(op.pointCode, None, Some("String")),
          ExportedData(op.pointName),
          ExportedData(ana.labo.flatMap(l => contribs.get(l.toInt.toString))),
          ExportedData(operation.producer.flatMap(l => contribs.get(l.toInt.toString))),
          ExportedData(ana.analysisDate.map(_.toString("dd/MM/yyyy HH:mm:ss")), format = Some("dd/MM/yyyy HH:mm:ss"), formatType = Some("date")),
          ExportedData(ana.parameter, None, Some("String")),
          ExportedData(ana.parameter.flatMap(p => parameters.get(p))),
          ExportedData(ana.result.map(_.toString), format = Some("0.000"), formatType = Some("number")),
          ExportedData(ana.unit),
          ExportedData(ana.unit.flatMap(u => units.get(u))),
          ExportedData(ana.support.map(_.toInt.toString)),
          ExportedData(ana.support.flatMap(u => supports.get(u.toInt.toString))),
          ExportedData(ana.fraction),
          ExportedData(ana.fraction.flatMap(f => fractions.get(f))),
          ExportedData(ana.remark),
          ExportedData(ana.remark.flatMap(r => remarks.get(r))),
          ExportedData(ana.status),
          ExportedData(ana.status.flatMap(st => status.get(st))),
          ExportedData(ana.qualification),
          ExportedData(ana.qualification.flatMap(q => qualifications.get(q))),
          ExportedData(ana.localization.flatMap(l => lieus.get(l))),
          ExportedData(ana.ld.map(_.toString), format = Some("0.000"), formatType = Some("number")),
          ExportedData(ana.lq.map(_.toString), format = Some("0.000"), formatType = Some("number"))
        ) ++ (if (withThreshold) Seq(
          ExportedData(ana.threshold1.map(_.toString), format = Some("0.000"), formatType = Some("number")),
          ExportedData(ana.threshold2.map(_.toString), format = Some("0.000"), formatType = Some("number")),
          ExportedData(ana.threshold3.map(_.toString), format = Some("0.000"), formatType = Some("number")),
          ExportedData(ana.threshold4.map(_.toString), format = Some("0.000"), formatType = Some("number"))
        ) else Nil)
      }
    }
  }

  /**
   * Canonical paths resolve ".." segments and symbolic links before comparing. Path.startsWith
   * compares whole components, so "/data/ab" is not inside "/data/a".
   */
  private def isInside(base: String, path: String): Boolean = {
    val basePath = new File(base).getCanonicalFile.toPath
    new File(path).getCanonicalFile.toPath.startsWith(basePath)
  }

  /**
   * Throws NoSuchElementException when the id is not in stationsList, for example when the list is
   * Nil. A station with no name gives "Aucun nom".
   */
  def getStationName(stationsList: Seq[StationCodeAquadb], id : Int) : String = {

    stationsList.find(p => p.id == id).get.name match {
      case Some(value) => value
      case None => "Aucun nom"
    }
  }
}
