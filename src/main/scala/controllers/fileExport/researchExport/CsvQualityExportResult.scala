/*
 * Turns one row of a quality-analysis query into one exported row of 34 cells. The companion's
 * parser reads the result set by position, from column 1 to column 34, and builds the case class
 * in the same order. toExport then emits one ExportedData per field, still in that order, so query
 * column i becomes export column i. Adding, removing or moving a column means editing the parser,
 * the pattern in its map, the constructor and toExport together. If any of these fall out of step,
 * values shift into the wrong columns without any error.
 */
package controllers.fileExport.researchExport

import anorm.SqlParser._
import anorm.~
import fr.aquasys.daeau.export.ExportedData

  // Holds one analysis result as read from the database. Only codebss is required; every other
  // field may be missing. The Double fields support and projection hold whole-number codes, which
  // toExport cuts down to integers.
  case class CsvQualityExportResult (
                                      codebss: String,
                                      commune: Option[String],
                                      nom: Option[String],
                                      dateprlv: Option[String],
                                      lieuprlv: Option[String],
                                      labo: Option[String],
                                      dateAnalyse: Option[String],
                                      codeparametre: Option[Int],
                                      nomParametre: Option[String],
                                      resultat: Option[Double],
                                      codeUnite: Option[String],
                                      nomUnite: Option[String],
                                      support: Option[Double],
                                      nomSupport: Option[String],
                                      codeFraction: Option[String],
                                      nomFraction: Option[String],
                                      codeRemarque: Option[String],
                                      remarque: Option[String],
                                      conformite: Option[String],
                                      statut: Option[String],
                                      qualification: Option[String],
                                      producteur: Option[String],
                                      preleveur: Option[String],
                                      codelieu: Option[String],
                                      hydroecoregion: Option[String],
                                      bassinVersant: Option[String],
                                      x: Option[Double],
                                      y: Option[Double],
                                      projection: Option[Double],
                                      ld: Option[Double],
                                      lq: Option[Double],
                                      ldDefaut: Option[String],
                                      lqDefaut: Option[String],
                                      departement: Option[String]
                                    ) {
  // Builds the row cell by cell in constructor order, so it always returns exactly 34 cells. Each
  // missing Option becomes an empty string, so the output never has a missing cell, only a blank
  // one. Some cells also carry a format pattern and a type tag in the second and third arguments.
  def toExport: Seq[ExportedData] = {
    // Numbers go through toString, so resultat Some(12.5) gives the cell "12.5" with format
    // "0.000" and type "number"; ld and lq work the same way. support and projection go through
    // toInt first, which drops the fraction: Some(3.0) gives "3" and Some(2154.9) gives "2154".
    // Both dates are passed through as the database text. They are only tagged with the pattern
    // "dd/MM/yyyy HH:mm:ss" and are not parsed here.
    Seq(
      ExportedData(Some(codebss), None, Some("string")),
      ExportedData(Some(commune.getOrElse(""))),
      ExportedData(Some(nom.getOrElse(""))),
      ExportedData(Some(dateprlv.getOrElse("")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData(Some(lieuprlv.getOrElse(""))),
      ExportedData(Some(labo.getOrElse(""))),
      ExportedData(Some(dateAnalyse.getOrElse("")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData(Some(codeparametre.map(_.toString).getOrElse("")), None, Some("String")),
      ExportedData(Some(nomParametre.getOrElse(""))),
      ExportedData(Some(resultat.map(_.toString).getOrElse("")), Some("0.000"), Some("number")),
      ExportedData(Some(codeUnite.getOrElse(""))),
      ExportedData(Some(nomUnite.getOrElse(""))),
      ExportedData(Some(support.map(_.toInt.toString).getOrElse(""))),
      ExportedData(Some(nomSupport.getOrElse(""))),
      ExportedData(Some(codeFraction.getOrElse(""))),
      ExportedData(Some(nomFraction.getOrElse(""))),
      ExportedData(Some(codeRemarque.getOrElse(""))),
      ExportedData(Some(remarque.getOrElse(""))),
      ExportedData(Some(conformite.getOrElse(""))),
      ExportedData(Some(statut.getOrElse(""))),
      ExportedData(Some(qualification.getOrElse(""))),
      ExportedData(Some(producteur.getOrElse(""))),
      ExportedData(Some(preleveur.getOrElse(""))),
      ExportedData(Some(codelieu.getOrElse(""))),
      ExportedData(Some(hydroecoregion.getOrElse(""))),
      ExportedData(Some(bassinVersant.getOrElse(""))),
      ExportedData(Some(x.map(_.toString).getOrElse(""))),
      ExportedData(Some(y.map(_.toString).getOrElse(""))),
      ExportedData(Some(projection.map(_.toInt.toString).getOrElse(""))),
      ExportedData(Some(ld.map(_.toString).getOrElse("")), Some("0.000"), Some("number")),
      ExportedData(Some(lq.map(_.toString).getOrElse("")), Some("0.000"), Some("number")),
      ExportedData(Some(ldDefaut.getOrElse(""))),
      ExportedData(Some(lqDefaut.getOrElse(""))),
      ExportedData(Some(departement.getOrElse("")))
    )
  }
}

/**
 * Keeps the row parser beside the case class, so that the column positions and the constructor
 * order can be checked against each other in one place.
 */
object CsvQualityExportResult {
  // Columns are read by position in the result set
  val parser = {
    // Column 1 is read with str as a required String, while all other columns use Option types.
    // The Scala type given for each position must be one Anorm can convert that column's SQL type
    // to. Int is used only at position 8 and Double only at positions 10, 13 and 27 to 31.
    str(1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Int]](8) ~
      get[Option[String]](9) ~
      get[Option[Double]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[Double]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[Double]](27) ~
      get[Option[Double]](28) ~
      get[Option[Double]](29) ~
      get[Option[Double]](30) ~
      get[Option[Double]](31) ~
      get[Option[String]](32) ~
      get[Option[String]](33) ~
      get[Option[String]](34)
  }.map{case bss_id ~ prelevement_commune_code ~ commune_nom_commune ~ date_prelevement ~ station_nom  ~ labo ~ date_analyse ~
    code_phy_chi ~ nom_phy_chi ~ chi_valresultat_num ~ qualitounitemesure_cdunitemesure ~ qualitounitemesure_libelle ~ qualitosupport_cdsupport ~ qualitosupport_libelle ~
    qualitofraction_cdfraction ~ qualitofraction_libelle ~ codemethode ~ qualitomethode_libelle ~ conformitelq ~ qualitoheader_cdstatutenregistrement ~ qualitoheader_cdqualification ~
    qualitoheader_cdproducteur ~ qualitoheader_cdpreleveur ~ qualitoheader_cdlieuanalyse  ~ fds_hydro_eco_region ~ fds_bassin ~ x ~ y  ~ epsg  ~
    ld ~ lq ~ ld_defaut ~ lq_defaut ~ departement=>
    // The pattern names bind by position, not by name, so each value goes to the constructor
    // parameter in the same slot. For example, the 17th value, bound as codemethode, lands in
    // codeRemarque.
    CsvQualityExportResult(
      bss_id ,prelevement_commune_code ,commune_nom_commune, date_prelevement, station_nom, labo, date_analyse, code_phy_chi ,
      nom_phy_chi , chi_valresultat_num, qualitounitemesure_cdunitemesure, qualitounitemesure_libelle, qualitosupport_cdsupport,
      qualitosupport_libelle, qualitofraction_cdfraction, qualitofraction_libelle, codemethode, qualitomethode_libelle,
      conformitelq, qualitoheader_cdstatutenregistrement, qualitoheader_cdqualification, qualitoheader_cdproducteur, qualitoheader_cdpreleveur,
      qualitoheader_cdlieuanalyse, fds_hydro_eco_region, fds_bassin, x, y, epsg, ld, lq, ld_defaut, lq_defaut, departement
    )
  }
}
