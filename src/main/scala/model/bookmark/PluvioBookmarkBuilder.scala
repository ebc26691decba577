package model.bookmark

import javax.inject.Inject

import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.rabbitmq.util.LogUtil

/** Fills a bookmark map with the values of one pluviometric station, which are those of a hydrometric station. */
class PluvioBookmarkBuilder @Inject() (implicit logUtil: LogUtil, cityDao: CityDao, contactDao: ContactDao, sandreCodeDao: SandreCodeDao,
                                      watershedDao: WatershedDao) extends HydroBookmarkBuilder
