/*
 * Provides fixed French text for the catchment evolution export: the column labels of its header
 * row and readable labels for catchment contamination states. The controller prepends the header
 * labels as the first row of the exported file.
 */
package catchment.constant

import fr.aquasys.daeau.catchment.constants.CatchmentConstant

object CatchmentExportConstants {
  /**
   * Order matters: each label names one column, so the data rows built for this export must supply
   * their values in this same order.
   */
  val exportEvolutionHeaders = Seq("Code", "Nom", "Numéro de département", "Département", "X", "Y", "Projection", "Point principal", "Etat",
    "Seuil nitrates", "Min", "Moyenne", "P90", "Max", "Seuil pesticides", "Moy. des moy. de la somme pesticides",
    "Max MMA par paramètre", "Max. des moy. ann. par substance", "Max. substance", "Max. Somme pesticides",
    "Pourcentage non conformité nitrates", "Pourcentage non conformité par pesticide", "Pourcentage non conformité somme pesticides",
    "Pourcentage non conformité pesticides", "Tendance nitrates", "Tendance pesticides", "Evolution P90 nitrates",
    "Evolution de la moyenne annuelle de la somme des pesticides")

  /**
   * Keyed by the state codes in CatchmentConstant; a state code missing from this map has no label
   * here.
   */
  val statesLabel = Map[String, String](
    CatchmentConstant.MISSING_DATA -> "Absence de données",
    CatchmentConstant.NITRATES_PESTICIDES -> "Nitrates et pesticides",
    CatchmentConstant.NITRATES -> "Nitrates",
    CatchmentConstant.PESTICIDES -> "Pesticides",
    CatchmentConstant.NO_CONTAMINATION -> "Aucune contamination supérieure aux seuils"
  )
}
