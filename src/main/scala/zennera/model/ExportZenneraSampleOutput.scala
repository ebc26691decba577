/*
 * Maps one row of a sample export query to a flat record that can be written as JSON. The Anorm
 * parser reads fifteen named columns and builds the case class from them. Only numprelevement must
 * be non-null. Each parsed record can then go to Json.toJson through the implicit Writes.
 */
package zennera.model

import org.joda.time.DateTime
import anorm.~
import anorm.SqlParser.get
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

/**
 * Every field except numprelevement is optional and defaults to None, so a row holding only the
 * sample number still yields a record.
 */
case class ExportZenneraSampleOutput(numprelevement:Double, datedebut:Option[DateTime] = None, heuredebut:Option[DateTime]= None,
                                    referenceproducteurprincipal:Option[String]= None, siret_producteur:Option[String]= None,
                                    sandre_producteur:Option[String]= None, nom_producteur:Option[String]= None,
                                    siret_preleveur:Option[String]= None, sandre_preleveur:Option[String]= None,
                                    code_support:Option[String]= None, lbl_support:Option[String]= None,
                                    codeoperation:Option[Double]= None, codesupportprincipale:Option[String]= None,
                                    prof_debut:Option[Double]= None, prof_fin:Option[Double]= None)

object ExportZenneraSampleOutput{
  /**
   * The date fields are serialised through the imported datetime formats.
   */
  implicit val operationWrites: Writes[ExportZenneraSampleOutput] = Jsonx.formatCaseClassUseDefaults[ExportZenneraSampleOutput]

  val parser = {
    // This is a plain Double, not an Option, so a null numprelevement makes the row fail to parse
    // instead of producing a record.
    get[Double]("numprelevement")~
    get[Option[DateTime]]("datedebut")~
    get[Option[DateTime]]("heuredebut")~
    get[Option[String]]("referenceproducteurprincipal")~
    get[Option[String]]("siret_producteur")~
    get[Option[String]]("sandre_producteur")~
    get[Option[String]]("nom_producteur")~
    get[Option[String]]("siret_preleveur")~
    get[Option[String]]("sandre_preleveur")~
    get[Option[String]]("code_support")~
    get[Option[String]]("lbl_support")~
    get[Option[Double]]("codeoperation")~
    // The column is named codesupportprincipal but the field is codesupportprincipale; the pattern
    // below links them by position, not by name.
    get[Option[String]]("codesupportprincipal")~
    get[Option[Double]]("prof_debut")~
    get[Option[Double]]("prof_fin")  map {
      // The pattern must list the values in exactly the order of the ~ chain above, because each
      // name is bound by position. Swapping two entries of the same type would still compile but
      // would fill the wrong field.
      case numprelevement~datedebut~heuredebut~referenceproducteurprincipal~siret_producteur~sandre_producteur~nom_producteur~siret_preleveur~sandre_preleveur~code_support~lbl_support~codeoperation~codesupportprincipale~prof_debut~prof_fin =>
        ExportZenneraSampleOutput(numprelevement, datedebut, heuredebut, referenceproducteurprincipal, siret_producteur,
          sandre_producteur, nom_producteur, siret_preleveur, sandre_preleveur, code_support, lbl_support,
          codeoperation, codesupportprincipale, prof_debut, prof_fin)
    }
  }
}
