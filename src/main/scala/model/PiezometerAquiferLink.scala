/*
 * Links an idPiezo to an idAquifer, both stored as Double values.
 */
package model

case class PiezometerAquiferLink(idPiezo: Double, idAquifer: Double)
