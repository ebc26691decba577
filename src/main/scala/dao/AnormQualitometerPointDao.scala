/*
 * Reads and writes qualitometer points in the qualitometres_points table, and reads the
 * qualitometers attached to a campaign, using Anorm. Each method opens its own connection from the
 * injected Database. Both insert paths give new rows point codes per qualitometer: they read the
 * current highest codepoint and count up from it. Inserted rows always get identifiant '031' and
 * nom 'Eau'. Lookups return either the newest point by datedebut, or every matching point wrapped
 * in an Option, where a failed query becomes None.
 */
package dao

import java.util.Date
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.QualitometerPointDao
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import model.QualitometerPoint
import org.joda.time.DateTime
import play.api.db.Database
import util.AbstractDao

import scala.util.Try

class AnormQualitometerPointDao @Inject()(implicit database: Database) extends QualitometerPointDao {
    /**
      * Access the latest qualitometerPoint of a qualitometer
      * @param id a qualitometer id
      * @param support the optional support (identifiant)
      * @return the qualitometer point
      */
    override def get(id: Double, support: Option[String]) : Option[QualitometerPoint] = {
        // A support code adds an identifiant filter. Both queries sort by datedebut descending
        // with limit 1, so singleOpt sees at most one row and gives None when none match.
        support match {
            case Some(code) => database.withConnection { implicit c =>
                // Values interpolated into SQL"..." are sent as bind parameters, not spliced into
                // the query text.
                SQL"SELECT * FROM qualitometres_points WHERE codequalitometre=$id AND identifiant=$code order by datedebut desc limit 1"
                    .on('id -> id)
                    .as(QualitometerPoint.parser.singleOpt)
            }
            case None => database.withConnection { implicit c =>
                SQL"SELECT * FROM qualitometres_points WHERE codequalitometre=$id order by datedebut desc limit 1"
                    .on('id -> id)
                    .as(QualitometerPoint.parser.singleOpt)
            }
        }
    }

    /**
      * Get the ALNEBEX qualitometers of a campaign
      * @param campaignId the campaign identifier
      * @return a seq of ALNEBEX qualitometers
      */
    override def getAllALNEBEXByCampaign(campaignId: Double): Seq[QualitometerALNEBEX] = {
        database.withConnection { implicit c =>
            // The subquery keeps only qualitometers whose code appears as a codesite of the
            // campaign. The left join keeps qualitometers with no matching commune, leaving
            // nomcommune null. Codification is always 0.
            SQL"""
      select codequalitometre,
        codebss,
        qualitometres.nom,
        qualitometres.x,
        qualitometres.y,
        qualitometres.typeprojection,
        communes.nom as nomcommune,
        designation,
        localisation,
        qualitometres.codecommune,
        0 as codification
      from qualitometres
        left join communes on qualitometres.codecommune = communes.codecommune
      where codequalitometre in (select codesite
          from campagnes_sites where codecampagne = $campaignId)"""
              .as(QualitometerALNEBEX.parser.*)
        }
    }

    /**
      * Create qualitometers points
      * @param qualitometerPoints the qualitometerPoints to create
      * @param idqualito the qualitometer id
      */
    override def insert(qualitometerPoints: Seq[QualitometerPoint], idqualito: Double) : Unit = {
        // An empty sequence writes nothing. The check is also needed because head is read below
        // and would fail on an empty sequence.
        if(qualitometerPoints.nonEmpty) {
            database.withConnection { implicit c =>
                // MAX over no rows still returns one row holding NULL, hence .?.single. The next
                // free code is max + 1, or 1 for a qualitometer with no points yet; for example,
                // max 4 gives 5.
                var idQualitometerPoint = SQL("select max(q.codepoint) from qualitometres_points q where q.codequalitometre={idqualito}")
                    .on('idqualito -> idqualito).as(scalar[Int].?.single) match {
                    case Some(pk) => pk + 1
                    case None => 1
                }

                // BatchSql takes the first parameter set on its own and the rest as varargs, so
                // the head point receives the initial code.
                BatchSql(
                    AbstractDao.getStringInsert("qualitometres_points", List("codequalitometre", "codepoint", "identifiant", "nom",
                    "datedebut", "datefin", "profdebut", "proffin", "commentaires")),
                    getNamedParameter(qualitometerPoints.head, idqualito, idQualitometerPoint),
                    qualitometerPoints.tail.map {
                        qualitometerPoint =>
                            // The counter is raised before each tail point's parameters are built.
                            // With max 4 and three points, the codes are 5, 6 and 7.
                            idQualitometerPoint += 1
                            getNamedParameter(qualitometerPoint, idqualito, idQualitometerPoint)
                    }: _*
                ).execute()
            }
        }
    }

    /**
      * Create a qualitometer point
      * @param point the qualitometer point to create
      * @return the created qualitometer point
      */
    override def insert(point: QualitometerPoint, idqualito: Double) : Option[QualitometerPoint] = {
        database.withConnection { implicit c =>
            // Same allocation as the batch insert, but read as a Double: max + 1, or 1.0 when the
            // qualitometer has no points.
            val pointId = SQL"""
                SELECT MAX(codepoint)
                FROM qualitometres_points
                WHERE codequalitometre=$idqualito
            """.as(scalar[Double].?.single) match {
                case Some(pk) => pk + 1
                case None => 1.0
            }
            // Joda dates become java.util.Date for binding, and an absent date stays None.
            val startDate = getDate(point.start)
            val endDate = getDate(point.end)
            val startDepth = point.startDepth
            val endDepth = point.endDepth
            val comment = point.comment
            // The codequalitometre column takes point.codequalitometre, while idqualito only
            // scopes the codepoint lookup. RETURNING * hands back the stored row, which is parsed
            // into the result.
            SQL"""
                INSERT INTO qualitometres_points (
                    codequalitometre,
                    codepoint,
                    identifiant,
                    nom,
                    datedebut,
                    datefin,
                    profdebut,
                    proffin,
                    commentaires
                ) VALUES (
                    ${point.codequalitometre},
                    $pointId,
                    '031',
                    'Eau',
                    $startDate,
                    $endDate,
                    $startDepth,
                    $endDepth,
                    $comment
                ) RETURNING *
            """.as(QualitometerPoint.parser.singleOpt)
        }
    }

    /**
      * Find a qualitometer point by query
      * @param idQualito qualitometer id
      * @return the qualitometer point(s)
      */
    override def find(idQualito: Double, support: Option[String]) : Option[List[QualitometerPoint]] = {
        database.withConnection { implicit c =>
            support match {
                // Try turns any exception from the query or the parsing into None. A query that
                // matches nothing gives Some of an empty list.
                case Some(code) => Try{
                    SQL(AbstractDao.findBy("qualitometres_points", List("codequalitometre", "identifiant")))
                        .on('codequalitometre -> idQualito, 'identifiant -> code)
                        .as(QualitometerPoint.parser.*)
                }.toOption
                case None => Try{
                    SQL(AbstractDao.findBy("qualitometres_points", "codequalitometre"))
                        .on('codequalitometre -> idQualito)
                        .as(QualitometerPoint.parser.*)
                }.toOption
            }
        }
    }

    /**
      * Build the insert parameters of a qualitometer point
      */
    private def getNamedParameter(qualitometerPoint: QualitometerPoint, idqualito: Double, idQualitometerPoint: Int): Seq[NamedParameter] = {
        // Absent start or end dates stay None and are bound as null.
        val dateDebut = qualitometerPoint.start.map(x => x.toDate)
        val dateFin = qualitometerPoint.end.map(x => x.toDate)

        // The keys must match the column names passed to getStringInsert, because the batch binds
        // parameters by name.
        Seq[NamedParameter]("codequalitometre" -> idqualito, "codepoint" -> idQualitometerPoint, "identifiant" -> "031", "nom" -> "Eau", "datedebut" -> dateDebut,
            "datefin" -> dateFin, "profdebut" -> qualitometerPoint.startDepth, "proffin" -> qualitometerPoint.endDepth, "commentaires" -> qualitometerPoint.comment)
    }

    /**
     * Shared by the single insert so Option[DateTime] fields can be bound as Option[Date].
     */
    private def getDate(date: Option[DateTime]): Option[Date] = {
        date map (_.toDate)
    }
}
