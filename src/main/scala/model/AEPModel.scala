/*
 * Describes one station record that combines production, sector, installation and distribution
 * links with location, depth, ownership, contact and operation data, and builds that record from
 * an Anorm SQL row. The companion's implicit RowParser reads 43 named columns in the same order as
 * the case class fields and chains them with ~. It then pattern matches the chain and passes each
 * value by position into the constructor. Only codeQualito and codeBss are required; every other
 * field is an Option, so a NULL column becomes None.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

/**
 * Every field except codeQualito and codeBss defaults to None. Because the required pair sits
 * after eight optional fields, direct construction needs named arguments. Date-like fields
 * (creation, close, operationStartDate, operationEndDate) are held as raw strings, not parsed date
 * values.
 */
case class AEPModel(productionName: Option[String] = None,
                    productionId: Option[String] = None,
                    sectorName: Option[String]= None,
                    sectorId: Option[Long] = None,
                    installationName: Option[String]= None,
                    installationId: Option[String] = None,
                    distributionName: Option[String]= None,
                    distributionId: Option[String] = None,
                    codeQualito:Double,
                    codeBss:String,
                    name: Option[String] = None,
                    natureCode: Option[Double] = None,
                    natureLabel: Option[String] = None,
                    stationType: Option[String] = None,
                    creation: Option[String] = None,
                    close: Option[String] = None,
                    x: Option[Double] = None,
                    y: Option[Double] = None,
                    altitude: Option[Double] = None,
                    projectionCode: Option[Double] = None,
                    projectionName: Option[String] = None,
                    comment: Option[String] = None,
                    location: Option[String] = None,
                    startDepth: Option[Double] = None,
                    endDepth: Option[Double] = None,
                    stateCode: Option[Double] = None,
                    finality: Option[String] = None,
                    townCode: Option[String] = None,
                    townName: Option[String] = None,
                    waterMassName: Option[String] = None,
                    waterMassCode: Option[String] = None,
                    networkName: Option[String] = None,
                    networkCode: Option[Double] = None,
                    contactCode: Option[Double] = None,
                    contactName: Option[String] = None,
                    ownerName: Option[String] = None,
                    ownerCode: Option[Double] = None,
                    operatorName: Option[String] = None,
                    operatorCode: Option[Double] = None,
                    contactNumber: Option[String] = None,
                    operationStartDate: Option[String] = None,
                    operationEndDate: Option[String] = None,
                    numberOperation: Option[Long] = None
                     )

object AEPModel {
  /**
   * Joda-Time formatter for a hyphen-separated four-digit year, two-digit month and two-digit day
   * pattern. It is built once and is private to the companion.
   */
  private val dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Being implicit, this parser is found wherever an implicit RowParser[AEPModel] is in scope. For
   * example, an Anorm query can use it as parser.* for a list of rows or parser.single for exactly
   * one row.
   */
  implicit val parser: RowParser[AEPModel] =
    // Each get reads a column by name and converts it to the stated type. The Option types turn
    // NULL into None. The plain Double for codequalitometre and the plain String for codebss make
    // the whole row fail to parse if those columns are NULL. sectorId and the operation count are
    // read as Long, so their columns must convert to Long.
    get[Option[String]]("production_nom") ~
      get[Option[String]]("production_identifiant") ~
      get[Option[String]]("secteur_nom") ~
      get[Option[Long]]("secteur_identifiant") ~
      get[Option[String]]("installation_nom") ~
      get[Option[String]]("installation_identifiant") ~
      get[Option[String]]("distribution_nom") ~
      get[Option[String]]("distribution_identifiant") ~
      get[Double]("codequalitometre") ~
      get[String]("codebss") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("nature_code") ~
      get[Option[String]]("nature_libelle") ~
      get[Option[String]]("type_station") ~
      get[Option[String]]("datecreation") ~
      get[Option[String]]("datefermeture") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Double]]("altitude") ~
      get[Option[Double]]("projection_code") ~
      get[Option[String]]("projection_nom") ~
      get[Option[String]]("commentaires") ~
      get[Option[String]]("localisation") ~
      get[Option[Double]]("prof_debut") ~
      get[Option[Double]]("prof_fin") ~
      get[Option[Double]]("codeetat") ~
      get[Option[String]]("finalite") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("nom_commune") ~
      get[Option[String]]("masse_eau_nom") ~
      get[Option[String]]("masse_eau_code") ~
      get[Option[String]]("reseau_nom") ~
      get[Option[Double]]("reseau_code") ~
      get[Option[Double]]("contact_code") ~
      get[Option[String]]("contat_nom") ~
      get[Option[String]]("proprietaire_nom") ~
      get[Option[Double]]("proprietaire_code") ~
      get[Option[String]]("exploitant_nom") ~
      get[Option[Double]]("exploitant_code") ~
      get[Option[String]]("numero_contrat") ~
      get[Option[String]]("date_debut_operation") ~
      get[Option[String]]("date_fin_operation") ~
      get[Option[Long]]("count_operation") map {
      // The ~ combinator nests to the left, so this pattern unpicks the chain in the same order
      // the columns were read. Adding or moving a column means changing the get chain, this
      // pattern and the constructor call together. If the counts differ, the match no longer lines
      // up with the parser's result type.
      case
        productionName ~
          productionId ~
          sectorName ~
          sectorId ~
          installationName ~
          installationId ~
          distributionName ~
          distributionId ~
          codeQualito ~
          codeBss ~
          name ~
          natureCode ~
          natureLabel ~
          stationType ~
          creation ~
          close ~
          x ~
          y ~
          altitude ~
          projectionCode ~
          projectionName ~
          comment ~
          location ~
          startDepth ~
          endDepth ~
          stateCode ~
          finality ~
          townCode ~
          townName ~
          waterMassName ~
          waterMassCode ~
          networkName ~
          networkCode ~
          contactCode ~
          contactName ~
          ownerName ~
          ownerCode ~
          operatorName ~
          operatorCode ~
          contactNumber ~
          operationStartDate ~
          operationEndDate ~
          numberOperation
      =>
        // Arguments are passed by position, so their order must match the case class fields.
        // Several neighbouring fields share a type, such as runs of Option[String]. Swapping two
        // of those still compiles but stores values in the wrong fields, so check order by eye
        // after any edit.
        AEPModel(
          productionName,
          productionId,
          sectorName,
          sectorId,
          installationName,
          installationId,
          distributionName,
          distributionId,
          codeQualito,
          codeBss,
          name,
          natureCode,
          natureLabel,
          stationType,
          creation,
          close,
          x,
          y,
          altitude,
          projectionCode,
          projectionName,
          comment,
          location,
          startDepth,
          endDepth,
          stateCode,
          finality,
          townCode,
          townName,
          waterMassName,
          waterMassCode,
          networkName,
          networkCode,
          contactCode,
          contactName,
          ownerName,
          ownerCode,
          operatorName,
          operatorCode,
          contactNumber,
          operationStartDate,
          operationEndDate,
          numberOperation)
    }
}
