// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rpc.iaeau

import com.typesafe.config.ConfigFactory
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAVal}
import fr.aquasys.rabbitmq.api.constant.IAEauRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
 * The maker's IAEau service, as far as this project calls it (STEPFlowController): IAEAU_CALL with {"model", "input"} runs
 * the model and answers the output datasets (AquasysData) whose id is in input.outputsToTake, as a JSON array.
 * Its one model, EMISSION_SIEAU, gives the daily flux (kg/day) that each establishment linked to a wastewater treatment
 * plant (STEP) discharges, for each parameter of the list, and the plant's total, in the output dataset 8. It reads the
 * input datasets by id:
 *  - 1 the establishments (siret column 4, name 2, basin id and name 16-17);
 *  - 2 the parameters to give (code column 1; none: every parameter of the other datasets);
 *  - 6 the establishments' declarations (siret 5, parameter code 9, quantity 10, unit 11: "kg/j", "kg/an" or "t/an");
 *  - 7 the flux measured at the establishments' discharge points, in kg/day (siret 5, parameter 9 and its label 10, result 11);
 *  - 3 the theoretical emissions of each establishment's activity (siret 1, staff band 2, source 4, parameter 5 and its
 *    label 6, kg/day a firm 7, kg/day an employee 8).
 * An establishment's flux for a parameter is the mean of its declarations; without one, the mean of its measures;
 * without one, the theoretical flux, a firm's flux plus an employee's flux times the staff of its INSEE band (the middle
 * of the band). The dataset gives siret, etablissement, identifiantbassin, nombassin, codeparametre, parametre,
 * fluxkgjour (to the gram), origine (declaration, mesure or the theoretical data's source), then one TOTAL row a parameter.
 * Run it with: java -cp <the service's classpath> fr.aquasys.rpc.iaeau.IAEauService
 */
object IAEauService extends RPC2 {
  def initRPC2() = (Configuration(ConfigFactory.load()), IAEauRouting.IAEAU_RPC_QUEUE, RoutingStore.RPC_EXCHANGE,
    Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])](
      (call, IAEauRouting.IAEAU_CALL, None, None)))

  val EMISSION_OUTPUT = 8

  def call(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val model = (message \ "model").as[String]
    if (model != "EMISSION_SIEAU") throw new Exception("Unknown model : " + model)
    val outputs = (message \ "input" \ "outputsToTake").as[Seq[Int]]
    val inputs = (message \ "input" \ "inputs").as[Seq[AquasysData]]
    Json.toJson(if (outputs.contains(EMISSION_OUTPUT)) Seq(emissions(inputs)) else Nil).toString
  }

  /** The middle of each INSEE staff band (trancheeffectif). */
  private val bandStaff = Map(0 -> 0.0, 1 -> 1.5, 2 -> 4.0, 3 -> 7.5, 11 -> 14.5, 12 -> 34.5, 21 -> 74.5, 22 -> 149.5, 31 -> 224.5,
    32 -> 374.5, 41 -> 749.5, 42 -> 1499.5, 51 -> 3499.5, 52 -> 7499.5, 53 -> 10000.0)

  /** kg/day from a quantity in that unit, when it is one of them. */
  private val toKgDay: Map[String, Double => Double] = Map("kg/j" -> (q => q), "kg/an" -> (q => q / 365), "t/an" -> (q => q * 1000 / 365))

  private def text(row: Seq[IAVal], column: Int): String = row.lift(column - 1).map(v =>
    v.number.map(n => BigDecimal(n).bigDecimal.stripTrailingZeros.toPlainString).orElse(v.text).getOrElse("").trim).getOrElse("")

  private def number(row: Seq[IAVal], column: Int): Option[Double] = row.lift(column - 1).flatMap(v =>
    v.number.orElse(v.text.flatMap(_.trim.toDoubleOption)))

  private def mean(values: Seq[Double]): Option[Double] = if (values.isEmpty) None else Some(values.sum / values.size)

  def emissions(inputs: Seq[AquasysData]): AquasysData = {
    def rows(id: Int) = inputs.find(_.id == id).map(_.data).getOrElse(Nil)
    val establishments = rows(1).map(r => text(r, 4) -> r).filter(_._1.nonEmpty).toMap
    val declared = rows(6).flatMap(r => for {
      q <- number(r, 10)
      convert <- toKgDay.get(text(r, 11).toLowerCase)
    } yield (text(r, 5), text(r, 9)) -> convert(q)).groupMap(_._1)(_._2)
    val measured = rows(7).flatMap(r => number(r, 11).map(v => (text(r, 5), text(r, 9)) -> v)).groupMap(_._1)(_._2)
    val theoretical = rows(3).map(r => (text(r, 1), text(r, 5)) ->
      (number(r, 7).getOrElse(0.0) + number(r, 8).getOrElse(0.0) * text(r, 2).toIntOption.flatMap(bandStaff.get).getOrElse(0.0), text(r, 4)))
      .toMap
    val labels = (rows(3).map(r => text(r, 5) -> text(r, 6)) ++ rows(7).map(r => text(r, 9) -> text(r, 10))).filter(_._2.nonEmpty).toMap
    val keys = (declared.keys ++ measured.keys ++ theoretical.keys).toSeq.distinct
    val listed = rows(2).map(text(_, 1)).filter(_.nonEmpty)
    val parameters = if (listed.nonEmpty) listed.distinct else keys.map(_._2).distinct.sorted
    val fluxes = for {
      siret <- (establishments.keys ++ keys.map(_._1)).toSeq.distinct.sorted
      parameter <- parameters
      (flux, origin) <- mean(declared.getOrElse((siret, parameter), Nil)).map(_ -> "declaration")
        .orElse(mean(measured.getOrElse((siret, parameter), Nil)).map(_ -> "mesure"))
        .orElse(theoretical.get((siret, parameter)))
    } yield (siret, parameter, flux, origin)
    val row = (siret: String, name: String, basin: Seq[IAVal], parameter: String, flux: Double, origin: String) =>
      Seq(IAVal(siret), IAVal(name)) ++ basin ++ Seq(IAVal(parameter), IAVal(labels.getOrElse(parameter, "")),
        IAVal(Some(BigDecimal(flux).setScale(3, BigDecimal.RoundingMode.HALF_UP).toDouble)), IAVal(origin))
    val data = fluxes.map { case (siret, parameter, flux, origin) =>
      val e = establishments.get(siret)
      row(siret, e.map(text(_, 2)).getOrElse(""), Seq(IAVal(e.map(text(_, 16)).getOrElse("")), IAVal(e.map(text(_, 17)).getOrElse(""))),
        parameter, flux, origin)
    } ++ parameters.filter(p => fluxes.exists(_._2 == p)).map(p =>
      row("", "TOTAL", Seq(IAVal(""), IAVal("")), p, fluxes.filter(_._2 == p).map(_._3).sum, ""))
    val columns = Seq(("siret", "text"), ("etablissement", "text"), ("identifiantbassin", "text"), ("nombassin", "text"),
      ("codeparametre", "text"), ("parametre", "text"), ("fluxkgjour", "number"), ("origine", "text")).zipWithIndex.map {
      case ((name, format), i) => AquasysDataColumn(i + 1, name, format, Some(i + 1), i + 1)
    }
    AquasysData(EMISSION_OUTPUT, Some("Flux STEP"), columns, Some("Flux_STEP.csv"), None, data, None, None, None, None)
  }

  def main(args: Array[String]): Unit = {
    println("IAEau service listening on " + IAEauRouting.IAEAU_CALL)
    Thread.currentThread().join()
  }
}
