// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.itf

import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** The contributors referential. ResearchExportController injects it and calls none of its members. */
@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao
