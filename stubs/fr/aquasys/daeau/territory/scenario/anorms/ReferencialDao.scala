// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.anorms

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.cultures.model.Culture
import fr.aquasys.daeau.referentials.drivingMode.model.ModeConduite
import fr.aquasys.daeau.referentials.zone.model.Zone
import fr.aquasys.daeau.territory.scenario.model.referencial.Indicateur
import javax.inject.Inject
import play.api.db.Database

/** The referential that scenarios are built on: zones, crops, driving modes and indicators. */
@ImplementedBy(classOf[AnormReferencialDao])
trait ReferencialDao {
  def getAllZones: Seq[Zone]

  def getAllCultures: Seq[Culture]

  def getAllModesConduites: Seq[ModeConduite]

  def getAllIndicateurs: Seq[Indicateur]

  /** The indicator; fails when there is none with this id. */
  def getIndicateur(id: Int): Indicateur
}

class AnormReferencialDao @Inject()(database: Database) extends ReferencialDao {
  def getAllZones: Seq[Zone] = database.withConnection { implicit c => SQL"SELECT * FROM zones".as(Zone.parser.*) }

  def getAllCultures: Seq[Culture] = database.withConnection { implicit c => SQL"SELECT * FROM agri_cultures".as(Culture.parser.*) }

  def getAllModesConduites: Seq[ModeConduite] = database.withConnection { implicit c =>
    SQL"SELECT * FROM modes_conduites".as(ModeConduite.parser.*)
  }

  def getAllIndicateurs: Seq[Indicateur] = database.withConnection { implicit c => SQL"SELECT id, nom FROM indicateurs".as(Indicateur.parser.*) }

  def getIndicateur(id: Int): Indicateur = database.withConnection { implicit c =>
    SQL"SELECT id, nom FROM indicateurs WHERE id = $id".as(Indicateur.parser.single)
  }
}
