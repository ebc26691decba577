/*
 * Reads the z value of a qualitometre or piezometre from its localisation table. It returns None
 * when no row has that code, and singleOpt raises an error if several rows match.
 */
package dao

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import dao.itf.LocalisationDao
import play.api.db._

class AnormLocalisationDao @Inject()(implicit database: Database) extends LocalisationDao {
  override def getQualitoZAxis(codeQualito: Double): Option[Double] = {
    database.withConnection { implicit c =>
      SQL"""SELECT z FROM qualitometre_localisations WHERE codequalitometre = $codeQualito""".as(scalar[Double].singleOpt)
    }
  }
  override def getPiezoZAxis(codePiezo: Double): Option[Double] = {
    database.withConnection { implicit c =>
      SQL"""SELECT z FROM piezometre_localisations WHERE codepiezometre = $codePiezo""".as(scalar[Double].singleOpt)
    }
  }
}
