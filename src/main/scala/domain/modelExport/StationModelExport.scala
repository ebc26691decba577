/*
 * Flattens four kinds of station (qualitometer, piezometer, pluviometer, hydrometric station) into
 * one wide export record, and reads and writes that record as JSON. Each toStationModelExport
 * overload takes one source model and copies its fields into the shared shape. The stationType
 * constant says which kind of station a record came from, because the field sets overlap only in
 * part. Any field the source kind does not supply keeps its None default, so consumers must expect
 * most optional fields to be absent for non-qualitometer stations.
 */
package domain.modelExport

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constants.StationTypeConstants.{STATION_TYPE_HYDROMETER, STATION_TYPE_PIEZOMETER, STATION_TYPE_PLUVIOMETER, STATION_TYPE_QUALITOMETER}
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt, localdateFormat}
import fr.aquasys.daeau.hydrometry.model.HydroStation
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Only stationType, id and code are required; every other field defaults to None. Each overload
 * below fills just the subset it has, so the whole shape is the union of all four station kinds.
 * The name typeCode holds the source station's own type code. That is separate from stationType,
 * which holds the station-kind constant.
 */
case class StationModelExport(stationType: String, id: Double, code: String, name: Option[String]= None,
                              nature: Option[Double]= None, creation: Option[DateTime]= None, close: Option[DateTime]= None,
                              xCoordinate: Option[Double]= None, yCoordinate: Option[Double]= None, projection: Option[Double]= None,
                              altitude: Option[Double]= None, comment: Option[String]= None, townCode: Option[String]= None,
                              designation: Option[String]= None, startDepth: Option[Double]= None, endDepth: Option[Double]= None,
                              recommendDepth: Option[Double]= None, finality: Option[String]= None, qualitometerType: Option[Double]= None,
                              waterSourceType: Option[String]= None, address: Option[String]= None, fieldMode: Option[Double]= None,
                              stateCode: Option[Double]= None, location: Option[String]= None, contactCode: Option[Double]= None,
                              qualityCode: Option[Double]= None, representativenessCode: Option[Double]= None, watershed: Option[Double]= None,
                              her1: Option[Double]= None, cote: Option[Int]= None, countryCode: Option[String]= None,
                              internQualitoCode: Option[String]= None, jobExecutionId: Option[Int]= None, updateDate: Option[DateTime]= None,
                              updateLogin : Option[String]= None, roundNumber: Option[Int]= None, her2: Option[Double]= None,
                              hydroCode: Option[String]= None, strahlerRank: Option[Double]= None, strahlerValue: Option[Int]= None,
                              frType: Option[Double]= None, canal : Option[String]= None, niveautypologiquetheo: Option[Double]= None,
                              pk: Option[Double]= None, watershedSurfaceArea: Option[Double]= None, watershed2: Option[Double]= None,
                              watershed3: Option[Double]= None, watershed4: Option[Double]= None, slope: Option[Double]= None,
                              confidential: Option[String] = None, qualitointerCode: Option[String] = None, river: Option[String] = None,
                              calciumClass: Option[Int] = None, fishCode: Option[Int] = None, previsionalVisitNumber: Option[Int] = None,
                              declarationTownCode: Option[String] = None, typeCode: Option[String] = None)

/**
 * Companion that holds the JSON format and one conversion overload per station kind. Scala picks
 * the overload from the static argument type.
 */
object StationModelExport {

  /**
   * Jsonx derives the format because the case class has far more than 22 fields, beyond what
   * Play's Json.format macro handles. Despite its name, the value is a full Format, so it reads
   * JSON as well as writing it.
   */
  implicit val StationModelExportWrites: Format[StationModelExport] = Jsonx.formatCaseClass[StationModelExport]

  /**
   * The richest mapping: a qualitometer fills nearly every field, and its values go in without
   * conversion.
   */
  def toStationModelExport(qualitometer : Qualitometer) = {
    // The source's stationType goes into typeCode, not stationType. The export's stationType is
    // always the qualitometer constant. Qualitometer-only fields such as strahlerRank or fishCode
    // are set here and in no other overload.
    StationModelExport(
      stationType= STATION_TYPE_QUALITOMETER,
      id= qualitometer.id,
      code= qualitometer.code,
      name= qualitometer.name,
      nature= qualitometer.nature,
      creation= qualitometer.creation,
      close= qualitometer.close,
      xCoordinate= qualitometer.x,
      yCoordinate= qualitometer.y,
      projection= qualitometer.projection,
      altitude= qualitometer.altitude,
      comment= qualitometer.comment,
      townCode= qualitometer.townCode,
      designation= qualitometer.designation,
      startDepth= qualitometer.startDepth,
      endDepth= qualitometer.endDepth,
      recommendDepth= qualitometer.recommendDepth,
      finality= qualitometer.finality,
      qualitometerType= qualitometer.qualitometerType,
      waterSourceType= qualitometer.waterSourceType,
      address= qualitometer.address,
      fieldMode= qualitometer.fieldMode,
      stateCode= qualitometer.stateCode,
      location= qualitometer.location,
      contactCode= qualitometer.contactCode,
      qualityCode= qualitometer.qualityCode,
      representativenessCode= qualitometer.representativenessCode,
      watershed= qualitometer.watershed,
      her1= qualitometer.her1,
      her2= qualitometer.her2,
      hydroCode= qualitometer.hydroCode,
      strahlerRank= qualitometer.strahlerRank,
      strahlerValue= qualitometer.strahlerValue,
      frType= qualitometer.frType,
      canal= qualitometer.canal,
      niveautypologiquetheo= qualitometer.niveautypologiquetheo,
      pk= qualitometer.pk,
      watershedSurfaceArea= qualitometer.watershedSurfaceArea,
      watershed2= qualitometer.watershed2,
      watershed3= qualitometer.watershed3,
      watershed4= qualitometer.watershed4,
      slope= qualitometer.slope,
      confidential= qualitometer.confidential,
      qualitointerCode= qualitometer.qualitointerCode,
      river= qualitometer.river,
      calciumClass= qualitometer.calciumClass,
      fishCode= qualitometer.fishCode,
      previsionalVisitNumber= qualitometer.previsionalVisitNumber,
      declarationTownCode= qualitometer.declarationTownCode,
      typeCode= qualitometer.stationType,
    )
  }

