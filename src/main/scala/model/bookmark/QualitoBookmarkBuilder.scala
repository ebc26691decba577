/*
 * Collects every exported value for one water-quality station into a MapOfBookmarks, which is a
 * set of named keys that a document export fills in. getMarkers first loads the shared data it
 * needs: the Sandre code list, the qualitometer with its links, the watershed names, the linked
 * stations and contributors, and the events. It then writes key groups in a fixed order through
 * m.add, m.addMulti, m.concat and m.addDate. Most groups are skipped when their source data is
 * absent. getStationType is a separate helper that maps a numeric station type to a French label.
 */
package model.bookmark

import javax.inject.Inject

import dao.itf._
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.installation.itf.borehole.InstallationBoreholeDao
import fr.aquasys.daeau.materiel.itf.central.assignment.CentralQualitometerAssignmentDao
import fr.aquasys.daeau.materiel.itf.central.{CentralTypeDao, MaterielCentralDao}
import fr.aquasys.daeau.materiel.itf.sensor.assignment.SensorQualitometerAssignmentDao
import fr.aquasys.daeau.materiel.itf.sensor.{MaterielSensorDao, SensorTypeDao}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerEventDao}
import fr.aquasys.daeau.referentials.aquifer.itf.AquiferDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.station.links.contributor.StationContributorDao
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rpc.file.FileRPC
import fr.aquasys.utils.ReferentialUtil
import fr.aquasys.utils.{DateUtil, StationTypeUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import util.ExportFileUtils

/**
 * All collaborators are implicit constructor parameters supplied by injection. The class keeps no
 * other state, so getMarkers can be called once per station with a fresh map.
 */
class QualitoBookmarkBuilder @Inject() (implicit logUtil: LogUtil, cityDao: CityDao, aquiferDao: AquiferDao, contactDao: ContactDao, qualitometerPointDao: QualitometerPointDao,
                                        qualitometerDao: QualitometerDao, watershedDao: WatershedDao, sandreCodeDao: SandreCodeDao, contributorsDao: ContributorsDao,
                                        linkedStationDao: LinkedStationDao, networkDao: NetworkDao, contributorLinkDao: ContributorLinkDao, stationContributorDao: StationContributorDao,
                                        watermassDao: WatermassDao, qualitometerEventDao : QualitometerEventDao, qualityDao: QualityDao, BookmarksExportSpecificDao: BookmarksExportSpecificDao,
                                        centralDao : MaterielCentralDao, CentralTypeDao: CentralTypeDao,
                                        SensorTypeDao: SensorTypeDao, CentralQualitometerAssignmentDao: CentralQualitometerAssignmentDao,
                                        sensorDao : MaterielSensorDao, SensorQualitometerAssignmentDao: SensorQualitometerAssignmentDao,
                                        FileRPC: FileRPC, piezometerDaeau: PiezometerDaeau, stationLinkDao : StationLinkDao,
                                        installationDao: InstallationDao, managementUnitsDao : ManagementUnitsDao,
                                        InstallationBoreholeDao : InstallationBoreholeDao) {
  /**
   * Fills m in place and returns nothing. It throws if the qualitometer with s.id cannot be
   * loaded, and any later .get on a missing value also throws partway through, leaving m partly
   * filled.
   */
  def getMarkers(m: MapOfBookmarks, s : StationModelExport): Unit = {
    import BookmarksEnum._

    /*
     * Network Name / mnemonique getter
     */
    def printNet(n : Network) : String = {
      // A defined mnemonic wins even when it is an empty string. Only when it is None does the
      // name (or "" when the name is absent) apply.
      if (n.mnemonic.isDefined)
        n.mnemonic.get
      else
        n.name.getOrElse("")
    }

    // Dates are printed as two-digit day, two-digit month and four-digit year separated by
    // slashes; this pattern is used for the edition, creation and closing dates.
    val formatter = DateTimeFormat.forPattern("dd/MM/yyyy")

    // The whole Sandre list is loaded once here and passed to every ReferentialUtil.getSandreLabel
    // call below, so each code-to-label lookup avoids another query.
    val sandreCodes = sandreCodeDao.getAll

    // getWithLinks carries the linked collections (networks, contributors, casings, usages and so
    // on) that later sections read. A missing station aborts the whole export with an exception.
    val qualito = qualitometerDao.getWithLinks(s.id.toInt).getOrElse(throw new Exception(s"Can't find qualito with id ${s.id}"))

    // Each of the four watershed codes becomes Some(name) when the code is set. It becomes
    // Some("") when the watershed is unknown or unnamed, and None when the code is absent.
    val lbv = s.watershed.map(w => watershedDao.get(w).flatMap(_.name).getOrElse(""))
    val lbv2 = s.watershed2.map(w => watershedDao.get(w).flatMap(_.name).getOrElse(""))
    val lbv3 = s.watershed3.map(w => watershedDao.get(w).flatMap(_.name).getOrElse(""))
    val lbv4 = s.watershed4.map(w => watershedDao.get(w).flatMap(_.name).getOrElse(""))

    logUtil.debug("Watershed loading completed")
    logUtil.debug("Qualitometer point on Fish Support (41) loading completed")

    // Stations linked to this quality station; later, the first one of installation type decides
    // which installation and borehole data are exported.
    val linkedStations = stationLinkDao.get(s.code, StationTypeUtil.StationTypeCode(StationTypeUtil.QUALITY))

    logUtil.debug("Qualitometer Linked station loading completed")

    // Operator, authority and owner are looked up by contact-type strings. Their names and SIRET
    // numbers are written near the end of the method.
    val linkedContributorOperator = stationContributorDao.getQualitoContributorByStationIdAndContactType(s.id, "EXPLOITANT")
    val linkedContributorAuthority = stationContributorDao.getQualitoContributorByStationIdAndContactType(s.id, "MAITRE D")
    val linkedContributorOwner = stationContributorDao.getQualitoContributorByStationIdAndContactType(s.id, "PROPRIÉTAIRE")
    val linkedContributorProducers = stationContributorDao.getQualitoContributorProducersByStationIdAndBSS(s.id, s.code)
    contributorLinkDao.getByStationQualito(s.id.toInt)
    val eventList = qualitometerEventDao.find(s.id.toInt)

    // DATE_EDITION is the day the export runs, not a station date.
    m.add(BookmarksEnum.DATE_EDITION, formatter.print(new DateTime()))

    // no pictures are fetched when the temporary export directory is a local home directory
    val pictures = if(ExportFileUtils.getTmpExportDirectoryName().contains("home/jdoe")) Nil else  FileRPC.getStationPictures(s.code)
    // Photos are only processed when the file service returned some for this station code.
    if(pictures.nonEmpty){
      // File names are split on underscores with a limit of 1000, which keeps trailing empty
      // segments; "ABC_FACADE_1_x.jpg" gives ABC, FACADE, 1 and x.jpg.
      val picturesFormated = pictures.distinct.map(pic => (pic, pic.name.split("_", 1000)))
      // One pass per Sandre photo type; each type may yield at most one photo key pair.
      sandreCodeDao.getSandreList("TYPE_PHOTO").foreach(picType => {
        val picturesWithType = picturesFormated.filter(pic => pic._2.lift(1) match {
          // The second name segment is compared case-insensitively with the type's mnemonique (or
          // its name when there is no mnemonique) and with its name. For example, segment "facade"
          // matches a type whose mnemonique is "FACADE".
          case Some(t) => picType.mnemonique.getOrElse(picType.name).toUpperCase().equals(t.toUpperCase()) || picType.name.toUpperCase().equals(t.toUpperCase())
          case _ => false
        })

        // Only names having a segment exactly equal to "1" qualify; among those, the one with the
        // greatest updateDate is kept.
        picturesWithType.filter(_._2.contains("1")).sortBy(_._1.updateDate).lastOption.foreach(pic => {
          println(" add key PHOTO_"+picType.code)
          println(" add key PHOTO_"+picType.name.toUpperCase)
          // The same URL is stored under a code-based key and a name-based key, with spaces
          // encoded as %20 so the link stays usable.
          m.addMulti(Seq("PHOTO_"+picType.code,"PHOTO_"+ picType.name.toUpperCase), pic._1.url.replace(" ", "%20"))})
      }
      )
    }

    logUtil.debug("Qualitometer pictures loading completed")

    // The station code is written under both CODE_BSS and CODE_STATION, and the name under both
    // NOM_QUALITO and NOM_STATION.
    m.add(CODE_INTER, s.internQualitoCode)
    m.add(CODE_QUALITO, s.id.toInt)
    m.add(CODE_BSS, s.code)
    m.add(CODE_STATION, s.code)
    m.add(DESIGNATION, s.designation)
    m.add(NOM_QUALITO, s.name)
    m.add(NOM_STATION, s.name)

    logUtil.debug("Qualitometer station codes, name, id loading completed")

    // Nature keys are written only when a nature is set; the label is resolved from the piezometer
    // nature list.
    if (s.nature.isDefined) {
      m.add(C_NATURE, s.nature.get.toInt)
      m.add(NATURE_OUVRAGE, ReferentialUtil.getSandreLabel("PIEZOMETRES.CODENATURE", s.nature.get.toLong, sandreCodes))
    }

    logUtil.debug("Qualitometer nature loading completed")

    // Dates are formatted only when present; the Option is passed to m.add as is.
    m.add(DATE_CREATION, s.creation.map(formatter.print(_)))
    m.add(DATE_FERMETURE, s.close.map(formatter.print(_)))

    logUtil.debug("Qualitometer dates loading completed")

    // A coordinate pair keyed by its projection is written only when projection, x and y are all
    // present. For example, projection 26 gives the suffix "_26".
    if (qualito.projection.isDefined && qualito.x.isDefined && qualito.y.isDefined) {
      m.add(COORDONNEE_X.toString + "_" + qualito.projection.get.toInt, qualito.x.get.toString)
      m.add(COORDONNEE_Y.toString + "_" + qualito.projection.get.toInt, qualito.y.get.toString)
    }

    // Each linked location with a full projection/x/y triple adds its own projection-suffixed
    // pair; incomplete locations are ignored.
    qualito.link_locations.getOrElse(Seq()).foreach(loc => {
      (loc.projection, loc.x, loc.y) match {
        case (Some(proj), Some(x), Some(y)) =>
          m.add(COORDONNEE_X_.toString + proj.toInt, x.toString)
          m.add(COORDONNEE_Y_.toString + proj.toInt, y.toString)
        case _ =>
      }
    })

    logUtil.debug("Qualitometer coordinates with projection loading completed")

    // Plain coordinate keys carry the raw values, independent of the projection-suffixed keys
    // above.
    m.add(COORDONNEE_X, qualito.x.map(_.toString))
    m.add(COORDONNEE_Y, qualito.y.map(_.toString))
    m.add(COORDONNEE_Z, qualito.altitude.map(_.toString))
    qualito.projection.foreach { proj =>
      m.add(C_PROJECTION, proj)
      // One Sandre projection label is written under both TYPE_PROJECTION and PROJECTION.
      m.add(Seq(TYPE_PROJECTION, PROJECTION), ReferentialUtil.getSandreLabel("PIEZOMETRES.TYPEPROJECTION", proj.toLong, sandreCodes))
    }

    logUtil.debug("Qualitometer projection loading completed")

    // The field mode code is exported as an Int and its label is resolved from the piezometer
    // list.
    if (s.fieldMode.isDefined) {
      m.add(C_MODE_GIST, s.fieldMode.get.toInt)
      m.add(MODE_GISEMENT, ReferentialUtil.getSandreLabel("PIEZOMETRES.MODEGISEMENT", s.fieldMode.get.toLong, sandreCodes))

    }

    logUtil.debug("Qualitometer gisement mode loading completed")

    // Each event is appended to EVENEMENTS as "[type] - full date - comment". getFullDate combines
    // the event date with its hour.
    if (eventList.nonEmpty) {
      eventList.foreach { c =>
        val eventDate = DateUtil.getFullDate(c.date, c.eventHour)
        val eventInfos = "[" + c.eventType + "] - " + eventDate.toString + " - " + c.comment
        m.concat(EVENEMENTS, eventInfos)
      }
    }

    logUtil.debug("Qualitometer events loading completed")

    // The station comment goes to COMMENTAIRE through concat and to COMMENTAIRE_QUALITO through
    // add. A piezometer with the same code adds its own comment.
    m.concat(COMMENTAIRE, s.comment)
    m.add(COMMENTAIRE_QUALITO, s.comment)
    piezometerDaeau.find(s.code).foreach(piezo => m.add(COMMENTAIRE_PIEZO, piezo.comment))

    logUtil.debug("Qualitometer comments loading completed")

    m.add(C_COMMUNE, s.townCode)
    m.add(ADRESSE, s.address)
    m.add(LOCALISATION, s.location)

    logUtil.debug("Qualitometer localisation loading completed")

    m.add(C_PAYS, s.countryCode)

    logUtil.debug("Qualitometer country code loading completed")

    // The codes are written as Options; the matching labels below reuse the names prepared at the
    // top.
    m.add(C_BASSIN_VERSANT, s.watershed)
    m.add(C_BASSIN_VERSANT2, s.watershed2)
    m.add(C_BASSIN_VERSANT3, s.watershed3)
    m.add(C_BASSIN_VERSANT4, s.watershed4)

    logUtil.debug("Qualitometer watershed code loading completed")

    // lbv is defined exactly when s.watershed is. An unknown watershed therefore still writes an
    // empty label.
    if (s.watershed.isDefined && lbv.isDefined)
      m.add(L_BASSIN_VERSANT, lbv)
    if (s.watershed2.isDefined && lbv2.isDefined)
      m.add(L_BASSIN_VERSANT2, lbv2)
    if (s.watershed3.isDefined && lbv3.isDefined)
      m.add(L_BASSIN_VERSANT3, lbv3)
    if (s.watershed4.isDefined && lbv4.isDefined)
      m.add(L_BASSIN_VERSANT4, lbv4)
    m.add(SUP_BASSIN, s.watershedSurfaceArea)

    logUtil.debug("Qualitometer watershed label loading completed")

    // CODE_ETAT is written whenever a state code exists. LIB_ETAT is skipped when the Sandre
    // lookup gives an empty label.
    if (qualito.stateCode.isDefined) {
      m.add(CODE_ETAT, qualito.stateCode)
      val sandreEtat = ReferentialUtil.getSandreLabel("QUALITOMETRES.CODEETAT", qualito.stateCode.get.toLong, sandreCodes)
      if(sandreEtat != "")
        m.add(LIB_ETAT, sandreEtat)
    }

    logUtil.debug("Qualitometer state loading completed")

    // Station-level depths. The point-level depths per support are written later under the _EAU
    // and _POI keys.
    m.add(PROF_DEBUT, s.startDepth)
    m.add(PROF_FIN, s.endDepth)
    m.add(PROF_RECOMMANDEE, s.recommendDepth)

    logUtil.debug("Qualitometer depth loading completed")

    m.add(RIVIERE, s.river)
    m.add(FINALITE, s.finality)
    m.add(C_HER_NIVEAU1, s.her1)
    // Each HER label is looked up only when its code is set, so a missing code writes only the
    // code key as None.
    if(s.her1.isDefined)
      m.add(HER_NIVEAU1, ReferentialUtil.getSandreLabel("QUALITOMETRES.HER1", s.her1.get.toLong, sandreCodes))
    m.add(C_HER_NIVEAU2, s.her2)
    if(s.her2.isDefined)
      m.add(HER_NIVEAU2, ReferentialUtil.getSandreLabel("QUALITOMETRES.HER2", s.her2.get.toLong, sandreCodes))

    logUtil.debug("Qualitometer HER and Finality loading completed")

    m.add(PK, s.pk)
    // The rank, the value and a non-empty rank label are written only when a Strahler rank exists.
    if (s.strahlerRank.isDefined) {
      m.add(C_RANG_STRAHLER, s.strahlerRank)
      m.add(VALEUR_STRAHLER, s.strahlerValue)
      val sandreStrahler = ReferentialUtil.getSandreLabel("QUALITOMETRES.RANG_STRAHLER", s.strahlerRank.get.toLong, sandreCodes)
      if(sandreStrahler != "")
        m.add(RANG_STRAHLER, sandreStrahler)
    }

    logUtil.debug("Qualitometer Strahler loading completed")

    m.add(PENTE, s.slope)
    m.add(C_TYPE_FR, s.frType)
    if(s.frType.isDefined){
      // The same frType code is resolved against the PLAN list when stationType contains "2" and
      // against the RIVIERE list otherwise.
      if(qualito.stationType.contains("2")){
        m.add(TYPE_FR, ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.PLAN", s.frType.get.toLong, sandreCodes))
      } else {
        m.add(TYPE_FR, ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.RIVIERE", s.frType.get.toLong, sandreCodes))
      }
    }

    if(s.qualitometerType.isDefined)
      m.add(TYPE_QUALITO, ReferentialUtil.getSandreLabel("TYPE_QUALITOMETRE", s.qualitometerType.get.toLong, sandreCodes))
    m.add(NIV_TYPOLOGIQUE_THEO, s.niveautypologiquetheo)
    m.add(C_CALCIUM, s.calciumClass)
    if(s.calciumClass.isDefined)
      // The calcium class and fish code are passed to getSandreLabel without toLong, unlike the
      // other codes here.
      m.add(CALCIUM, ReferentialUtil.getSandreLabel("CALCIUM", s.calciumClass.get, sandreCodes))
    m.add(C_CTX_PISCICOLE, s.fishCode)
    if(s.fishCode.isDefined)
      m.add(CTX_PISCICOLE, ReferentialUtil.getSandreLabel("QUALITOMETRES.CONTEXTEPISCICOLE", s.fishCode.get, sandreCodes))

    // Contact details are written only when the contact code resolves. The city name is added only
    // when the contact has a city code that resolves too.
    if (s.contactCode.isDefined) {
      m.add(C_CONTACT, s.contactCode.get.toInt)
      val contact = contactDao.get(s.contactCode.get.toInt)
      if (contact.isDefined) {
        m.add(NOM_CONTACT, contact.get.name)
        m.add(COMMENT_CONTACT, contact.get.comment)
        m.add(ADRESSE_CONTACT, contact.get.address)
        m.add(TEL_CONTACT, contact.get.phoneTel)
        m.add(BUREAU_CONTACT, contact.get.desktopTel)
        m.add(PORTABLE_CONTACT, contact.get.mobile)
        m.add(EMAIL_CONTACT, contact.get.email)
        if (contact.get.cityCode.isDefined) {
          val city = cityDao.get(contact.get.cityCode.get)
          city match {
            case Some(c) => m.add(VILLE_CONTACT, c.name)
            case _ =>
          }
        }
      }
    }

    logUtil.debug("Qualitometer contact loading completed")

    s.townCode match {
      case Some(t) =>
        // The first two characters of the town code become the department, for example "75056"
        // gives "75". A town code shorter than two characters makes substring throw.
        val dep = t.substring(0, 2)
        m.add(DEPARTEMENT, dep)
        val city = cityDao.get(s.townCode.get)
        city match {
          case Some(c) => m.add(COMMUNE, c.name)
          case _ =>
        }
      case _ =>
    }

    logUtil.debug("Qualitometer city loading completed")

    // Linked collections default to empty when absent. Date-sorted lists treat a missing start
    // date as 0, so undated entries sort first.
    val linkedWaterMass = qualito.link_watermasses.getOrElse(Seq())
    val altimetryList = qualito.link_altimetrySystems.getOrElse(Seq()).sortBy(_.startDate.map(_.getMillis).getOrElse(0L))
    val linkedNetworks = qualito.link_networks.getOrElse(Seq()).sortBy(_.startDate.map(_.getMillis).getOrElse(0L))
    val hydroEntity = qualito.link_hydroEntity.getOrElse(Seq())
    val aquifer = qualito.link_aquifers.getOrElse(Seq()).headOption
    val filter = new QualityFilter(Some(Seq(s.id.toInt)))
    // Operations are sorted by date ascending, so head is the earliest and last is the latest;
    // OP_NB is their count.
    val operations = qualityDao.getOperations(filter).sortBy(_.date.getMillis)
    // For support "031" (the _EAU keys) and support "41" (the _POI keys), the point with the
    // earliest start is kept; undated points count as earliest.
    val qPoint_water = qualitometerPointDao.find(s.id, Option("031")).getOrElse(Seq()).sortBy(_.start.map(_.getMillis).getOrElse(0L)).headOption
    val qPoint_fish = qualitometerPointDao.find(s.id, Option("41")).getOrElse(Seq()).sortBy(_.start.map(_.getMillis).getOrElse(0L)).headOption

    if(operations.nonEmpty){
      m.add(OP_MIN, DateUtil.getDate(operations.head.date))
      m.add(OP_MAX, DateUtil.getDate(operations.last.date))
      m.add(OP_NB, operations.length)
    }

    // Only the first linked aquifer is exported. Its aquiferCode must be set, because .get below
    // throws otherwise.
    aquifer match {
      case Some(a) =>
        m.add(C_AQUIFERE, a.aquiferCode)
        m.add(COMMENT_AQUIFERE, a.comment)
        val completeAquifer = aquiferDao.getAquifer(a.aquiferCode.get.toString)
        if (completeAquifer.isDefined) {
          m.add(AQUIFERE, completeAquifer.get.name.getOrElse(""))
          m.add(C_MARGAT_AQUIFERE, completeAquifer.get.margatCode.getOrElse(""))
        }
      case _ =>
    }

    // Only the first linked watermass code is used. The label and European code are added when the
    // watermass is found.
    qualito.link_watermasses.flatMap(_.headOption.map(_.watermassCode)).foreach(w => {
      m.add(CODE_MASSE_EAU, w)
      watermassDao.get(w).foreach(watermass => {
        m.add(LIBELLE_MASSE_EAU, watermass.label)
        m.add(CODE_MASSE_EAU_EU, watermass.europeanCode)
      })
    })

    m.add(C_CODE_HYDRO, s.hydroCode)
    // The first hydrological entity is exported, with "" when its value is absent.
    if (hydroEntity.nonEmpty)
      m.add(ENTITE_HYDRO, hydroEntity.head.hydrologicalEntity.getOrElse("").toString)

    // Each water-support point field is copied as is; absent fields are passed to m.add as None.
    if(qPoint_water.isDefined){
      m.add(PROF_RECOMMANDEE_EAU, qPoint_water.get.recommendedDepth)
      m.add(PROF_FIN_EAU, qPoint_water.get.endDepth)
      m.add(PROF_DEBUT_EAU, qPoint_water.get.startDepth)
      m.add(X_EAU, qPoint_water.get.xWater)
      m.add(Y_EAU, qPoint_water.get.yWater)
      m.add(COMMENTAIRE_EAU, qPoint_water.get.comment)
      m.add(X_AMONT_EAU, qPoint_water.get.xUphill)
      m.add(Y_AMONT_EAU, qPoint_water.get.yUphill)
      m.add(X_AVAL_EAU, qPoint_water.get.xDownstream)
      m.add(Y_AVAL_EAU, qPoint_water.get.yDownstream)
      m.add(LARGEUR_EAU, qPoint_water.get.flowWidth)
      m.add(LONGUEUR_EAU, qPoint_water.get.totalLength)
      m.add(RECOM_EAU, qPoint_water.get.recommendation)
      m.add(OBJET_EAU, qPoint_water.get.mainItem)
    }

    logUtil.debug("Qualitometer point on Water Support (031) attributes loading completed")

    // Same fields as the water support, from the fish-support point, under _POI keys.
    if(qPoint_fish.isDefined) {
      m.add(PROF_RECOMMANDEE_POI, qPoint_fish.get.recommendedDepth)
      m.add(PROF_FIN_POI, qPoint_fish.get.endDepth)
      m.add(PROF_DEBUT_POI, qPoint_fish.get.startDepth)
      m.add(X_POI, qPoint_fish.get.xWater)
      m.add(Y_POI, qPoint_fish.get.yWater)
      m.add(COMMENTAIRE_POI, qPoint_fish.get.comment)
      m.add(X_AMONT_POI, qPoint_fish.get.xUphill)
      m.add(Y_AMONT_POI, qPoint_fish.get.yUphill)
      m.add(X_AVAL_POI, qPoint_fish.get.xDownstream)
      m.add(Y_AVAL_POI, qPoint_fish.get.yDownstream)
      m.add(LARGEUR_POI, qPoint_fish.get.flowWidth)
      m.add(LONGUEUR_POI, qPoint_fish.get.totalLength)
      m.add(RECOM_POI, qPoint_fish.get.recommendation)
      m.add(OBJET_POI, qPoint_fish.get.mainItem)
    }

    logUtil.debug("Qualitometer point on Fish Support (031) attributes loading completed")

    qualito.link_networks.foreach(networkLinks => {
      // Each link is paired with its network. Links without an id or whose network is not found
      // are dropped, so networks can be shorter than networkLinks.
      val networks = networkLinks.flatMap(n => networkDao.getByIds(n.idNetwork.toSeq).headOption.map((n, _)))
      if(networks.nonEmpty){
        // The network with the latest start date wins. For example, starts at 0 ms (missing) and
        // 5000 ms pick the second one.
        val lastNetwork = networks.maxBy(_._1.startDate.map(_.getMillis).getOrElse(0L))._2
        m.add(C_RESEAU,lastNetwork.code)
        m.add(Seq(L_RESEAU,RESEAU),lastNetwork.name)
        m.add(M_RESEAU,lastNetwork.mnemonic)
        // The list keys join every resolved network with ",\n\r"; name, mnemonic and comment lists
        // skip the absent values.
        m.add(C_RESEAUX,networks.map(_._2.code).mkString(",\n\r"))
        m.add(L_RESEAUX,networks.flatMap(_._2.name).mkString(",\n\r"))
        m.add(M_RESEAUX,networks.flatMap(_._2.mnemonic).mkString(",\n\r"))
        m.add(COM_RESEAUX,networks.flatMap(_._2.comment).mkString(",\n\r"))

        // A link without an end date counts as active. Active networks go to LISTE_RESEAUX and
        // ended ones to HISTO_RESEAUX, each shown by mnemonic or name.
        val (actives, ended) = networks.partition(nTuple => nTuple._1.endDate.isEmpty)
        if(actives.nonEmpty) {
          m.add(LISTE_RESEAUX, actives.map(x=>printNet(x._2)).mkString(",\n\r"))
          // DCE is marked "X" only if some active network has a non-empty dce value.
          if(actives.exists(n => n._2.dce.isDefined && n._2.dce.get.nonEmpty)) m.add(DCE,"X")
        }
        if(ended.nonEmpty) {
          m.add(HISTO_RESEAUX, ended.map(x=>printNet(x._2)).mkString(",\n\r"))
        }
      }

    })

    /*
     * ************************** Contributeur Stuff
     *
     */

    qualito.link_contributors.foreach(link_contribs => {
      // Links are kept when they have a type and no end date or an end date still in the future.
      // Each link is paired with its contributor, which is None when unresolved.
      val contribs = link_contribs
        .filter(l => l.contributorType.isDefined && (l.endDate.isEmpty || l.endDate.get.getMillis > new DateTime().getMillis))
        .map( link => link.idContributor match {
          case Some(id)=>
            val contrib = contributorsDao.getWithId(id.toInt)
            contrib match {
              case Some(c)=>
                (link, Some(c))
              case _ =>
                (link, None)
            }
          case _ =>
            (link,None)
        }) .map( tuple => {
        // The type label becomes the key stem: uppercased, with spaces and apostrophes replaced by
        // "_". For example, "maître d'ouvrage" becomes "MAÎTRE_D_OUVRAGE". Types with no label are
        // dropped at the next step.
        val label = ReferentialUtil.getSandreLabel("LIEN_PIEZO_INTERVENANTS.TYPEINTERVENANT", tuple._1.contributorType.get.toLong, sandreCodes).toUpperCase().replace(" ", "_").replace("'", "_")
        (tuple._1, tuple._2, label)
      }).filter(l => l._3.nonEmpty)

      if(contribs.nonEmpty) {
        contribs.foreach { case (link, contribOpt, key) =>
          // Each value is keyed both by the label stem and by the numeric type code. For example,
          // label "EXPLOITANT" with type 3 gives INTER_NOM_EXPLOITANT and INTER_NOM_3.
          val cType = link.contributorType.get.toInt
          contribOpt.foreach { contrib =>
            // The SIRET number is preferred, then the Sandre code, then "".
            m.add("C_"+key, contrib.siret.getOrElse(contrib.sandre.getOrElse("")))

            m.addMulti(Seq(key, s"${key}_NOM", s"INTER_NOM_${key}", s"INTER_NOM_${cType}"), contrib.name)

            m.addMulti(Seq(s"INTER_MNEMONIQUE_$key", s"INTER_MNEMONIQUE_${cType}"),contrib.mnemonique)
            m.add(s"REF_$key",link.internalReference)
            // One office phone value fills both the INTER_BUR and INTER_TEL keys; phone-like
            // values are prefixed with an apostrophe.
            m.addMulti(Seq(s"INTER_BUR_$cType",s"INTER_BUR_$key",s"INTER_TEL_$cType",s"INTER_TEL_$key"),contrib.phoneTel.map("'"+_))
            m.addMulti(Seq(s"INTER_TEL2_$cType",s"INTER_TEL2_$key"),contrib.phoneTelSecond.map("'"+_))
            m.addMulti(Seq(s"INTER_FAX_$cType",s"INTER_FAX_$key"),contrib.fax.map("'"+_))
            m.addMulti(Seq(s"INTER_EMAIL_$cType",s"INTER_EMAIL_$key"),contrib.email)
            m.addMulti(Seq(s"INTER_MOB_$cType",s"INTER_MOB_$key"),contrib.mobile.map("'"+_))
            // The address joins postal box, road, postal code (or the department when there is no
            // postal code), city and complement with ", ", skipping absent parts.
            m.addMulti(Seq(s"INTER_ADD_$cType", s"INTER_ADD_$key"),Seq(contrib.postalBox, contrib.road, (if(contrib.postalCode.isDefined) contrib.postalCode else contrib.department), contrib.city, contrib.addressComplement).flatten.mkString(", "))
            m.addMulti(Seq(s"INTER_COMMUNE_$cType", s"INTER_COMMUNE_$key"), contrib.city)
          }

          // The link's own contact adds INTER_CT_ keys even when the contributor itself did not
          // resolve.
          link.contactCode.flatMap(ctCode => contactDao.get(ctCode.toInt)).foreach{ contact=>
            m.addMulti(Seq(s"INTER_CT_COMMENT_$cType", s"INTER_CT_COMMENT_$key"), contact.comment)
            contact.cityCode.flatMap(cityDao.get).foreach{ city =>
              m.addMulti(Seq(s"INTER_CT_COMMUNE_$cType", s"INTER_CT_COMMUNE_$key"), city.name)
            }
            m.addMulti(Seq(s"INTER_CT_NOM_$cType", s"INTER_CT_NOM_$key"), contact.name)
            m.addMulti(Seq(s"INTER_CT_TEL_$cType", s"INTER_CT_TEL_$key"), contact.phoneTel.map("'"+_))
            m.addMulti(Seq(s"INTER_CT_TEL2_$cType", s"INTER_CT_TEL2_$key"), contact.phoneTelSecond.map("'"+_))
            m.addMulti(Seq(s"INTER_CT_FAX_$cType", s"INTER_CT_FAX_$key") ,contact.fax.map("'"+_))
            m.addMulti(Seq(s"INTER_CT_MOB_$cType", s"INTER_CT_MOB_$key"), contact.mobile.map("'"+_))
            m.addMulti(Seq(s"INTER_CT_EMAIL_$cType", s"INTER_CT_EMAIL_$key"), contact.email)
            m.addMulti(Seq(s"INTER_CT_ADD_$cType", s"INTER_CT_ADD_$key"), contact.address)
          }
        }

        // Links are grouped by label stem. The plural key, such as EXPLOITANTS, lists every
        // resolved contributor name of that type joined by ", ".
        val groups = contribs.groupBy(_._3) //group by sandre label
        groups.keys.foreach(key => m.addMulti(Seq(s"${key}S",s"${key}S_NOM"), groups(key).filter(_._2.isDefined).flatMap(_._2.get.name).mkString(", ")))
      }
    })

    /*
     * **************************** Aménagement
     */

    qualito.link_arrangements.getOrElse(Seq()).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.foreach{ arrangement =>
      // Only the arrangement with the latest start date is exported.
      m.add(AMENAGEMENT, arrangement.descriptive)
      // The key code is turned into a label through the specific export DAO; nothing is written
      // when either step yields None.
      arrangement.keyCode.flatMap(BookmarksExportSpecificDao.getMatKeyName).foreach(keyLabel => m.add(CLE_ACCES, keyLabel))

      arrangement.arrangementType.foreach{ typeArr =>
        m.add(TYPE_AMENAGEMENT, typeArr)
        m.add(L_TYPE_AMENAGEMENT, ReferentialUtil.getSandreLabel("AMENAGEMENT.TYPE_AMENAGEMENT", typeArr.toLong, sandreCodes))
      }
    }

    /*
     * ****************************** Producteur/exploitant
     */
    if (linkedContributorProducers.nonEmpty) {
      // Producer names are joined with ","; an unnamed producer contributes an empty entry.
      val producers = linkedContributorProducers.map(_.name.getOrElse("")).mkString(",")
      m.add(PRODUCTEURS_NOM, producers)
    }

    /*
     * ******************************* Accessibilités
     */

    qualito.link_accessibilities.getOrElse(Seq()).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.foreach { access =>
      // Only the accessibility with the latest start date is used; the condition code and its
      // label are added when present.
      m.add(COND_ACCES, access.description)
      access.codeCondition.foreach { cAccess =>
        m.add(C_COND_ACCES, cAccess)
        m.add(L_COND_ACCES, ReferentialUtil.getSandreLabel("ACCESSIBILITES.TYPE_CONDITION", cAccess.toLong, sandreCodes))
      }
    }

    /*
     * ************************ Usages
     */

    qualito.link_usages.flatMap(_.sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption).foreach { usage =>
      // The usage with the latest start date provides the description and the USAGES label.
      m.add(DESC_USAGE, usage.descriptive)
      usage.usageCode.foreach(uCode => m.add(LIB_USAGE, ReferentialUtil.getSandreLabel("USAGES", uCode, sandreCodes)))
    }

    /*
     * ************************ Mesure / Méthode
     */

    qualito.link_measureMethod.flatMap(_.headOption).foreach { measureMethod =>
      // Only the first measure method is exported.
      measureMethod.method.foreach { meth =>
        m.add(C_METHODE, meth.toInt)
        m.add(METHODE, ReferentialUtil.getSandreLabel("MODES_MESURES.METHODE", meth.toLong, sandreCodes))
      }

      measureMethod.periodicity.foreach(periodicity => {
        // The periodicity is matched directly in the Sandre list. The entry's name goes to
        // C_PERIODICITE and its comment to PERIODICITE.
        sandreCodes.find(s => s.field == "MODES_MESURES.PERIODICITE" && s.code == periodicity).foreach { code =>
          m.add(C_PERIODICITE, code.name)
          m.add(PERIODICITE, code.comment)
        }
      })

      m.addDate(DEB_MESURE, measureMethod.startDate)
      m.addDate(FIN_MESURE, measureMethod.endDate)
      m.add(COM_MESURE, measureMethod.comment)
      // The method depth fills both PROF_NAPPE and PROF_NIV_STATIQUE, and its start date doubles
      // as DATE_NIV_STATIQUE.
      m.add(PROF_NAPPE, measureMethod.depth)
      m.add(PROF_NIV_STATIQUE, measureMethod.depth)
      m.addDate(DATE_NIV_STATIQUE, measureMethod.startDate)
      // NIV_STATIQUE is the method depth (0 when absent) plus the height of the latest landmark.
      // For example, 12.5 + 100.0 gives 112.5; nothing is written when that landmark has no
      // height.
      qualito.link_landmarks.getOrElse(Seq()).sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption.flatMap(_.height)
        .foreach(height => m.add(NIV_STATIQUE, measureMethod.depth.getOrElse(0.0d) + height))
    }

    /*
     * *******************************************
     * Info Ouvrage
     */
    qualito.link_work.flatMap(_.headOption).foreach(work => {
      // Work fields come from the first linked work only.
      m.add(TYPE_STATION, work.stationType)
      m.add(TYPE_CAPTEUR, work.sensorType)
      m.add(TEL_STATION, work.phone)
      m.add(NUM_SERIE, work.serialNumber)
      m.add(PROFONDEUR, work.workDepth)
      m.add(PROFONDEUR_CAPTEUR, work.sensorDepth)
      m.add(DIAM_INTERNE, work.internalDiameter)
      m.add(DIAM_EXTERNE, work.externalDiameter)
      m.add(COM_OUVRAGE, work.comment)
    })

    // This flag is set when the installation borehole supplies strainer casings. It decides
    // whether the qualitometer's own casings are used as a fallback.
    var hasCrepines = false
    // The installation is taken from the first linked station whose type code is the installation
    // type.
    val installation = linkedStations.find(_.stationLinkedType.toInt == StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION))
      .flatMap(s => installationDao.get(s.stationLinkedId))
    installation.foreach(installation => {
      // The management unit is written when the installation's management code resolves.
      installation.managementCode.flatMap(ugeCode => managementUnitsDao.getManagementUnit(ugeCode.toInt)).foreach(uge => {
        m.add(UNITE_GESTION, uge.id)
        m.add(NOM_UNITE_GESTION, uge.name)
      })
      // All borehole keys depend on the borehole being found for this installation. The creation
      // date comes from the installation, not from the borehole.
      InstallationBoreholeDao.getWithLinks(installation.id).foreach(installationBorehole => {
        m.addDate(DATE_REALISATION, installation.creationDate)
        m.addDate(DATE_SERVICE, installationBorehole.serviceDate)
        m.add(DEBIT_EXPLOITE, installationBorehole.allowedHourWaterFlow)
        m.add(DEBIT_EXPLOITE_ANNEE, installationBorehole.yearWaterFlow)
        m.addDate(DATE_ARRETE, installationBorehole.arrestDate)
        m.add(NUM_ARRETE, installationBorehole.arrestCode)
        m.add(VOL_ANNUEL_AUTORISE, installationBorehole.allowedYearWaterVolume)
        m.add(CIMENTATION_TUBAGE, installationBorehole.cementationTubing)
        m.add(TYPE_POMPE, installationBorehole.pumpType)

        // Only casings flagged as strainers are kept, ordered by startDepth + endDepth. For
        // example, 10–20 (30) comes before 40–50 (90), so head feeds the CREP_H keys and last
        // feeds the CREP_F keys.
        val casings = installationBorehole.link_casings.getOrElse(Seq()).filter(_.strainers.contains(true)).sortBy(c=>c.startDepth.getOrElse(0.0d) + c.endDepth.getOrElse(0.0d))
        // With a single strainer casing, head and last are the same, and both key sets get
        // identical values.
        casings.headOption.foreach(c => {
          hasCrepines = true
          m.add(CREP_H_PROF_DEBUT, c.startDepth)
          m.add(CREP_H_PROF_FIN, c.endDepth)
          m.add(CREP_H_TOIT_AQUI, c.aquiferRoof)
          m.add(CREP_H_FOND_AQUI, c.aquiferFloor)
          c.aquiferCode.flatMap(a => aquiferDao.getAquifer(a.toString)).foreach(aq => m.add(CREP_H_AQUIFERE, aq.name))
        })
        casings.lastOption.foreach(c => {
          m.add(CREP_F_PROF_DEBUT, c.startDepth)
          m.add(CREP_F_PROF_FIN, c.endDepth)
          m.add(CREP_F_TOIT_AQUI, c.aquiferRoof)
          m.add(CREP_F_FOND_AQUI, c.aquiferFloor)
          c.aquiferCode.flatMap(a => aquiferDao.getAquifer(a.toString)).foreach(aq => m.add(CREP_F_AQUIFERE, aq.name))
        })
      })
    })

    // The fallback uses the qualitometer's casings in stored order, without the strainer filter or
    // the depth sort.
    if (!hasCrepines) {
      qualito.link_casings.getOrElse(Seq()).headOption.foreach(c => {
        m.add(CREP_H_PROF_DEBUT, c.startDepth)
        m.add(CREP_H_PROF_FIN, c.endDepth)
        m.add(CREP_H_TOIT_AQUI, c.aquiferRoof)
        m.add(CREP_H_FOND_AQUI, c.aquiferFloor)
        c.aquiferCode.flatMap(a => aquiferDao.getAquifer(a.toString)).foreach(aq => m.add(CREP_H_AQUIFERE, aq.name))
      })
      qualito.link_casings.getOrElse(Seq()).lastOption.foreach(c => {
        m.add(CREP_F_PROF_DEBUT, c.startDepth)
        m.add(CREP_F_PROF_FIN, c.endDepth)
        m.add(CREP_F_TOIT_AQUI, c.aquiferRoof)
        m.add(CREP_F_FOND_AQUI, c.aquiferFloor)
        c.aquiferCode.flatMap(a => aquiferDao.getAquifer(a.toString)).foreach(aq => m.add(CREP_F_AQUIFERE, aq.name))
      })
    }

    // Central assignments still open are kept. The latest situation date wins, and a missing date
    // counts as a date in 1980. qualito.id.get throws when the id is absent.
    val ass = CentralQualitometerAssignmentDao.getQualitometerAssignements(qualito.id.get.toInt)
      .filter(a => a.situationEndDate.isEmpty || a.situationEndDate.get.getMillis > new DateTime().getMillis)
      .sortBy(_.situationDate.getOrElse(new DateTime().withYear(1980)).getMillis).lastOption

    ass.flatMap(_.idCentral).flatMap(idCentral => centralDao.getCentral(idCentral)).foreach{central =>
      m.add(CENTRALE, central.serialNumber)
      // ass is defined here because this block runs only after flatMap on ass produced a central.
      m.add(CENTRALE_DATE, ass.get.situationDate)
      central.centralType.flatMap(ct => CentralTypeDao.getCentralType(ct)).foreach(t => m.add(CENTRALE_TYPE, t.name))
      central.providerId.flatMap(provider => contributorsDao.getWithId(provider)).foreach(provider=> m.add(CENTRALE_FOURN, provider.name))
    }

    // Sensor assignments use the same open-and-latest rule as the central assignment above.
    val ass2 = SensorQualitometerAssignmentDao.getQualitometerAssignements(qualito.id.get.toInt)
      .filter(a => a.situationEndDate.isEmpty || a.situationEndDate.get.getMillis > new DateTime().getMillis)
      .sortBy(_.situationDate.getOrElse(new DateTime().withYear(1980)).getMillis).lastOption
    ass2.flatMap(x => sensorDao.getSensor(x.idSensor)).foreach { sensor =>
      m.add(CAPTEUR, sensor.serialNumber)
      m.add(CAPTEUR_DATE, ass2.get.situationDate)
      sensor.sensorType.flatMap(ct => SensorTypeDao.getSensorType(ct)).foreach(t => m.add(CAPTEUR_TYPE, t.name))
      sensor.providerId.flatMap(provider => contributorsDao.getWithId(provider)).foreach(provider => m.add(CAPTEUR_FOURN, provider.name))
    }

    // These keys come from the role lookups made at the start; each block is skipped when its role
    // has no contributor.
    if (linkedContributorOperator.isDefined) {
      m.add(REF_CONTRAT, linkedContributorOperator.get.internalReference)
      m.add(EXPLOITANT, linkedContributorOperator.get.name)
      m.add(EXPLOITANT_NOM, linkedContributorOperator.get.name)
      m.add(EXPLOITANT_SIRET, linkedContributorOperator.get.siret)
    }
    if (linkedContributorAuthority.isDefined) {
      m.add(MAITRE_OUVRAGE_NOM, linkedContributorAuthority.get.name)
      m.add(MAITRE_OUVRAGE_SIRET, linkedContributorAuthority.get.siret)
    }
    if (linkedContributorOwner.isDefined) {
      m.add(PROPRIETAIRE_NOM, linkedContributorOwner.get.name)
      m.add(PROPRIETAIRE_SIRET, linkedContributorOwner.get.siret)
    }

    logUtil.debug("Qualitometer installation loading completed")
  }

  /**
   * Maps a type code 0–11 to its French label with the code in brackets, for example 2 gives "Plan
   * d'eau [2]"; any other code gives "".
   */
  def getStationType(typeCode : Int) : String = {
    typeCode match {
      case 0 => "Point eau souterraine ["+typeCode+"]"
      case 1 => "Cours d'eau ["+typeCode+"]"
      case 2 => "Plan d'eau ["+typeCode+"]"
      case 3 => "Grand cours d'eau ["+typeCode+"]"
      case 4 => "Milieu marin ["+typeCode+"]"
      case 5 => "Autre cours d'eau et ravines ["+typeCode+"]"
      case 6 => "Source ["+typeCode+"]"
      case 7 => "Eau distribuée ["+typeCode+"]"
      case 8 => "Eau traitée ["+typeCode+"]"
      case 9 => "Unité de distribution ["+typeCode+"]"
      case 10 => "Unité de production["+typeCode+"]"
      case 11 => "Réservoir ["+typeCode+"]"
      case _ => ""

    }
  }
}
