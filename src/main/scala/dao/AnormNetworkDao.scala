/*
 * Reads and writes the reseaux table of networks through Anorm, taking a connection from the
 * injected Database for each call. Lookups turn rows into Network values with Network.parser.
 * insert gives new rows their codereseau itself: it reads the current maximum, counts up from it,
 * and sends all rows in one batch. findNetworksByStation puts the caller's table and column names
 * into the SQL text as given.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.NetworkDao
import model.{Network, QualitometerNetworkLink}
import play.api.db.Database
import util.AbstractDao

class AnormNetworkDao @Inject()(implicit database: Database) extends NetworkDao {
  def get(mnemonic: String): Option[Network] = database.withConnection {
    implicit connection =>
      // Yields None when no network has this mnemonic; LIMIT 1 keeps singleOpt from failing when
      // several rows share it.
      SQL"SELECT * FROM reseaux WHERE mnemonique=$mnemonic LIMIT 1".as(Network.parser.singleOpt)
  }

  /**
    * Return all networks
    *
    * @return a sequence of Network
    */
  def getAll: Seq[Network] = database.withConnection {
    implicit connection =>
      SQL("SELECT codereseau, libelle, mnemonique, codesandre FROM reseaux").as(Network.parser.*)
  }

  /**
    * Insert a sequence of networks in db
    *
    * @param networks the sequence to be inserted
    */
  def insert(networks: Seq[Network]): Unit = {
    // Returning early on an empty sequence is needed because networks.head below would throw.
    if(networks.isEmpty) {
      return
    }
    database.withConnection{ implicit connection =>
      val option: Option[Int] = SQL"SELECT max(r.codereseau) FROM reseaux r"
        .as(SqlParser.scalar[Option[Int]].single)
      // An empty table gives a null max, so numbering starts at 1; with max 7, three networks get
      // ids 8, 9 and 10.
      var idNetwork: Int = option match {
        case Some(max) => max + 1
        case None => 1
      }
      BatchSql(
        AbstractDao.getStringInsert("reseaux", Seq("codereseau", "libelle", "mnemonique", "codesandre")),
        getNamedParameter(networks.head, idNetwork),
        networks.tail.map((network: Network) => {
          // Each tail element takes the next id, so ids follow the order of the input sequence.
          idNetwork = idNetwork + 1
          getNamedParameter(network, idNetwork)
        }): _*
      ).execute()
    }
  }

  private def getNamedParameter(network: Network, idNetwork: Int): Seq[NamedParameter] = {
      Seq[NamedParameter](
        "codereseau" -> idNetwork,
        "libelle" -> network.name,
        "mnemonique" -> network.mnemonic,
        "codesandre" -> network.sandreCode
      )
  }

  def find(id: Double) = database.withConnection { implicit c =>
    SQL"select * from reseaux where codereseau = $id".as(Network.parser.singleOpt)
  }

  /**
   * Only links with no end date or an end date still in the future are returned.
   */
  override def findNetworksByStation(id: Double, linkTable: String, typeStationTable: String, codeDefinition: String): Seq[QualitometerNetworkLink] = database.withConnection { implicit c =>
    SQL"select * from #$linkTable where #$codeDefinition = (select #$codeDefinition from #$typeStationTable where #$codeDefinition = $id) and (datefin is null or datefin > now())"
      .as(QualitometerNetworkLink.parser.*)
  }
}