  /**
   * The piezometer mapping fills fewer fields and renames several source fields. localization goes
   * to location, watershedCode to watershed, and qualitointerCode to internQualitoCode, not to
   * qualitointerCode. Any code reading piezometer exports must look in those slots.
   */
  def toStationModelExport(piezometer : Piezometer) = {
    StationModelExport(
      stationType= STATION_TYPE_PIEZOMETER,
      id= piezometer.id,
      code= piezometer.code,
      name= piezometer.name,
      nature= piezometer.nature.map(_.toDouble),
      creation= piezometer.creation,
      close= piezometer.close,
      xCoordinate= piezometer.x,
      yCoordinate= piezometer.y,
      projection= piezometer.projection.map(_.toDouble),
      altitude= piezometer.altitude,
      comment= piezometer.comment,
      townCode= piezometer.townCode,
      designation= piezometer.designation,
      waterSourceType= piezometer.waterSourceType,
      address= piezometer.address,
      fieldMode= piezometer.fieldMode.map(_.toDouble),
      stateCode= piezometer.stateCode,
      location= piezometer.localization,
      contactCode= piezometer.contactCode.map(_.toDouble),
      watershed= piezometer.watershedCode,
      cote= piezometer.cote,
      countryCode= piezometer.countryCode,
      internQualitoCode= piezometer.qualitointerCode,
      jobExecutionId= piezometer.jobExecutionId,
      updateDate= piezometer.updateDate,
      updateLogin= piezometer.updateLogin,
      roundNumber= None,
    )
  }

  /**
   * The pluviometer mapping uses the source's date fields creationDate and closeDate for creation
   * and close, and jobId for jobExecutionId.
   */
  def toStationModelExport(pluviometer: Pluviometer) = {
    // The code is turned into a String with toString, because the export's code field is a String.
    // projectionType and contactCode are widened to Double the same way as in the piezometer
    // mapping. Depth, watershed and location fields stay None.
    StationModelExport(
      stationType = STATION_TYPE_PLUVIOMETER,
      id = pluviometer.id,
      code = pluviometer.code.toString,
      name = pluviometer.name,
      creation = pluviometer.creationDate,
      close = pluviometer.closeDate,
      xCoordinate = pluviometer.x,
      yCoordinate = pluviometer.y,
      projection = pluviometer.projectionType.map(_.toDouble),
      altitude = pluviometer.altitude,
      comment = pluviometer.comment,
      townCode = pluviometer.townCode,
      address = pluviometer.address,
      contactCode = pluviometer.contactCode.map(_.toDouble),
      countryCode = pluviometer.countryCode,
      jobExecutionId = pluviometer.jobId,
      updateDate = pluviometer.updateDate,
      updateLogin = pluviometer.updateLogin
    )
  }

  /**
   * The hydrometric-station mapping is tagged with the hydrometer constant, even though the source
   * type is HydroStation.
   */
  def toStationModelExport(hydrometer: HydroStation) = {
    // Unlike the piezometer and pluviometer mappings, projection and contactCode are passed
    // straight through with no conversion. The code is stringified and watershedCode is mapped to
    // watershed. Address and designation are left at None.
    StationModelExport(
      stationType = STATION_TYPE_HYDROMETER,
      id = hydrometer.id,
      code = hydrometer.code.toString,
      name = hydrometer.name,
      creation = hydrometer.creationDate,
      close = hydrometer.closeDate,
      xCoordinate = hydrometer.x,
      yCoordinate = hydrometer.y,
      projection = hydrometer.projection,
      altitude = hydrometer.altitude,
      comment = hydrometer.comment,
      townCode = hydrometer.townCode,
      location = hydrometer.localization,
      contactCode = hydrometer.contactCode,
      countryCode = hydrometer.countryCode,
      updateLogin = hydrometer.updateLogin,
      updateDate = hydrometer.updateDate,
      watershed = hydrometer.watershedCode,
      jobExecutionId = hydrometer.jobExecutionId,
    )
  }

}
