package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.ReferentialUtil
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Fills a bookmark map with the values of one hydrometric station: those of its description that the piezometer and
 * qualitometer builders also write, its city, contact and watershed.
 */
class HydroBookmarkBuilder @Inject() (implicit logUtil: LogUtil, cityDao: CityDao, contactDao: ContactDao, sandreCodeDao: SandreCodeDao,
                                      watershedDao: WatershedDao) {

  def getMarkers(m: MapOfBookmarks, s: StationModelExport): Unit = {
    import BookmarksEnum._

    val formatter = DateTimeFormat.forPattern("dd/MM/yyyy")
    val sandreCodes = sandreCodeDao.getAll()

    m.add(DATE_EDITION, formatter.print(new DateTime()))
    m.add(CODE_STATION, s.code)
    m.add(NOM_STATION, s.name)
    m.add(DESIGNATION, s.designation)
    m.add(C_PAYS, s.countryCode)
    m.addDate(DATE_CREATION, s.creation)
    m.addDate(DATE_FERMETURE, s.close)
    m.add(COORDONNEE_X, s.xCoordinate.map(_.toString))
    m.add(COORDONNEE_Y, s.yCoordinate.map(_.toString))
    m.add(COORDONNEE_Z, s.altitude.map(_.toString))
    s.projection.foreach(proj => {
      m.add(C_PROJECTION, proj.toInt)
      m.add(Seq(TYPE_PROJECTION, PROJECTION), ReferentialUtil.getSandreLabel("PIEZOMETRES.TYPEPROJECTION", proj.toLong, sandreCodes))
      // Like the other builders, the coordinates are also written under keys suffixed by the projection
      for (x <- s.xCoordinate; y <- s.yCoordinate) {
        m.add(COORDONNEE_X.toString + "_" + proj.toInt, x.toString)
        m.add(COORDONNEE_Y.toString + "_" + proj.toInt, y.toString)
      }
    })
    m.concat(COMMENTAIRE, s.comment)
    m.add(ADRESSE, s.address)
    m.add(LOCALISATION, s.location)

    s.townCode.foreach(town => {
      m.add(C_COMMUNE, town)
      // The department is the first two characters of the town code
      m.add(DEPARTEMENT, town.take(2))
      cityDao.get(town).foreach(city => m.add(COMMUNE, city.name))
    })

    s.watershed.foreach(w => {
      m.add(C_BASSIN_VERSANT, w)
      watershedDao.get(w).foreach(watershed => m.add(L_BASSIN_VERSANT, watershed.name))
    })

    s.contactCode.foreach(code => {
      m.add(C_CONTACT, code.toInt)
      contactDao.get(code.toInt).foreach(contact => {
        m.add(NOM_CONTACT, contact.name)
        m.add(COMMENT_CONTACT, contact.comment)
        m.add(ADRESSE_CONTACT, contact.address)
        // Phones get a leading apostrophe, as in the other builders
        m.add(TEL_CONTACT, contact.phoneTel.map("'" + _))
        m.add(TEL2_CONTACT, contact.phoneTelSecond.map("'" + _))
        m.add(BUREAU_CONTACT, contact.desktopTel.map("'" + _))
        m.add(PORTABLE_CONTACT, contact.mobile.map("'" + _))
        m.add(FAX_CONTACT, contact.fax.map("'" + _))
        m.add(EMAIL_CONTACT, contact.email)
        m.add(CP_CONTACT, contact.postalBox)
        contact.cityCode.flatMap(cityDao.get).foreach(city => m.add(VILLE_CONTACT, city.name))
      })
    })
    logUtil.debug("Station bookmarks loading completed")
  }
}
