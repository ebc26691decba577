/*
 * Looks up, for one qualitometre identified by its codebss, the production unit, sector,
 * distribution unit and installation stations linked to it through the lien_stations link table.
 * One SQL query, run on a connection borrowed from the injected Database, does all the joining.
 * LinkedStation.parser then turns each result row into a LinkedStation.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.LinkedStationDao
import model.LinkedStation
import play.api.db._

class AnormLinkedStationDao @Inject()(implicit database: Database) extends LinkedStationDao {

  /**
   * Returns an empty Seq when no qualitometre has this codebss. A qualitometre with no links still
   * gives one row, with every linked column null.
   */
  override def getLinkedStations(codebss: String): Seq[LinkedStation] = {
    database.withConnection { implicit c =>
      // Each subquery keeps the lien_stations rows of one typestation code whose linked type is 3,
      // matched on idstationliee. Links of different kinds multiply rows: two installations and
      // two sectors give four. $codebss is bound as a parameter, and sector identifiants are cast
      // to varchar(20) to compare with idstation.
      SQL"""
           SELECT production.identifiant as uniteProductionCode,
           production.nom as uniteProductionNom,
           secteur.identifiant as secteurCode,
           secteur.libelle as secteurNom,
           distribution.nom as uniteDistributionNom,
           distribution.identifiant as uniteDistributionCode,
           installation.identifiant as installationCode,
           installation.nom as installationNom
           from qualitometres q left join
               (select distinct * from aep_unites_prod aup, lien_stations l
                where typestation = 5
                  and typestationliee = 3
                  and aup.identifiant = l.idstation) production
               on (q.codebss = production.idstationliee)
                           left join (select distinct * from aep_installations aei, lien_stations l
                                      where typestation = 7
                                        and typestationliee = 3
                                        and aei.identifiant = l.idstation) installation
               on (q.codebss = installation.idstationliee)
                           left join (select distinct * from aep_udi au, lien_stations l
                                      where typestation = 6
                                        and typestationliee = 3
                                        and au.identifiant = l.idstation) distribution
               on (q.codebss = distribution.idstationliee)
                           left join (select distinct * from aep_secteurs aes, lien_stations l
                                      where typestation = 8
                                       and typestationliee = 3
                                       and aes.identifiant::varchar(20) = l.idstation) secteur
               on (q.codebss = secteur.idstationliee)
            where q.codebss = $codebss
        """.as(LinkedStation.parser.*)
    }
  }

}
