/*
 * Declares watershed reads and writes keyed by a Double code. Guice binds AnormWatershedDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormWatershedDao
import model.Watershed

@ImplementedBy(classOf[AnormWatershedDao])
trait WatershedDao {

  def get(id: Double): Option[Watershed]
  def getAll(): Seq[Watershed]
  def getCount(): Int
  def update(watershed: Watershed): Int
  /**
   * Only create returns an optional Long; update, delete, purge and replace return an Int.
   */
  def create(watershed: Watershed): Option[Long]
  def delete(code: Double): Int
  def getCountDelete(code: Double): Int
  def purge(): Int
  def replace(code: Double, newCode: Double): Int
  def getName(id: Double): Option[String]
}
