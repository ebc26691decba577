/*
 * Fills the bookmark map `m` for one piezometer export, for use as template values, from the
 * piezometer record, its link collections and many referential DAOs. getMarkers first loads the
 * piezometer with its links, all Sandre codes, its events and its linked stations, then writes one
 * section after another into `m`. The Sandre code list loaded at the start serves every
 * code-to-label lookup. The installation found among the linked stations feeds the management
 * unit, the borehole casings and the fallback for the distribution unit. The flag `hasCrepines`
 * must be set by the installation section before the piezometer's own casings are considered, so
 * those sections cannot swap places.
 */
package model.bookmark

import javax.inject.Inject

import dao.itf.BookmarksExportSpecificDao
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.cms.itf.CmsDao
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.installation.itf.borehole.InstallationBoreholeDao
import fr.aquasys.daeau.installation.model.Installation
import fr.aquasys.daeau.materiel.domain.output.CentralOutput
import fr.aquasys.daeau.materiel.itf.central.assignment.CentralPiezometerAssignmentDao
import fr.aquasys.daeau.materiel.itf.central.{CentralTypeDao, MaterielCentralDao}
import fr.aquasys.daeau.materiel.itf.sensor.assignment.SensorPiezometerAssignmentDao
import fr.aquasys.daeau.materiel.itf.sensor.{MaterielSensorDao, SensorTypeDao}
import fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptionsDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao, PiezometryEventDao}
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.referentials.aquifer.itf.AquiferDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.hydroEntity.HydroEntityDao
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rpc.file.FileRPC
import fr.aquasys.utils.{DateUtil, MathUtil, PiezometryUtils, StationTypeUtil}
import fr.aquasys.utils.ReferentialUtil.getSandreLabel
import model.bookmark.piezo.{PiezoBookmarkExportDao, PiezoChartScaleUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Every constructor parameter is implicit and injected. Several parameters are named exactly like
 * their types (FileRPC, PiezometerChartOptionsDao and others), so calls such as
 * `FileRPC.getStationPictures` in the body go to the injected instance, because a parameter
 * shadows an import from an outer scope.
 */
class PiezoBookmarkBuilder @Inject() (implicit logUtil: LogUtil,
                                      cityDao: CityDao,
                                      contactDao: ContactDao,
                                      watershedDao: WatershedDao,
                                      aquiferDao: AquiferDao,
                                      watermassDao: WatermassDao,
                                      networkDao: NetworkDao,
                                      contributorsDao: ContributorsDao,
                                      sandreCodeDao: SandreCodeDao,
                                      piezometerDao: PiezometerDaeau,
                                      installationDao: InstallationDao,
                                      InstallationBoreholeDao: InstallationBoreholeDao,
                                      managementUnitsDao: ManagementUnitsDao,
                                      stationLinkDao: StationLinkDao,
                                      StationLandmarkDao: StationLandmarkDao,
                                      distributionUnitDao: DistributionUnitDao,
                                      productionUnitDao: ProductionUnitDao,
                                      cmsDao: CmsDao,
                                      piezometryEventDao: PiezometryEventDao,
                                      PiezoBookmarkExportDao: PiezoBookmarkExportDao,
                                      hydroEntityDao: HydroEntityDao,
                                      PiezometerChartOptionsDao: PiezometerChartOptionsDao,
                                      centralDao: MaterielCentralDao,
                                      CentralTypeDao: CentralTypeDao,
                                      SensorTypeDao: SensorTypeDao,
                                      centralPiezometerAssignmentDao: CentralPiezometerAssignmentDao,
                                      sensorDao: MaterielSensorDao,
                                      sensorPiezometerAssignmentDao: SensorPiezometerAssignmentDao,
                                      PiezometerMeasureDao: PiezometerMeasureDao,
                                      BookmarksExportSpecificDao: BookmarksExportSpecificDao,
                                      FileRPC: FileRPC,
                                      qualitometerDao: QualitometerDao) {

 /**
  * Works only by side effect on `m` and returns nothing. Keys are either BookmarksEnum members or
  * strings built at run time, for photo types, contributor types, projections and CMS entries. It
  * stops with an exception before writing anything if no piezometer matches `station.id`. It also
  * throws later if the piezometer has no `code` or `id`, because the chart-scale, assignment and
  * statistics sections call `.get` on them.
  */
 def getMarkers(m: MapOfBookmarks, station: StationModelExport): Unit = {
   // `formatter` renders landmark and altimetry dates in the landmark history lines. `dtfFormat`
   // is the pattern string passed to `toString` for event dates.
   val formatter = DateTimeFormat.forPattern("dd/MM/yyyy")
   val dtfFormat = "dd/MM/YYYY"
   val htfFormat = "dd/MM/YYYY HH:mm:ss"

   // All Sandre codes are loaded once. Every `getSandreLabel` call and the periodicity search
   // below look up this in-memory list by field name and code instead of querying per field.
   val sandreCodes = sandreCodeDao.getAll()

   // Loads the piezometer together with its link collections (contacts, networks, casings,
   // landmarks and so on). All the `piezo.link_*` reads below depend on this call.
   val piezo = piezometerDao.getWithLinks(station.id.toInt).getOrElse(throw new Exception("Can't find piezo with id " + station.id))
   val eventList = piezometryEventDao.getEvents(station.id.toInt)
   // Stations linked to this one, looked up by station code and the piezometry type code. They are
   // searched later for an installation link and a distribution-unit link.
   val linkedStations = stationLinkDao.get(station.code, StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY))

   // Photo
   val pictures = FileRPC.getStationPictures(station.code)
   if(pictures.nonEmpty) {
     // Duplicate pictures are removed. Each name is split on '_' and every part again on '.',
     // giving tokens: "P_FACADE_1.jpg" becomes ["P","FACADE","1","jpg"]. Token 1 is compared to
     // the photo type, and a token equal to "1" marks a selectable picture.
     val picturesFormated = pictures.distinct.map(pic => (pic, pic.name.split('_').flatMap(_.split('.'))))

     // A picture matches a photo type when its second token equals, ignoring case, the type's
     // mnemonique (or its name when there is no mnemonique) or the type's name. A name with no
     // second token never matches.
     for( picType <- sandreCodeDao.getSandreList("TYPE_PHOTO")) {
       val picturesWithType = picturesFormated.filter(_._2.lift(1) match {
         case None => false
         case Some(t) => picType.mnemonique.getOrElse(picType.name).toUpperCase == t.toUpperCase || picType.name.toUpperCase == t.toUpperCase
       } )

       // Latest picture of this type flagged "1"
       picturesWithType.filter(_._2.contains("1")).sortBy(_._1.updateDate).lastOption.foreach(pic => {
         println(" add key PHOTO_" + picType.code)
         m.addMulti(Seq("PHOTO_"+picType.code, "PHOTO_"+picType.name.toUpperCase), pic._1.url.replace(" ", "%20"))
       })
     }
   }

   // The same id goes under the piezometer, quality and generic station code keys, so templates
   // written for any of the three station kinds find it.
   m.add(Seq(BookmarksEnum.CODE_PIEZO, BookmarksEnum.CODE_QUALITO, BookmarksEnum.CODE_STATION) , piezo.id)
   m.add(BookmarksEnum.CODE_BSS , piezo.code)
   m.add(BookmarksEnum.CODE_INTER , station.internQualitoCode)
   m.add(BookmarksEnum.C_PAYS , piezo.countryCode)
   m.add(BookmarksEnum.DESIGNATION , piezo.designation)
   m.add(Seq(BookmarksEnum.NOM_PIEZO, BookmarksEnum.NOM_QUALITO, BookmarksEnum.NOM_STATION), piezo.name)
   // Coded fields are written in pairs: the raw code under one key and its label, looked up in
   // sandreCodes by field name and code, under another.
   piezo.nature.foreach(n => {
     m.add(BookmarksEnum.C_NATURE, n)
     m.add(BookmarksEnum.NATURE_OUVRAGE, getSandreLabel("PIEZOMETRES.CODENATURE", n, sandreCodes))
   })
   piezo.stateCode.foreach(s => {
     m.add(BookmarksEnum.CODE_ETAT, s)
     m.add(BookmarksEnum.LIB_ETAT, getSandreLabel("QUALITOMETRES.CODEETAT", s.toLong, sandreCodes))
   })
   m.addDate(BookmarksEnum.DATE_CREATION, piezo.creation)
   m.addDate(BookmarksEnum.DATE_FERMETURE, piezo.close)
   m.add(BookmarksEnum.COORDONNEE_X, piezo.x.map(_.toString))
   m.add(BookmarksEnum.COORDONNEE_Y, piezo.y.map(_.toString))
   piezo.projection.foreach(proj => {
     m.add(BookmarksEnum.C_PROJECTION, proj)
     m.add(Seq(BookmarksEnum.TYPE_PROJECTION, BookmarksEnum.PROJECTION), getSandreLabel("PIEZOMETRES.TYPEPROJECTION", proj, sandreCodes))
   })
   m.add(Seq(BookmarksEnum.COMMENTAIRE,BookmarksEnum.COMMENTAIRE_PIEZO) , piezo.comment)
   // Only the quality comment comes from a qualitometer with the same station code. Nothing is
   // written when none exists.
   qualitometerDao.get(station.code).foreach(qualito =>
     m.add(BookmarksEnum.COMMENTAIRE_QUALITO, qualito.comment)
   )
   m.add(BookmarksEnum.ADRESSE , piezo.address)
   m.add(BookmarksEnum.LOCALISATION , piezo.localization)
  // DEPARTEMENT takes the first two characters of the town code, so "33063" gives "33". The
  // commune name is written only if the city is found.
  piezo.townCode.foreach(city => {
    m.add(BookmarksEnum.C_COMMUNE , city)
    m.add(BookmarksEnum.DEPARTEMENT , city.take(2))
    cityDao.get(city).foreach(c => {
      m.add(BookmarksEnum.COMMUNE , c.name)
    })}
   )

  piezo.cote.foreach(cote => {
    m.add(BookmarksEnum.C_EXP_COTE, cote)
    m.add(BookmarksEnum.EXPRESSION_COTE, getSandreLabel("PIEZOMETRES.EXPRESSIONCOTE", cote, sandreCodes))
  })
  piezo.fieldMode.foreach(fieldMode => {
    m.add(BookmarksEnum.C_MODE_GIST, fieldMode)
    m.add(BookmarksEnum.MODE_GISEMENT, getSandreLabel("PIEZOMETRES.MODEGISEMENT", fieldMode, sandreCodes))
  })

   // Main Contact
   (if(piezo.contactCode.isDefined) piezo.contactCode else piezo.link_contacts.flatMap(_.headOption).flatMap(_.contactCode))
     .foreach(cId => {
      m.add(BookmarksEnum.C_CONTACT, cId)
      contactDao.get(cId).foreach(contact => {
        m.add(BookmarksEnum.NOM_CONTACT , contact.name)
        m.add(BookmarksEnum.COMMENT_CONTACT, contact.comment)
        m.add(BookmarksEnum.ADRESSE_CONTACT , contact.address)
        m.add(BookmarksEnum.TEL_CONTACT , contact.phoneTel.map("'" + _))
        m.add(BookmarksEnum.TEL2_CONTACT , contact.phoneTelSecond.map("'" + _))
        m.add(BookmarksEnum.BUREAU_CONTACT , contact.desktopTel.map("'" + _))
        m.add(BookmarksEnum.PORTABLE_CONTACT , contact.mobile.map("'" + _))
        m.add(BookmarksEnum.FAX_CONTACT , contact.fax.map("'" + _))
        m.add(BookmarksEnum.EMAIL_CONTACT , contact.email)
        m.add(BookmarksEnum.CP_CONTACT , contact.postalBox)


        contact.cityCode.flatMap(cc => cityDao.get(cc)).foreach(c => {
          m.add(BookmarksEnum.VILLE_CONTACT , c.name)
        })
      })
   })
   // Only a watershed found through watershedDao is written, as code and name.
   piezo.watershedCode.flatMap(w => {watershedDao.get(w)}).foreach(watershed => {
     m.add(BookmarksEnum.C_BASSIN_VERSANT, watershed.code)
     m.add(BookmarksEnum.L_BASSIN_VERSANT, watershed.name)
   })

  // One coord X / Y by projection
   if(piezo.projection.isDefined && piezo.x.isDefined && piezo.y.isDefined) {
     m.add(BookmarksEnum.COORDONNEE_X.toString+"_"+piezo.projection.get, piezo.x.get.toString)
     m.add(BookmarksEnum.COORDONNEE_Y.toString+"_"+piezo.projection.get, piezo.y.get.toString)
   }
   // Each linked location with a full projection/x/y triple adds a pair of projection-suffixed
   // keys. Locations sharing a projection pass values under the same key.
   for(loc <- piezo.link_locations.getOrElse(Seq.empty)) {
     if(loc.projection.isDefined && loc.x.isDefined && loc.y.isDefined) {
       m.add(BookmarksEnum.COORDONNEE_X_.toString+loc.projection.get.toInt.toString, loc.x.get.toString)
       m.add(BookmarksEnum.COORDONNEE_Y_.toString+loc.projection.get.toInt.toString, loc.y.get.toString)
     }
   }

   // Each event is passed to `m.concat` in list order as "[type] date - comment": type A on
   // 01/02/2020 with comment ok gives "[A] 01/02/2020 - ok". A missing part becomes empty, and the
   // " - " separator is always present.
   if(eventList.nonEmpty)
     for (c <- eventList) {
       val event_date = DateUtil.getFullDate(c.date, c.eventHour).map(_.toString(dtfFormat)).getOrElse("")
       val event_info = c.eventType.map("[" + _ +"] ").getOrElse("") + event_date + " - " + c.comment.getOrElse("")
       m.concat(BookmarksEnum.EVENEMENTS , event_info)
     }
   // Hydro entity, aquifer, lithology and water mass take only the first element of their link
   // lists. Later links are ignored.
   piezo.link_hydroEntity.flatMap(_.headOption.flatMap(_.hydrologicalEntity)).foreach(entity => {
     m.add(BookmarksEnum.C_CODE_HYDRO, entity)
     hydroEntityDao.get(entity).foreach(he => {
      m.add(BookmarksEnum.ENTITE_HYDRO , he.name)
      m.add(BookmarksEnum.CODE_HYDRO , he.sandreCode)
     })
   })
   piezo.link_aquifers.flatMap(_.headOption.flatMap(_.aquiferCode)).foreach(a => {
     m.add(BookmarksEnum.C_AQUIFERE , a)
     aquiferDao.getAquifer(a.toString).foreach(aq => {
       m.add(BookmarksEnum.COMMENT_AQUIFERE , aq.comment)
       m.add(BookmarksEnum.AQUIFERE , aq.name)
       m.add(BookmarksEnum.C_MARGAT_AQUIFERE , aq.margatCode)
     })
   })
   piezo.link_lithology.flatMap(_.headOption.flatMap(_.lithologyCode)).foreach(l => {
     m.add(BookmarksEnum.LITHOLOGIE, getSandreLabel("LITHOLOGIE.CODE_LITHOLOGIE", l, sandreCodes))
   })
   piezo.link_watermasses.flatMap(_.headOption.map(_.watermassCode)).foreach(wCode => {
     m.add(BookmarksEnum.CODE_MASSE_EAU, wCode)
     watermassDao.get(wCode).foreach(w => {
       m.add(BookmarksEnum.LIBELLE_MASSE_EAU , w.label)
       m.add(BookmarksEnum.CODE_MASSE_EAU_EU , w.europeanCode)
     })
   })
  // Each network link is resolved to its network through its id. Links with no id or an unknown
  // network are dropped. The "current" network is the one whose link has the greatest startDate. A
  // missing start counts as 0 ms, so dated links beat undated ones, and maxBy keeps the first of
  // equal values. The plural keys join all resolved networks with ",\n\r".
  piezo.link_networks.foreach { networkLinks =>
    val networks = networkLinks.flatMap(n => networkDao.getByIds(n.idNetwork.toSeq).headOption.map((n, _)))
    if(networks.nonEmpty) {
      val lastNetwork = networks.maxBy(_._1.startDate.map(_.getMillis).getOrElse(0L))._2
      m.add(BookmarksEnum.C_RESEAU , lastNetwork.code)
      m.add(Seq(BookmarksEnum.L_RESEAU, BookmarksEnum.RESEAU) , lastNetwork.name)
      m.add(BookmarksEnum.M_RESEAU , lastNetwork.mnemonic)

      m.add(BookmarksEnum.C_RESEAUX , networks.map(_._2.code).mkString(",\n\r"))
      m.add(BookmarksEnum.L_RESEAUX , networks.flatMap(_._2.name).mkString(",\n\r"))
      m.add(BookmarksEnum.M_RESEAUX , networks.flatMap(_._2.mnemonic).mkString(",\n\r"))
      m.add(BookmarksEnum.COM_RESEAUX , networks.flatMap(_._2.comment).mkString(",\n\r"))
      // A network is shown by its mnemonic, else its name, else an empty string.
      def printNet(n: Network) = {
        if(n.mnemonic.isDefined) n.mnemonic.get
        else n.name.getOrElse("")
      }
      // A link without endDate counts as active and goes to LISTE_RESEAUX. Ended links go to
      // HISTO_RESEAUX. DCE is set to "X" only if some active network has a non-empty dce value.
      val (actives, ended) = networks.partition(_._1.endDate.isEmpty)

      if(actives.nonEmpty) {
        m.add(BookmarksEnum.LISTE_RESEAUX, actives.map(x=>printNet(x._2)).mkString(",\n\r"))

        if(actives.exists(x => x._2.dce.isDefined && x._2.dce.get.nonEmpty)) {
          m.add(BookmarksEnum.DCE, "X")
        }
      }
      if(ended.nonEmpty) {
        m.add(BookmarksEnum.HISTO_RESEAUX, ended.map(x=>printNet(x._2)).mkString(",\n\r"))
      }
    }
  }
   // A contributor link is kept only if it has a type and its endDate is absent or after now. Its
   // key is the type's Sandre label uppercased, with spaces and apostrophes turned into
   // underscores: "Maitre d'ouvrage" becomes "MAITRE_D_OUVRAGE". Links whose label is empty are
   // dropped. A contributor that cannot be found still keeps the link, with None.
   piezo.link_contributors.foreach(linkContribs =>  {
     val contribs = linkContribs
       .filter(l => l.contributorType.isDefined && (l.endDate.isEmpty || l.endDate.get.getMillis > new DateTime().getMillis))
       .map(link => {
         if(link.idContributor.isEmpty)
           (link, None)
         else
           contributorsDao.getWithId(link.idContributor.get.toInt).map(c => (link, Some(c))).getOrElse((link, None))
       })
       .map(a => (a._1, a._2, getSandreLabel("LIEN_PIEZO_INTERVENANTS.TYPEINTERVENANT", a._1.contributorType.get.toLong, sandreCodes).toUpperCase.replace(" ", "_").replace("'", "_")))
       .filter(_._3.nonEmpty)

     if(contribs.nonEmpty) {
       // Each value is written under names built from both the label key and the numeric type,
       // e.g. INTER_NOM_<key> and INTER_NOM_<cType>. Several links of one type pass values under
       // the same keys, one after another.
       for ((link, contribOpt, key) <- contribs) {
         val cType = link.contributorType.get.toInt
         contribOpt.foreach(contrib => {
           // The C_<key> code is the contributor's siret, else its sandre code, else an empty
           // string.
           m.add("C_" + key, contrib.siret.getOrElse(contrib.sandre.getOrElse("")))
           m.addMulti(Seq(key, key + "_NOM", "INTER_NOM_" + key, "INTER_NOM_" + cType), contrib.name)
           m.addMulti(Seq("INTER_MNEMONIQUE_" + key, "INTER_MNEMONIQUE_" + cType), contrib.mnemonique)
           m.add("REF_" + key, link.internalReference)
           m.addMulti(Seq("INTER_BUR_" + cType, "INTER_BUR_" + key, "INTER_TEL_" + cType, "INTER_TEL_" + key), contrib.phoneTel.map("'" + _))
           m.addMulti(Seq("INTER_TEL2_" + cType, "INTER_TEL2_" + key), contrib.phoneTelSecond.map("'" + _))
           m.addMulti(Seq("INTER_FAX_" + cType, "INTER_FAX_" + key), contrib.fax.map("'" + _))
           m.addMulti(Seq("INTER_EMAIL_" + cType, "INTER_EMAIL_" + key), contrib.email)
           m.addMulti(Seq("INTER_MOB_" + cType, "INTER_MOB_" + key), contrib.mobile.map("'" + _))
           // The address joins the present parts with ", ". The postal code takes the place of the
           // department when both exist.
           m.addMulti(Seq("INTER_ADD_" + cType, "INTER_ADD_" + key), Seq(contrib.postalBox, contrib.road, if (contrib.postalCode.isDefined) contrib.postalCode else contrib.department, contrib.city, contrib.addressComplement).flatten.mkString(", "))
           m.addMulti(Seq("INTER_COMMUNE_" + cType, "INTER_COMMUNE_" + key), contrib.city)
         })
         // The link's own contact, not the contributor, supplies the INTER_CT_* keys. Its code is
         // converted to Int for the lookup.
         link.contactCode.flatMap(ctCode => contactDao.get(ctCode.toInt)).foreach(contact => {
           m.addMulti(Seq("INTER_CT_COMMENT_" + cType, "INTER_CT_COMMENT_" + key), contact.comment)
           contact.cityCode.flatMap(cc => cityDao.get(cc)).foreach(city => {
             m.addMulti(Seq("INTER_CT_COMMUNE_" + cType, "INTER_CT_COMMUNE_" + key), city.name)
           })
           m.addMulti(Seq("INTER_CT_NOM_" + cType, "INTER_CT_NOM_" + key), contact.name)
           m.addMulti(Seq("INTER_CT_TEL_" + cType, "INTER_CT_TEL_" + key), contact.phoneTel.map("'" + _))
           m.addMulti(Seq("INTER_CT_TEL2_" + cType, "INTER_CT_TEL2_" + key), contact.phoneTelSecond.map("'" + _))
           m.addMulti(Seq("INTER_CT_FAX_" + cType, "INTER_CT_FAX_" + key), contact.fax.map("'" + _))
           m.addMulti(Seq("INTER_CT_MOB_" + cType, "INTER_CT_MOB_" + key), contact.mobile.map("'" + _))
           m.addMulti(Seq("INTER_CT_EMAIL_" + cType, "INTER_CT_EMAIL_" + key), contact.email)
           m.addMulti(Seq("INTER_CT_ADD_" + cType, "INTER_CT_ADD_" + key), contact.address)
         })
       }
       // For each type key, <key>S and <key>S_NOM receive the names of that type's resolved
       // contributors joined by ", ". Links with no contributor add nothing.
       val groups = contribs.groupBy(_._3)
       for (key <- groups.keys) {
         m.addMulti(Seq(key + "S", key + "S_NOM"), groups(key).filter(_._2.isDefined).flatMap(_._2.get.name).mkString(", "))
       }
     }
   })
   // Only the first work (ouvrage) link is used for the equipment and depth fields.
   piezo.link_work.flatMap(_.headOption).foreach(work => {
     m.add(BookmarksEnum.TYPE_STATION, work.stationType)
     m.add(BookmarksEnum.TYPE_CAPTEUR, work.sensorType)
     m.add(BookmarksEnum.TEL_STATION, work.phone)
     m.add(BookmarksEnum.NUM_SERIE, work.serialNumber)
     m.add(BookmarksEnum.PROFONDEUR, work.workDepth)
     m.add(BookmarksEnum.PROFONDEUR_CAPTEUR, work.sensorDepth)
     m.add(BookmarksEnum.DIAM_INTERNE, work.internalDiameter)
     m.add(BookmarksEnum.DIAM_EXTERNE, work.externalDiameter)
     m.add(BookmarksEnum.COM_OUVRAGE, work.comment)
   })

   // The installation is the first linked station with the installation type code, loaded by its
   // linked id. It stays None when there is no such link or the lookup fails.
   val installation = linkedStations.find(_.stationLinkedType.toInt==StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION)).flatMap(link =>installationDao.get(link.stationLinkedId))
   // Set to true only when the installation's borehole has at least one casing with strainers. It
   // is checked after the installation section to decide whether the piezometer's own casings are
   // used instead.
   var hasCrepines = false

   // addCasingHead and addCasingFoot write the same five fields under the CREP_H_ and CREP_F_
   // prefixes. The aquifer name appears only when the casing's aquifer code resolves.
   def addCasingHead = { c:fr.aquasys.daeau.station.links.casings.Casing =>
     m.add(BookmarksEnum.CREP_H_PROF_DEBUT, c.startDepth)
     m.add(BookmarksEnum.CREP_H_PROF_FIN, c.endDepth)
     m.add(BookmarksEnum.CREP_H_TOIT_AQUI, c.aquiferRoof)
     m.add(BookmarksEnum.CREP_H_FOND_AQUI, c.aquiferFloor)
     c.aquiferCode.flatMap(a=>aquiferDao.getAquifer(a.toString)).foreach(aq=>m.add(BookmarksEnum.CREP_H_AQUIFERE, aq.name))
   }
   def addCasingFoot = { c:fr.aquasys.daeau.station.links.casings.Casing =>
     m.add(BookmarksEnum.CREP_F_PROF_DEBUT, c.startDepth)
     m.add(BookmarksEnum.CREP_F_PROF_FIN, c.endDepth)
     m.add(BookmarksEnum.CREP_F_TOIT_AQUI, c.aquiferRoof)
     m.add(BookmarksEnum.CREP_F_FOND_AQUI, c.aquiferFloor)
     c.aquiferCode.flatMap(a=>aquiferDao.getAquifer(a.toString)).foreach(aq=>m.add(BookmarksEnum.CREP_F_AQUIFERE, aq.name))
   }

  // The management unit and borehole values are written only when an installation was found, and
  // the borehole values only when a borehole exists for its id.
  installation.foreach((i: Installation) => {
    i.managementCode.flatMap(ugeCode => managementUnitsDao.getManagementUnit(ugeCode.toInt)).foreach(uge => {
      m.add(BookmarksEnum.UNITE_GESTION, uge.id)
      m.add(BookmarksEnum.NOM_UNITE_GESTION, uge.name)
    })

    InstallationBoreholeDao.getWithLinks(i.id).foreach(borehole => {
       m.addDate(BookmarksEnum.DATE_REALISATION, i.creationDate)
       m.addDate(BookmarksEnum.DATE_SERVICE, borehole.serviceDate)
       m.add(BookmarksEnum.DEBIT_EXPLOITE, borehole.allowedHourWaterFlow)
       m.add(BookmarksEnum.DEBIT_EXPLOITE_ANNEE, borehole.yearWaterFlow)
       m.addDate(BookmarksEnum.DATE_ARRETE, borehole.arrestDate)
       m.add(BookmarksEnum.NUM_ARRETE, borehole.arrestCode)
       m.add(BookmarksEnum.VOL_ANNUEL_AUTORISE, borehole.allowedYearWaterVolume)
       m.add(BookmarksEnum.CIMENTATION_TUBAGE, borehole.cementationTubing)
       m.add(BookmarksEnum.TYPE_POMPE, borehole.pumpType)

       // Crepines
      val casings = borehole.link_casings.getOrElse(Seq.empty).filter(_.strainers.contains(true)).sortBy(c => c.startDepth.getOrElse(0.0) + c.endDepth.getOrElse(0.0))
       casings.headOption.foreach(c=> {
         hasCrepines = true
         addCasingHead(c)
       })
       casings.lastOption.foreach(addCasingFoot)
     })
   })

   // Fallback used when no borehole casing had strainers: the piezometer's casings in stored
   // order, with no strainer filter or sorting, first as head and last as foot.
   if(!hasCrepines) {
     piezo.link_casings.getOrElse(Seq.empty).headOption.foreach(addCasingHead)
     piezo.link_casings.getOrElse(Seq.empty).lastOption.foreach(addCasingFoot)

   }
   // Only the first measure method is used. Its depth is written as both water-table depth and
   // static-level depth, and its start date doubles as the static-level date.
   piezo.link_measureMethod.flatMap(_.headOption).foreach(measureMethod => {
     measureMethod.method.foreach(meth=>{
       m.add(BookmarksEnum.C_METHODE , meth.toInt)
       m.add(BookmarksEnum.METHODE, getSandreLabel("MODES_MESURES.METHODE", meth.toLong, sandreCodes))
     })
     measureMethod.periodicity.foreach(periodicity => {
       // The periodicity code is matched directly in sandreCodes. The code entry's name and
       // comment are written, not a looked-up label.
       val p = sandreCodes.find(s => s.field == "MODES_MESURES.PERIODICITE" && s.code == periodicity)
       p.foreach(code => {
         m.add(BookmarksEnum.C_PERIODICITE , code.name)
         m.add(BookmarksEnum.PERIODICITE , code.comment)
       })
     })
     m.addDate(BookmarksEnum.DEB_MESURE , measureMethod.startDate)
     m.addDate(BookmarksEnum.FIN_MESURE , measureMethod.endDate)
     m.add(BookmarksEnum.COM_MESURE , measureMethod.comment)
     m.add(BookmarksEnum.PROF_NAPPE , measureMethod.depth)
     m.add(BookmarksEnum.PROF_NIV_STATIQUE , measureMethod.depth)
     m.addDate(BookmarksEnum.DATE_NIV_STATIQUE , measureMethod.startDate)

     // NIV_STATIQUE is the method depth (0 when absent) plus the height of the landmark with the
     // latest startDate. Depth 3.5 and height 0.8 give 4.3. It is skipped when that landmark has
     // no height.
     val lastLandmark = piezo.link_landmarks.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption
     lastLandmark.flatMap(_.height).foreach(height => {
       m.add(BookmarksEnum.NIV_STATIQUE, measureMethod.depth.getOrElse(0.0) + height)
     })
   })

   // Builds one history entry "start | end | nature | system start | height | cote | origin || ".
   // Here cote is landmark height plus system altitude, left empty unless both exist, and a
   // missing height prints as 0.0.
   def printLandmark(landmark: fr.aquasys.daeau.station.links.landmark.Landmark, systemAlti: fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem) = {
     val origin = landmark.origin.map(o => getSandreLabel("REPERES.ORIGINE", o, sandreCodes)).getOrElse("")
     val nature = systemAlti.natureCode.map(n => getSandreLabel("SYSTEME_ALTIMETRIQUE.CODENATURE", n, sandreCodes)).getOrElse("")
     val cote = if(landmark.height.isDefined && systemAlti.altitude.isDefined) (landmark.height.get + systemAlti.altitude.get).toString else ""
     landmark.startDate.map(_.toString(formatter)).getOrElse("") + " | " + landmark.endDate.map(_.toString(formatter)).getOrElse("") + " | " + nature + " | " + systemAlti.startDate.map(_.toString(formatter)).getOrElse("") + " | " + landmark.height.getOrElse(0.0) + " | " + cote + " | " + origin + " || "
   }

   // Short history entry: the start date followed by the cote rounded with MathUtil.roundAt2, or
   // by nothing when height or altitude is missing.
   def printLandmarkSimple(landmark: fr.aquasys.daeau.station.links.landmark.Landmark, systemAlti: fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem) = {
     val cote = if (landmark.height.isDefined && systemAlti.altitude.isDefined) MathUtil.roundAt2(landmark.height.get + systemAlti.altitude.get).toString else ""
     landmark.startDate.map(_.toString(formatter)).getOrElse("") + " " + cote
   }

   // Every landmark, in stored order, adds a full and a short entry. When getLandmarkSysAlti finds
   // no altimetry system, the full entry drops the nature, system-date and cote fields, and the
   // short entry is just the start date.
   for(landmark <- piezo.link_landmarks.getOrElse(Seq.empty)) {
     PiezometryUtils.getLandmarkSysAlti(landmark, piezo.link_altimetrySystems.getOrElse(Seq.empty)) match {
       case Some(systemAlti) =>
         m.concat(BookmarksEnum.HISTO_REPERES ,printLandmark(landmark, systemAlti))
         m.concat(BookmarksEnum.HISTO_REPERES_SIMPLE ,printLandmarkSimple(landmark, systemAlti))
       case _ =>
         val origin = landmark.origin.map(o => getSandreLabel("REPERES.ORIGINE", o, sandreCodes)).getOrElse("")
         val landmarkInfos = landmark.startDate.map(_.toString(formatter)).getOrElse("") + " | " +  landmark.endDate.map(_.toString(formatter)).getOrElse("") + " | " + landmark.height.getOrElse("").toString() + " | " + origin + " || "
         m.concat(BookmarksEnum.HISTO_REPERES , landmarkInfos)
         m.concat(BookmarksEnum.HISTO_REPERES_SIMPLE , landmark.startDate.map(_.toString(formatter)).getOrElse(""))
     }
   }

   // The landmark with the latest startDate (undated ones sort first) gives COORDONNEE_REPERE.
   // REPERE receives its full entry only when an altimetry system is found for it.
   val lastLandmark = piezo.link_landmarks.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption
   lastLandmark.foreach(lastLandmark => {
     m.add(BookmarksEnum.COORDONNEE_REPERE, lastLandmark.height)
     PiezometryUtils.getLandmarkSysAlti(lastLandmark, piezo.link_altimetrySystems.getOrElse(Seq.empty)) match {
       case Some(lastAlt) => m.add(BookmarksEnum.REPERE, printLandmark(lastLandmark, lastAlt))
       case _ =>
     }
   })

   // Z comes from the altitude of the altimetry system with the latest startDate. If that system
   // has no altitude, the first location with a z value is used.
   piezo.link_altimetrySystems.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.flatMap(_.altitude) match {
     case Some(alt) => m.add(BookmarksEnum.COORDONNEE_Z, alt)
     case _ =>
       // No altitude from the altimetry systems: take the first location with a Z coordinate
       piezo.link_locations.getOrElse(Seq.empty).find(_.z.isDefined).flatMap(_.z).foreach(z => {
         m.add(BookmarksEnum.COORDONNEE_Z, z)
       })
   }

   // All CMS entries are read, not only this station's, sorted by updateDate with undated entries
   // first. The latest fills CMS_<category>_* keys, and every entry also fills
   // CMS_<category>_<id>_* keys.
   val allCms = cmsDao.getAll().sortBy(_.updateDate.map(_.getMillis).getOrElse(0L))

   allCms.lastOption.foreach(cms => {
     val cat = cms.idCategory
     m.addDate("CMS_"+cat+"_DATE", cms.updateDate)
     m.add("CMS_"+cat+"_AUTEUR", cms.author)
     m.add("CMS_"+cat+"_TITRE", cms.title)
     m.add("CMS_"+cat+"_SOUSTITRE", cms.subtitle)
     m.add("CMS_"+cat+"_COMMENTAIRE", cms.comment)
     m.add("CMS_"+cat+"_PIEDDEPAGE", cms.footer)
     m.add("CMS_"+cat+"_CONTENU_PIEDDEPAGE", cms.footerContent)
   })
   for(cms <- allCms) {
     val cat = cms.idCategory
     val id = cms.id
     m.addDate("CMS_"+cat+"_"+id+"_DATE", cms.updateDate)
     m.add("CMS_"+cat+"_"+id+"_AUTEUR", cms.author)
     m.add("CMS_"+cat+"_"+id+"_TITRE", cms.title)
     m.add("CMS_"+cat+"_"+id+"_SOUSTITRE", cms.subtitle)
     m.add("CMS_"+cat+"_"+id+"_COMMENTAIRE", cms.comment)
     m.add("CMS_"+cat+"_"+id+"_PIEDDEPAGE", cms.footer)
     m.add("CMS_"+cat+"_"+id+"_CONTENU_PIEDDEPAGE", cms.footerContent)
   }

   // Chart scale: the option whose dataType contains "-1" provides the min and max. If it lacks
   // either, the historical min/max is auto-scaled by getYAutoScale. Each bound then comes from
   // the option first, else from the auto scale, so an option with only a min still takes its max
   // from the auto scale.
   val scale = PiezometerChartOptionsDao.getOptions(piezo.code.get).find(_.dataType.contains("-1"))
   val minMax = if(scale.isEmpty || scale.get.minYear.isEmpty || scale.get.maxYear.isEmpty) {
     PiezoBookmarkExportDao.getMinMaxHisto(piezo.id.get).map(minMax => {
       PiezoChartScaleUtil.getYAutoScale(Seq(minMax._1, minMax._2))
     })
   } else None

   val min = scale.flatMap(_.minYear).orElse(minMax.map(_._1))
   val max = scale.flatMap(_.maxYear).orElse(minMax.map(_._2))
   min.foreach(s => {
     m.add(BookmarksEnum.PZ_MIN_ANNEE , s)
     m.add(BookmarksEnum.PZ_MIN_HISTO , s)
   })
   max.foreach(s => {
     m.add(BookmarksEnum.PZ_MAX_ANNEE , s)
     m.add(BookmarksEnum.PZ_MAX_HISTO , s)
   })

     // Access conditions, arrangements, usages and the levelling section each use only the link
     // with the latest startDate, undated ones sorting first.
     piezo.link_accessibilities.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.foreach(access => {
       m.add(BookmarksEnum.COND_ACCES , access.description)
       access.codeCondition.foreach(cAccess => {
         m.add(BookmarksEnum.C_COND_ACCES , cAccess)
         m.add(BookmarksEnum.L_COND_ACCES , getSandreLabel("ACCESSIBILITES.TYPE_CONDITION", cAccess.toLong, sandreCodes))
       })
     })

   piezo.link_arrangements.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.foreach(arrangement => {
     m.add(BookmarksEnum.AMENAGEMENT , arrangement.descriptive)
     // The access key is written only when getMatKeyName resolves the arrangement's key code to a
     // label.
     arrangement.keyCode.flatMap(key => BookmarksExportSpecificDao.getMatKeyName(key)).foreach (keyLabel =>
       m.add(BookmarksEnum.CLE_ACCES , keyLabel)
     )

     arrangement.arrangementType.foreach(typeArr => {
       m.add(BookmarksEnum.TYPE_AMENAGEMENT , typeArr)
       m.add(BookmarksEnum.L_TYPE_AMENAGEMENT , getSandreLabel("AMENAGEMENT.TYPE_AMENAGEMENT", typeArr.toLong, sandreCodes))
     })
   })

  // The distribution unit comes from a direct distribution link on this station. Otherwise it is
  // taken from a distribution link of the linked installation, looked up by the installation's
  // code.
  val udiFromLinks = linkedStations.find(_.stationLinkedType.toInt==StationTypeUtil.StationTypeCode(StationTypeUtil.DISTRIBUTION)).flatMap(link => distributionUnitDao.get(link.stationLinkedId))
  val udi = if(udiFromLinks.isDefined) udiFromLinks else installation.flatMap { i =>
    stationLinkDao.get(i.code.getOrElse(""), StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION)).find(_.stationLinkedType==StationTypeUtil.StationTypeCode(StationTypeUtil.DISTRIBUTION))
  }.flatMap(udiLink => distributionUnitDao.get(udiLink.stationLinkedId))
   udi.foreach(u => {
     m.add(BookmarksEnum.UNITE_DISTRIB , u.code)
     m.add(BookmarksEnum.NOM_UNITE_DISTRIB , u.name)
   })

   // From the latest altimetry system: its comment, its altitude as NIVELLEMENT, and the label of
   // its natureCode looked up under the REPERES.ORIGINE field.
   piezo.link_altimetrySystems.getOrElse(Seq.empty).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.foreach(alt => {
     m.add(BookmarksEnum.COMMENT_NIVEL , alt.comment)
     m.add(BookmarksEnum.NIVELLEMENT , alt.altitude)
     alt.natureCode.foreach( n => {
       m.add(BookmarksEnum.ORIGINE_NIVEL, getSandreLabel("REPERES.ORIGINE", n, sandreCodes))
     })
   })

   // Find last assignment to a central
   val ass = centralPiezometerAssignmentDao.getPiezometerAssignements(piezo.id.get)
     .filter(s => s.situationEndDate.isEmpty || s.situationEndDate.get.getMillis > new DateTime().getMillis())
     .sortBy(_.situationDate.getOrElse(new DateTime().withYear(1980)).getMillis)
     .lastOption

   // The central assignment kept is the current one (no end date, or an end after now) with the
   // latest situationDate. A missing situation date counts as today's date moved to 1980. The
   // central's serial number, the assignment date, its type name and its provider's name are then
   // written.
   ass.flatMap(s => s.idCentral).flatMap((idCentral: Int) => centralDao.getCentral(idCentral)).foreach((central: CentralOutput) => {
     m.add(BookmarksEnum.CENTRALE, central.serialNumber)
     m.add(BookmarksEnum.CENTRALE_DATE, ass.get.situationDate)
     central.centralType.flatMap((ct: Int) => CentralTypeDao.getCentralType(ct)).foreach(t => m.add(BookmarksEnum.CENTRALE_TYPE, t.name))
     central.providerId.flatMap((provider: Int) => contributorsDao.getWithId(provider)).foreach(p => m.add(BookmarksEnum.CENTRALE_FOURN, p.name))
   })

   // Find last assignment to a sensor
   val ass2 = sensorPiezometerAssignmentDao.getPiezometerAssignements(piezo.id.get)
     .filter(s => s.situationEndDate.isEmpty || s.situationEndDate.get.getMillis > new DateTime().getMillis())
     .sortBy(_.situationDate.getOrElse(new DateTime().withYear(1980)).getMillis)
     .lastOption

   // Same rule as for the central: the current sensor assignment with the latest situationDate.
   // The sensor's serial number, assignment date, type name and provider name are written.
   ass2.flatMap(s => sensorDao.getSensor(s.idSensor)).foreach(sensor => {
     m.add(BookmarksEnum.CAPTEUR, sensor.serialNumber)
     m.add(BookmarksEnum.CAPTEUR_DATE, ass2.get.situationDate)
     sensor.sensorType.flatMap((ct: Int) => SensorTypeDao.getSensorType(ct)).foreach(t => m.add(BookmarksEnum.CAPTEUR_TYPE, t.name))
     sensor.providerId.flatMap((provider: Int) => contributorsDao.getWithId(provider)).foreach(p => m.add(BookmarksEnum.CAPTEUR_FOURN, p.name))
   })

   // Only the first geo link supplies the map, parcel, section and geological-map values.
   piezo.link_geo.flatMap(_.headOption).foreach(geo => {
     m.add(BookmarksEnum.CARTE_IGN, geo.ignMap)
     m.add(BookmarksEnum.PARCELLE, geo.parcel)
     m.add(BookmarksEnum.SECTION, geo.section)
     m.add(BookmarksEnum.CARTE_GEOLOGIQUE, geo.geologicalMap)
   })

   piezo.link_usages.flatMap(_.sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption).foreach(usage => {
     m.add(BookmarksEnum.DESC_USAGE, usage.descriptive)
     usage.usageCode.foreach (uCode =>
       m.add(BookmarksEnum.LIB_USAGE, getSandreLabel("USAGES", uCode, sandreCodes))
     )
   })

   // ANNEE_DEBUT_MESURE is the start date of the measure statistics entry whose typeId is -1.
   // Nothing is written when there is no such entry.
   PiezometerMeasureDao.getPiezometerMeasureStats(piezo.id.get).find(_.typeId == -1).foreach(stats => {
     m.addDate(BookmarksEnum.ANNEE_DEBUT_MESURE, stats.startDate)
   })
 }
}
