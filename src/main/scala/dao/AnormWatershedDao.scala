/*
 * Stores and reads watershed records in the bassins_versants table through Anorm SQL on an
 * injected Play Database, and keeps the station tables that refer to a watershed code in step.
 * Reads and updates use plain connections, while create, delete, replace, purge and the reference
 * checks run in transactions. A code is referenced from seven columns: one in piezometres, two in
 * stations_hydro and four in qualitometres. deleteWatershed, replace, getCountDelete and exists
 * each walk those same columns, and purge removes through delete every code that exists reports as
 * unreferenced.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.WatershedDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.Watershed
import play.api.db.Database
import util.AbstractDao

class AnormWatershedDao @Inject()(implicit database: Database, logUtil: LogUtil) extends WatershedDao {

  /**
   * singleOpt yields None when no row matches codebv and fails the call if more than one row does.
   */
  override def get(id: Double): Option[Watershed] = {
    database.withConnection{ implicit connection =>
      val sql = SQL"select * from bassins_versants where codebv=$id"
      sql.on('id -> id).as(Watershed.parser.singleOpt)
    }
  }

  override def getAll(): Seq[Watershed] = {
    database.withConnection { implicit connection =>
      SQL"select * from bassins_versants".as(Watershed.parser.*)
    }
  }

  override def getCount(): Int = {
    database.withConnection { implicit connection =>
      // count(codebv) skips rows whose codebv is null.
      SQL"select count(codebv) from bassins_versants".as(SqlParser.scalar[Int].single)
    }
  }

  /**
   * Returns the number of rows changed, 0 when no row has watershed.id; all five listed columns
   * are overwritten from the watershed.
   */
  override def update(watershed: Watershed):Int = {
    database.withConnection { implicit connection =>
      SQL"""update bassins_versants set
            code = ${watershed.code},
            nom = ${watershed.name},
            superficie = ${watershed.area},
            commentaire = ${watershed.comment},
            parent = ${watershed.parent}
            where codebv = ${watershed.id}""".executeUpdate()
    }
  }

  override def create(watershed: Watershed): Option[Long] = {
    database.withTransaction { implicit connection =>
      // This lock mode conflicts with itself, so two concurrent creates cannot both read the same
      // maximum before inserting; it is held until the transaction ends.
      SQL"LOCK TABLE bassins_versants IN SHARE ROW EXCLUSIVE MODE".execute()
      // A new id is the current maximum plus one, with coalesce covering an empty table: no rows
      // gives 1, a maximum of 41 gives 42. The value is read by the name coalesce, the label
      // PostgreSQL gives that unaliased expression.
      val id: Double = SQL"select coalesce(max(codebv),0) from bassins_versants".as(SqlParser.double("coalesce").single) + 1
      val sql = AbstractDao.insert(
        "bassins_versants", List("codebv", "code", "nom", "superficie", "commentaire", "parent"))
      sql.on(
        'codebv -> id,
        'code -> watershed.code,
        'nom -> watershed.name,
        'superficie -> watershed.area,
        'commentaire -> watershed.comment,
        'parent -> watershed.parent
      ).execute()
      // The Double id is converted to Long for the caller, so 42.0 becomes 42.
      Some(id.toLong)
    }
  }

  /**
   * Clears every referencing column before removing the row so no station keeps pointing at a
   * missing code. The result is only the count from the final DELETE, the number of
   * bassins_versants rows removed.
   */
  private def deleteWatershed(code: Double): Int ={
    database.withTransaction { implicit connection =>
      SQL"UPDATE piezometres set codebassinversant=null WHERE codebassinversant = $code".executeUpdate
      SQL"UPDATE stations_hydro set codebassinversant=null WHERE codebassinversant = $code".executeUpdate
      SQL"UPDATE stations_hydro set codebassinversant2=null WHERE codebassinversant2 = $code".executeUpdate
      SQL"UPDATE qualitometres set codebassinversant=null WHERE codebassinversant = $code".executeUpdate
      SQL"UPDATE qualitometres set codebassinversant2=null WHERE codebassinversant2 = $code".executeUpdate
      SQL"UPDATE qualitometres set codebassinversant3=null WHERE codebassinversant3 = $code".executeUpdate
      SQL"UPDATE qualitometres set codebassinversant4=null WHERE codebassinversant4 = $code".executeUpdate
      SQL"DELETE FROM bassins_versants WHERE codebv = $code".executeUpdate
    }
  }

  override def delete(code: Double ): Int ={
    database.withTransaction { implicit connection =>
      deleteWatershed(code)
    }
  }

  /**
   * Adds up references to the code across the seven columns, so a station holding it in two
   * columns counts twice. For example, a qualitometre with the code in both codebassinversant and
   * codebassinversant3 adds 2.
   */
  override def getCountDelete(code: Double): Int={
    database.withTransaction { implicit connection =>
        var result = 0
        val retour = SQL"SELECT count(codepiezometre) FROM piezometres WHERE codebassinversant = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour
        val retour1 = SQL"SELECT count(codebassinversant) FROM stations_hydro WHERE codebassinversant = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour1
        val retour2 = SQL"SELECT count(codebassinversant2) FROM stations_hydro WHERE codebassinversant2 = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour2
        val retour3 = SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour3
        val retour4 = SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant2 = $code"
          .as(SqlParser.scalar[Int].single)
        result += retour4
        val retour5 = SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant3 = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour5
        val retour6 = SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant4 = $code"
          .as(SqlParser.scalar[Int].single)
        result = result + retour6
      result
    }
  }

  override def purge():Int = {
    database.withTransaction { implicit connection =>
      // Distinct keeps a repeated codebv from being checked and deleted twice.
      val listOfCodes = SQL"SELECT Distinct codebv FROM bassins_versants".as(SqlParser.double("codebv").*)
      logUtil.info(s"Found ${listOfCodes.size} bassins_versants")
      val listOfFinaleCodes = listOfCodes.filter(!exists(_))
      logUtil.info(s"Found ${listOfFinaleCodes.size} watersheds to delete")
      listOfFinaleCodes.foreach(delete)
      // The returned size counts codes chosen for deletion, not rows actually removed.
      listOfFinaleCodes.size
    }
  }

  /**
   * Stops at the first table with a match: stations_hydro is queried only when piezometres gave
   * zero, and qualitometres only when both gave zero.
   */
  private def exists(code: Double): Boolean ={
    database.withTransaction { implicit connection =>
      var total = SQL"select count(codepiezometre) from piezometres where codebassinversant=$code"
        .as(SqlParser.scalar[Int].singleOpt).getOrElse(0)

      if(total == 0) {
         total = SQL"select count(codebassinversant) from stations_hydro where codebassinversant=$code or codebassinversant2=$code"
          .as(SqlParser.scalar[Int].singleOpt).getOrElse(0)
      }

      if(total == 0) {
        total = SQL"select count(codequalitometre) from qualitometres where codebassinversant=$code or codebassinversant2=$code or codebassinversant3=$code or codebassinversant4=$code"
          .as(SqlParser.scalar[Int].singleOpt).getOrElse(0)
      }
      total > 0
    }
  }

  /**
   * Rewrites the seven referencing columns from code to newCode and returns the total rows updated
   * across them; the bassins_versants row for code is neither renamed nor removed here.
   */
  override def replace(code: Double, newCode: Double): Int = {
    database.withTransaction { implicit connection =>
      var result = 0
      result += SQL"UPDATE piezometres set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate
      result += SQL"UPDATE stations_hydro set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate
      result += SQL"UPDATE stations_hydro set codebassinversant2=$newCode WHERE codebassinversant2 = $code".executeUpdate
      result += SQL"UPDATE qualitometres set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate
      result += SQL"UPDATE qualitometres set codebassinversant2=$newCode WHERE codebassinversant2 = $code".executeUpdate
      result += SQL"UPDATE qualitometres set codebassinversant3=$newCode WHERE codebassinversant3 = $code".executeUpdate
      result += SQL"UPDATE qualitometres set codebassinversant4=$newCode WHERE codebassinversant4 = $code".executeUpdate
      result
    }
  }

  override def getName(id: Double): Option[String] = {
    database.withConnection { implicit connection =>
      // None when no watershed has that codebv.
      SQL"select nom from bassins_versants where codebv=$id".as(SqlParser.scalar[String].singleOpt)
    }
  }
 }
