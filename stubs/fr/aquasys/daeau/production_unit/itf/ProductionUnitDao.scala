// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.production_unit.itf

import com.google.inject.ImplementedBy

/** The production units. The project injects it into PiezoBookmarkBuilder and calls none of its members. */
@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao

class AnormProductionUnitDao extends ProductionUnitDao
