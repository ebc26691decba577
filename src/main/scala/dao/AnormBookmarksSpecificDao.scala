/*
 * Reads the label of one mat_cles key by its code.
 */
package dao

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.itf.BookmarksExportSpecificDao
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.db.Database

class AnormBookmarksSpecificDao @Inject()(implicit logUtil: LogUtil, database: Database) extends BookmarksExportSpecificDao {

  override def getMatKeyName(keyId: Double) : Option[String] = {
    database.withConnection { implicit c: Connection =>
      // LIMIT 1 with singleOpt gives None when no key has this code.
      SQL"select libelle from mat_cles where codecle = $keyId limit 1".as(scalar[String].singleOpt)
    }
  }
}
