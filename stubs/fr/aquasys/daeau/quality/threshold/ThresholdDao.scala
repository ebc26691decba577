// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.threshold

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormThresholdDao])
trait ThresholdDao {
  /** The parameters' values of the threshold list of that code. */
  def findParameterThresholds(code: Int): Seq[ParameterThreshold]

  /** The threshold list of that code, if there is one. */
  def get(code: Int): Option[Threshold]
}

class AnormThresholdDao @Inject()(database: Database) extends ThresholdDao {
  def findParameterThresholds(code: Int): Seq[ParameterThreshold] = database.withConnection { implicit c =>
    SQL"SELECT * FROM seuils_parametres WHERE codeseuil = $code ORDER BY codeparametre".as(ParameterThreshold.parser.*)
  }

  def get(code: Int): Option[Threshold] = database.withConnection { implicit c =>
    SQL"SELECT codeseuil, nom FROM seuils WHERE codeseuil = $code".as(Threshold.parser.singleOpt)
  }
}
