// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of qualitometres: its id (codequalitometre), code (codebss) and the rest of its description. */
case class Qualitometer(id: Double, code: String, x: Option[Double] = None, y: Option[Double] = None, projection: Option[Double] = None,
                        name: Option[String] = None, nature: Option[Double] = None, creation: Option[DateTime] = None,
                        close: Option[DateTime] = None, altitude: Option[Double] = None, comment: Option[String] = None,
                        townCode: Option[String] = None, designation: Option[String] = None, startDepth: Option[Double] = None,
                        endDepth: Option[Double] = None, recommendDepth: Option[Double] = None, finality: Option[String] = None,
                        qualitometerType: Option[Double] = None, waterSourceType: Option[String] = None, address: Option[String] = None,
                        fieldMode: Option[Double] = None, stateCode: Option[Double] = None, location: Option[String] = None,
                        contactCode: Option[Double] = None, qualityCode: Option[Double] = None, representativenessCode: Option[Double] = None, watershed: Option[Double] = None,
                        her1: Option[Double] = None, her2: Option[Double] = None, hydroCode: Option[String] = None,
                        strahlerRank: Option[Double] = None, strahlerValue: Option[Int] = None, frType: Option[Double] = None,
                        canal: Option[String] = None, niveautypologiquetheo: Option[Double] = None, pk: Option[Double] = None,
                        watershedSurfaceArea: Option[Double] = None, watershed2: Option[Double] = None, watershed3: Option[Double] = None,
                        watershed4: Option[Double] = None, slope: Option[Double] = None, confidential: Option[String] = None,
                        qualitointerCode: Option[String] = None, river: Option[String] = None, calciumClass: Option[Int] = None,
                        fishCode: Option[Int] = None, previsionalVisitNumber: Option[Int] = None, declarationTownCode: Option[String] = None,
                        stationType: Option[String] = None)

object Qualitometer {
  private def double(column: String) = get[Option[Double]](column)

  private def string(column: String) = get[Option[String]](column)

  private def int(column: String) = get[Option[Int]](column)

  val parser: RowParser[Qualitometer] = get[Double]("codequalitometre") ~ get[String]("codebss") ~ double("x") ~ double("y") ~
    double("typeprojection") ~ string("nom") ~ double("codenature") ~ get[Option[DateTime]]("datecreation") ~
    get[Option[DateTime]]("datefermeture") ~ double("altitude") ~ string("commentaires") ~ string("codecommune") ~ string("designation") ~
    double("prof_debut") ~ double("prof_fin") ~ double("prof_recommandee") ~ string("finalite") ~ double("typequalitometre") ~
    string("typesource") ~ string("adresse") ~ double("modegisement") ~ double("codeetat") ~ string("localisation") ~
    double("codecontact") ~ double("codequalite") ~ double("coderepresentativite") ~ double("codebassinversant") ~ double("her1") ~ double("her2") ~
    string("codehydro") ~ double("rangstrahler") ~ int("valeurstrahler") ~ double("typefr") ~ string("canal") ~
    double("niveautypologiquetheo") ~ double("pk") ~ double("superficiebv") ~ double("codebassinversant2") ~
    double("codebassinversant3") ~ double("codebassinversant4") ~ double("pente") ~ string("confidentiel") ~ string("codeinterne") ~
    string("riviere") ~ int("classecalcium") ~ int("contextepiscicole") ~ int("nbvisitesprevisionnelles") ~
    string("codecommunedeclaration") ~ string("typestation") map {
    case id ~ code ~ x ~ y ~ projection ~ name ~ nature ~ creation ~ close ~ altitude ~ comment ~ townCode ~ designation ~ startDepth ~
      endDepth ~ recommendDepth ~ finality ~ qualitometerType ~ waterSourceType ~ address ~ fieldMode ~ stateCode ~ location ~ contactCode ~
      qualityCode ~ representativenessCode ~ watershed ~ her1 ~ her2 ~ hydroCode ~ strahlerRank ~ strahlerValue ~ frType ~ canal ~
      niveautypologiquetheo ~ pk ~ watershedSurfaceArea ~ watershed2 ~ watershed3 ~ watershed4 ~ slope ~ confidential ~
      qualitointerCode ~ river ~ calciumClass ~ fishCode ~ previsionalVisitNumber ~ declarationTownCode ~ stationType =>
      Qualitometer(id, code, x, y, projection, name, nature, creation, close, altitude, comment, townCode, designation, startDepth,
        endDepth, recommendDepth, finality, qualitometerType, waterSourceType, address, fieldMode, stateCode, location, contactCode,
        qualityCode, representativenessCode, watershed, her1, her2, hydroCode, strahlerRank, strahlerValue, frType, canal, niveautypologiquetheo, pk,
        watershedSurfaceArea, watershed2, watershed3, watershed4, slope, confidential, qualitointerCode, river, calciumClass, fishCode,
        previsionalVisitNumber, declarationTownCode, stationType)
  }
}
