package catchment.itf

import java.sql.Connection

import catchment.anorm.AnormCatchmentExportDao
import catchment.domain.{ExportEvolutionParam, Trend}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.CatchmentPoint
import fr.aquasys.daeau.export.ExportedData

/**
 * Guice injects AnormCatchmentExportDao wherever this trait is requested without an explicit
 * binding. An explicit binding in a module takes precedence over this default.
 */
@ImplementedBy(classOf[AnormCatchmentExportDao])
trait CatchmentExportDao {
  /**
    * Get what to export from the input parameters
    *
    * @param param : ExportEvolutionParam input parameter
    * @return the points from the input parameters
    */
  def getAllQualitometerPoint(param : ExportEvolutionParam) : Seq[CatchmentPoint]

  /**
    * Get trend line equation element from the database
    *
    * @param qualitoId : qualitometer id
    * @param parameters : parameters to search
    * @param c : implicit database connection
    * @return the database trend
    */
  def getTrend(qualitoId : Double, parameters : Seq[String])(implicit c : Connection) : Option[Trend]

  /**
    * Get data from the database according to parameters
    *
    * @param input : export evolution parameters
    * @param points : catchment points
    * @param user : user
    * @return the exported data from the database
    */
  def getDataExportEvolution(input : ExportEvolutionParam, points : Seq[CatchmentPoint], user : String) : Seq[Seq[ExportedData]]
}
