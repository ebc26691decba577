import play.api.db.{Database, Databases}

/** The PostgreSQL database that .ci/services creates, as the service's settings name it. */
object TestDatabase {
  lazy val database: Database = Databases("org.postgresql.Driver",
    sys.env.getOrElse("DATABASE_URL", "jdbc:postgresql://localhost:5432/export"),
    config = Map("username" -> sys.env.getOrElse("DATABASE_USER", "export"),
      "password" -> sys.env.getOrElse("DATABASE_PASSWORD", "export")))

  def update(sql: String): Int = database.withConnection(_.createStatement().executeUpdate(sql))

  def query(sql: String): Seq[String] = database.withConnection { c =>
    val rs = c.createStatement().executeQuery(sql)
    Iterator.continually(rs).takeWhile(_.next()).map(r => String.valueOf(r.getObject(1))).toList
  }
}
