// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.fraction.itf

import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** The fractions referential. ResearchExportController injects it and calls none of its members. */
@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao

class AnormFractionDao @Inject()(database: Database) extends FractionDao
