// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.Qualitometer

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  /** The qualitometer of that code (codebss), on the caller's connection; the first one by id when several share it. */
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer]
}

class AnormQualitometerDao extends QualitometerDao {
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer] =
    SQL"""SELECT codequalitometre, codebss, x, y, typeprojection FROM qualitometres WHERE codebss = $code
          ORDER BY codequalitometre LIMIT 1""".as(Qualitometer.parser.singleOpt)
}
