/*
 * Contract for reading and inserting SandreCode entries; Guice uses AnormSandreCodeDao unless
 * another binding is given. insert runs on a connection supplied by the caller.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormSandreCodeDao
import model.SandreCode

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {

  def getAll(): Seq[SandreCode]
  def findByLibelle(field: String, name: String): Option[SandreCode]
  def findByCode(field: String, code: Int): Option[SandreCode]
  def findByField(field: String): Seq[SandreCode]
  def insert(sandre : SandreCode)(implicit connection: Connection): Option[SandreCode]
}
