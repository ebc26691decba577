// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.administration.itf

import com.google.inject.ImplementedBy

/** The application's settings. The project only hands it on to the measure utilities, which read none of them. */
@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao

class AnormSieauParametersDao extends SieauParametersDao
