/*
 * Declares contact reads and writes keyed by an Int code. Guice binds AnormContactDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormContactDao
import fr.aquasys.daeau.referentials.contact.Contact

@ImplementedBy(classOf[AnormContactDao])
trait ContactDao {

  def get(code: Int): Option[Contact]
  def getAll(): Seq[Contact]
  def getCount(): Int
  def update(contact: Contact): Int
  def delete(code: Int): Int
  def getCountDelete(code: Int): Int
  def purge(): Int
  /**
   * Takes the current code first and the new code second.
   */
  def replace(code: Int, newCode: Int): Int
}
