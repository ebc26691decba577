package util

import anorm.{NamedParameter, Row, SQL, SimpleSql}

import scala.language.implicitConversions

/**
 * Builds the SQL text of plain inserts and lookups: names are written into the text, values are bound through {column} placeholders.
 */
object AbstractDao {

  def getStringInsert(table: String, columns: Seq[String]): String =
    s"INSERT INTO $table (${columns.mkString(", ")}) VALUES (${columns.map(column => s"{$column}").mkString(", ")})"

  def insert(table: String, columns: Seq[String]): InsertSql = InsertSql(getStringInsert(table, columns))

  def findBy(table: String, column: String): String = findBy(table, Seq(column))

  def findBy(table: String, columns: Seq[String]): String =
    s"SELECT * FROM $table WHERE ${columns.map(column => s"$column = {$column}").mkString(" AND ")}"

  /**
   * An insert statement: bound with on(...), or read as its SQL text where a String is expected.
   */
  final case class InsertSql(statement: String) {
    def on(args: NamedParameter*): SimpleSql[Row] = SQL(statement).on(args: _*)
  }

  object InsertSql {
    implicit def toStatement(insert: InsertSql): String = insert.statement
  }
}
