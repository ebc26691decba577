// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.elecCom

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** Electricity and communications of an installation: a row of lien_installations_elec_com; the codes are Sandre codes. */
case class ElecCom(idStation: Long, remoteManagement: Option[Boolean], remoteDescription: Option[String],
                   supervision: Option[Boolean], supervisionDescription: Option[String], communicationMode: Option[Long],
                   transformer: Option[Long], rescueDevice: Option[Long], normalMode: Option[Boolean],
                   degradedMode: Option[Boolean], prerequisiteInstallation: Option[Boolean], availableSpace: Option[Boolean],
                   cableWitdh: Option[Double], starter: Option[Boolean], dimmer: Option[Boolean])

object ElecCom {
  val parser: RowParser[ElecCom] = get[Long]("codeinstallation") ~ get[Option[Boolean]]("telegestion") ~
    get[Option[String]]("descriptiontelegestion") ~ get[Option[Boolean]]("supervision") ~
    get[Option[String]]("descriptionsupervision") ~ get[Option[Long]]("modecommunication") ~
    get[Option[Long]]("transformateur") ~ get[Option[Long]]("dispositifsecours") ~ get[Option[Boolean]]("modenormal") ~
    get[Option[Boolean]]("modedegrade") ~ get[Option[Boolean]]("prerequisinstallation") ~
    get[Option[Boolean]]("espacedisponible") ~ get[Option[Double]]("longueurcable") ~ get[Option[Boolean]]("demarreur") ~
    get[Option[Boolean]]("variateur") map {
    case id ~ remote ~ remoteDescription ~ supervision ~ supervisionDescription ~ mode ~ transformer ~ rescue ~ normal ~
      degraded ~ prerequisite ~ space ~ cable ~ starter ~ dimmer =>
      ElecCom(id, remote, remoteDescription, supervision, supervisionDescription, mode, transformer, rescue, normal,
        degraded, prerequisite, space, cable, starter, dimmer)
  }
}
