// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.support.itf

import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** The supports referential. ResearchExportController injects it and calls none of its members. */
@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao

class AnormSupportDao @Inject()(database: Database) extends SupportDao
