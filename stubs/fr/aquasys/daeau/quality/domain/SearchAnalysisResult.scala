// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** One analysis, with the columns that AnormAnalysisDao.searchAnalysis selects, in their order. */
case class SearchAnalysisResult(id: Long,
                                sampleNumber: Double,
                                qualitometer: Double,
                                analysisDate: Option[DateTime],
                                analysisHour: Option[DateTime],
                                producer: Option[Double],
                                labo: Option[Double],
                                accreditation: Option[String],
                                result: Option[Double],
                                parameter: Option[String],
                                unit: Option[String],
                                remark: Option[String],
                                location: Option[String],
                                trouble: Option[String],
                                qualification: Option[String],
                                method: Option[String],
                                fraction: Option[String],
                                methodFraction: Option[String],
                                support: Option[String],
                                status: Option[String],
                                analysisComment: Option[String],
                                resultComment: Option[String],
                                specimen: Option[Double],
                                uncertainty: Option[Double],
                                solvent: Option[String],
                                refResult: Option[String],
                                quantitationLimit: Option[Double],
                                detectionLimit: Option[Double],
                                saturationThreshold: Option[Double],
                                filteredVolume: Option[Double],
                                operationNumber: Option[Double],
                                sampleDate: Option[DateTime],
                                mainProducer: Option[Int],
                                sampler: Option[Double],
                                operation: Option[Double],
                                mainSupport: Option[String],
                                codePoint: Option[String],
                                namePoint: Option[String])

object SearchAnalysisResult {
  val parser: RowParser[SearchAnalysisResult] = {
    get[Long]("numanalyse") ~ get[Double]("numprelevement") ~ get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[DateTime]]("heureanalyse") ~ get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codelabo") ~ get[Option[String]]("accreditation") ~ get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~ get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~
      get[Option[String]]("codelieu") ~ get[Option[String]]("codedifficulte") ~ get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~ get[Option[String]]("codefraction") ~ get[Option[String]]("codemethodefraction") ~
      get[Option[String]]("codesupport") ~ get[Option[String]]("statutmesure") ~ get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~ get[Option[Double]]("numechantillon") ~ get[Option[Double]]("incertitudeanalytique") ~
      get[Option[String]]("codesolvant") ~ get[Option[String]]("resultatref") ~ get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~ get[Option[Double]]("seuilsaturation") ~ get[Option[Double]]("volumefiltre") ~
      get[Option[Double]]("numoperation") ~ get[Option[DateTime]]("datedebut") ~ get[Option[Int]]("codeproducteurprincipal") ~
      get[Option[Double]]("codepreleveur") ~ get[Option[Double]]("codeoperation") ~ get[Option[String]]("codesupportprincipal") ~
      get[Option[String]]("codepoint") ~ get[Option[String]]("nompoint") map {
      case id ~ sampleNumber ~ qualitometer ~ analysisDate ~ analysisHour ~ producer ~ labo ~ accreditation ~ result ~
        parameter ~ unit ~ remark ~ location ~ trouble ~ qualification ~ method ~ fraction ~ methodFraction ~ support ~
        status ~ analysisComment ~ resultComment ~ specimen ~ uncertainty ~ solvent ~ refResult ~ quantitationLimit ~
        detectionLimit ~ saturationThreshold ~ filteredVolume ~ operationNumber ~ sampleDate ~ mainProducer ~ sampler ~
        operation ~ mainSupport ~ codePoint ~ namePoint =>
        SearchAnalysisResult(id, sampleNumber, qualitometer, analysisDate, analysisHour, producer, labo, accreditation, result,
          parameter, unit, remark, location, trouble, qualification, method, fraction, methodFraction, support,
          status, analysisComment, resultComment, specimen, uncertainty, solvent, refResult, quantitationLimit,
          detectionLimit, saturationThreshold, filteredVolume, operationNumber, sampleDate, mainProducer, sampler,
          operation, mainSupport, codePoint, namePoint)
    }
  }
}
