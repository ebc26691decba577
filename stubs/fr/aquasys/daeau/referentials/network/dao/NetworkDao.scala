// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.network.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.network.model.Network
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormNetworkDao])
trait NetworkDao {
  def getByIds(ids: Seq[Int]): Seq[Network]
}

class AnormNetworkDao @Inject()(database: Database) extends NetworkDao {
  def getByIds(ids: Seq[Int]): Seq[Network] = database.withConnection { implicit c =>
    if (ids.isEmpty) Nil else SQL"SELECT * FROM reseaux WHERE codereseau IN ($ids) ORDER BY codereseau".as(Network.parser.*)
  }
}
