/*
 * Reads water-quality samples and sampling points from the database through Anorm. Each method
 * borrows a connection from the injected Play Database for one query only. getByDate builds its
 * SQL text piece by piece from a station code and optional date bounds. getcodePoint binds its
 * values as interpolated parameters. Each maps rows through its model's parser.
 */
package dao

import javax.inject.Inject

import anorm.{SQL, SqlStringInterpolation}
import dao.itf.SampleDao
import model.{QualitometerPoint, SampleAlnebex}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database

class AnormSampleDao @Inject()(implicit database : Database) extends SampleDao {

  override def getByDate(id: Double, startDate : Option[DateTime], endDate : Option[DateTime]) : Seq[SampleAlnebex] = {
    database.withConnection { implicit c =>
      // The left join keeps samples that have no matching operation row; their producer and
      // sampler codes then come back null.
      var req = "SELECT prelevements.*, qpo.codeproducteur, qpo.codepreleveur FROM prelevements left join qualitometres_points_operations qpo on qpo.codequalitometre = prelevements.codequalitometre and qpo.codeoperation = prelevements.codeoperation"+
        " WHERE prelevements.codequalitometre="+id
      // Each bound is independent; with both None, every sample of the station is returned.
      if(startDate.isDefined) {
        req += " and prelevements.datedebut >= '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate.get) + "' "
      }
      if(endDate.isDefined) {
        req += " and prelevements.datedebut <=  '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(endDate.get) + "' "
      }

      // The `*` parser accepts zero or more rows, so a station without samples gives an empty Seq.
      SQL(req).as(SampleAlnebex.parser *)
    }
  }

  override def getcodePoint(id: Int,prev:Int) : Option[QualitometerPoint] = {
    database.withConnection { implicit c =>
      // The subquery picks the point keys tied to operation prev of station id. singleOpt gives
      // None when nothing matches and fails if more than one point matches.
      SQL"""select codequalitometre,
                 codepoint,
                 identifiant,
                 nom,
                 x,
                 y,
                 longeurtotale,
                 largeurdebit,
                 xamont,
                 yamont,
                 xaval,
                 yaval,
                 profdebut,
                 proffin,
                 profondeurrecommandee,
                 datedebut,
                 datefin,
                 recommendation,
                 objetprincipal,
                 commentaires,
                 code
                 from qualitometres_points
                 where (codequalitometre, codepoint) in
              (select codequalitometre, codepoint from qualitometres_points_operations
                where codequalitometre = $id
                and codeoperation = $prev)
           """.as(QualitometerPoint.parser.singleOpt)
    }
  }
}
