package testutil

import java.io.File

import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder

import scala.reflect.ClassTag

/** The application as Guice builds it from conf/application.conf, on the database that .ci/services creates. */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder().build()

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  lazy val database: Database = instance[Database]

  def update(sql: String): Int = database.withConnection(_.createStatement().executeUpdate(sql))

  def query(sql: String): Seq[String] = database.withConnection { c =>
    val rs = c.createStatement().executeQuery(sql)
    Iterator.continually(rs).takeWhile(_.next()).map(r => String.valueOf(r.getObject(1))).toList
  }

  /** A directory that the settings name, emptied. */
  def directory(variable: String): File = {
    val dir = new File(sys.env(variable))
    def rm(f: File): Unit = { Option(f.listFiles()).foreach(_.foreach(rm)); f.delete() }
    rm(dir)
    dir.mkdirs()
    dir
  }
}
