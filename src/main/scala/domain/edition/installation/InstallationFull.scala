/*
 * Maps one row of an SQL result onto an 83-field installation record, turns that record back into
 * a flat, typed row for export, and supplies the matching column titles. The companion's implicit
 * anorm parser reads columns 1 to 83 by position into the case class. toExportedData then emits
 * one ExportedData cell per field in that same order, and getHeaders returns the titles in that
 * order again. Every field is optional, so an SQL NULL stays None from parsing through to export.
 * The lists are linked only by position, so adding, removing or moving a field means changing the
 * same place in the constructor, the parser's indices, its pattern, its constructor call, the
 * export list and the header list.
 */
package domain.edition.installation

import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * Holds one flattened installation, with fields grouped by prefix (point, owner, prel, ouvr, ret,
 * then the Pump and Counter suffixes). The 11 measurement fields are Option[Double] and everything
 * else is Option[String]. Dates are among the strings, kept as text exactly as the query returned
 * them.
 */
case class InstallationFull(pointCode: Option[String],
                            pointUgeName: Option[String],
                            pointUgeId: Option[String],
                            pointSubUgeName: Option[String],
                            pointSubUgeId: Option[String],
                            pointType: Option[String],
                            exploitation: Option[String],
                            interlocutorNumber: Option[String],
                            pointName: Option[String],
                            pointCity: Option[String],
                            pointINSEE: Option[String],
                            pointLocation: Option[String],
                            pointCodeAE: Option[String],
                            pointX: Option[Double],
                            pointY: Option[Double],
                            projection: Option[String],
                            section: Option[String],
                            parcel: Option[String],
                            parcelCode: Option[String],
                            ownerName: Option[String],
                            ownerCity: Option[String],
                            ownerINSEE: Option[String],
                            ownerPostalCode: Option[String],
                            ownerAddress: Option[String],
                            ownerComplAddress: Option[String],
                            ownerMail: Option[String],
                            ownerPhone: Option[String],
                            ownerPhone2: Option[String],
                            ownerMobile: Option[String],
                            ownerFax: Option[String],
                            ownerBirthday: Option[String],
                            prelType: Option[String],
                            prelNature: Option[String],
                            prelWatershed: Option[String],
                            prelAquifer: Option[String],
                            prelEntHydroName: Option[String],
                            prelEntHydroId: Option[String],
                            prelBDCarthageName: Option[String],
                            prelBDCarthageId: Option[String],
                            prelZRE: Option[String],
                            prelMiocene: Option[String],
                            prelDroughtSector: Option[String],
                            reserveFlow: Option[Double],
                            PAM: Option[String],
                            PP: Option[String],
                            ouvrDepth: Option[Double],
                            ouvrRealDate: Option[String],
                            ouvrDeclDate: Option[String],
                            ouvrRecNum: Option[String],
                            ouvrRecDate: Option[String],
                            ouvrCimentation: Option[String],
                            ouvrMargBeton: Option[String],
                            ouvrProtecHead: Option[String],
                            ouvrMargHeigth: Option[Double],
                            retId: Option[String],
                            retType: Option[String],
                            retCapacity: Option[Double],
                            retFlow: Option[Double],
                            retReservFlow: Option[Double],
                            retRemplMode: Option[String],
                            retRemplType: Option[String],
                            retRemplPeriod: Option[String],
                            retUsePourcent: Option[String],
                            retShared: Option[String],
                            retComment: Option[String],
                            idPump: Option[String],
                            naturePump: Option[String],
                            categoryPump: Option[String],
                            typePump: Option[String],
                            maxFlowPump: Option[Double],
                            useFlowPump: Option[Double],
                            sharedPump: Option[String],
                            commentPump: Option[String],
                            idCounter: Option[String],
                            codeAECounter: Option[String],
                            typeCounter: Option[String],
                            coeffLectCounter: Option[Double],
                            brandCounter: Option[String],
                            serialNumberCounter: Option[String],
                            dateInstCounter: Option[String],
                            dateRevCounter: Option[String],
                            sharedCounter: Option[String],
                            commentCounter: Option[String]) {
  /**
   * Builds the export row without changing any state, so it can be called any number of times.
   * Each cell gets the field value as text, a second argument and a type tag: "string", "number"
   * or "date". Double fields go through toString, so Some(12.5) becomes Some("12.5"), Some(3.0)
   * becomes Some("3.0"), and None stays None. The second argument is set only on some numeric
   * cells: "0.00" on the five flow fields, "0" on depth, margin height and capacity, and "0.0" on
   * the reading coefficient. pointX and pointY carry None there, like the text cells.
   */
  def toExportedData(): Seq[ExportedData] = {
    // The sequence holds 83 cells, and each position matches getHeaders one for one: cell 1 is
    // pointCode under "Code", cell 14 is pointX under "X", and cell 83 is commentCounter under
    // "Commentaire compteur". Date-tagged cells (ownerBirthday, ouvrRealDate, ouvrDeclDate,
    // ouvrRecDate, dateInstCounter, dateRevCounter) pass their text through unchanged, because the
    // record never parses it. Dropping or reordering an entry here moves every later value under
    // the wrong title, and nothing fails at compile time.
    Seq[ExportedData](
      ExportedData(pointCode, None, Some("string")),
      ExportedData(pointUgeName, None, Some("string")),
      ExportedData(pointUgeId, None, Some("string")),
      ExportedData(pointSubUgeName, None, Some("string")),
      ExportedData(pointSubUgeId, None, Some("string")),
      ExportedData(pointType, None, Some("string")),
      ExportedData(exploitation, None, Some("string")),
      ExportedData(interlocutorNumber, None, Some("string")),
      ExportedData(pointName, None, Some("string")),
      ExportedData(pointCity, None, Some("string")),
      ExportedData(pointINSEE, None, Some("string")),
      ExportedData(pointLocation, None, Some("string")),
      ExportedData(pointCodeAE, None, Some("string")),
      ExportedData(pointX.map(_.toString), None, Some("number")),
      ExportedData(pointY.map(_.toString), None, Some("number")),
      ExportedData(projection, None, Some("string")),
      ExportedData(section, None, Some("string")),
      ExportedData(parcel, None, Some("string")),
      ExportedData(parcelCode, None, Some("string")),
      ExportedData(ownerName, None, Some("string")),
      ExportedData(ownerCity, None, Some("string")),
      ExportedData(ownerINSEE, None, Some("string")),
      ExportedData(ownerPostalCode, None, Some("string")),
      ExportedData(ownerAddress, None, Some("string")),
      ExportedData(ownerComplAddress, None, Some("string")),
      ExportedData(ownerMail, None, Some("string")),
      ExportedData(ownerPhone, None, Some("string")),
      ExportedData(ownerPhone2, None, Some("string")),
      ExportedData(ownerMobile, None, Some("string")),
      ExportedData(ownerFax, None, Some("string")),
      ExportedData(ownerBirthday, None, Some("date")),
      ExportedData(prelType, None, Some("string")),
      ExportedData(prelNature, None, Some("string")),
      ExportedData(prelWatershed, None, Some("string")),
      ExportedData(prelAquifer, None, Some("string")),
      ExportedData(prelEntHydroName, None, Some("string")),
      ExportedData(prelEntHydroId, None, Some("string")),
      ExportedData(prelBDCarthageName, None, Some("string")),
      ExportedData(prelBDCarthageId, None, Some("string")),
      ExportedData(prelZRE, None, Some("string")),
      ExportedData(prelMiocene, None, Some("string")),
      ExportedData(prelDroughtSector, None, Some("string")),
      ExportedData(reserveFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(PAM, None, Some("string")),
      ExportedData(PP, None, Some("string")),
      ExportedData(ouvrDepth.map(_.toString), Some("0"), Some("number")),
      ExportedData(ouvrRealDate, None, Some("date")),
      ExportedData(ouvrDeclDate, None, Some("date")),
      ExportedData(ouvrRecNum, None, Some("string")),
      ExportedData(ouvrRecDate, None, Some("date")),
      ExportedData(ouvrCimentation, None, Some("string")),
      ExportedData(ouvrMargBeton, None, Some("string")),
      ExportedData(ouvrProtecHead, None, Some("string")),
      ExportedData(ouvrMargHeigth.map(_.toString), Some("0"), Some("number")),
      ExportedData(retId, None, Some("string")),
      ExportedData(retType, None, Some("string")),
      ExportedData(retCapacity.map(_.toString), Some("0"), Some("number")),
      ExportedData(retFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(retReservFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(retRemplMode, None, Some("string")),
      ExportedData(retRemplType, None, Some("string")),
      ExportedData(retRemplPeriod, None, Some("string")),
      ExportedData(retUsePourcent, None, Some("string")),
      ExportedData(retShared, None, Some("string")),
      ExportedData(retComment, None, Some("string")),
      ExportedData(idPump, None, Some("string")),
      ExportedData(naturePump, None, Some("string")),
      ExportedData(categoryPump, None, Some("string")),
      ExportedData(typePump, None, Some("string")),
      ExportedData(maxFlowPump.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(useFlowPump.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(sharedPump, None, Some("string")),
      ExportedData(commentPump, None, Some("string")),
      ExportedData(idCounter, None, Some("string")),
      ExportedData(codeAECounter, None, Some("string")),
      ExportedData(typeCounter, None, Some("string")),
      ExportedData(coeffLectCounter.map(_.toString), Some("0.0"), Some("number")),
      ExportedData(brandCounter, None, Some("string")),
      ExportedData(serialNumberCounter, None, Some("string")),
      ExportedData(dateInstCounter, None, Some("date")),
      ExportedData(dateRevCounter, None, Some("date")),
      ExportedData(sharedCounter, None, Some("string")),
      ExportedData(commentCounter, None, Some("string"))
    )
  }
}

/**
 * Companion holding what depends on column position rather than on an instance: the row parser and
 * the list of export titles.
 */
object InstallationFull {
  /**
   * Because it is implicit and sits in the companion of InstallationFull, the parser is found
   * without an import wherever an implicit RowParser[InstallationFull] is required. It reads one
   * row at a time and keeps no state between rows.
   */
  implicit val parser: RowParser[InstallationFull] = {
    // Columns are read by 1-based index, not by name, so the SQL must select them in exactly this
    // order; column aliases in the query play no part. Each get is Option-typed, so a NULL gives
    // None instead of an error. A missing index, or a value that cannot convert to String or
    // Double, makes parsing of that row fail. Columns 14, 15, 43, 46, 54, 57, 58, 59, 70, 71 and
    // 77 are read as Double and all others as String. The trailing comments name the field each
    // index feeds.
    get[Option[String]](1) ~//pointCode:
      get[Option[String]](2) ~//pointUgeName:
      get[Option[String]](3) ~//pointUgeId:
      get[Option[String]](4) ~//pointSubUgeName:
      get[Option[String]](5) ~//pointSubUgeId:
      get[Option[String]](6) ~//pointType:
      get[Option[String]](7) ~//exploitation:
      get[Option[String]](8) ~//interlocutorNumber:
      get[Option[String]](9) ~//pointName:
      get[Option[String]](10) ~//pointCity:
      get[Option[String]](11) ~//pointINSEE:
      get[Option[String]](12) ~//pointLocation:
      get[Option[String]](13) ~//pointCodeAE:
      get[Option[Double]](14) ~//pointX:
      get[Option[Double]](15) ~//pointY:
    get[Option[String]](16) ~//projection:
      get[Option[String]](17) ~//section:
      get[Option[String]](18) ~//parcel:
      get[Option[String]](19) ~//parcelCode:
      get[Option[String]](20) ~//ownerName:
      get[Option[String]](21) ~//ownerCity:
      get[Option[String]](22) ~//ownerINSEE:
      get[Option[String]](23) ~//ownerPostalCode:
      get[Option[String]](24) ~//ownerAddress:
      get[Option[String]](25) ~//ownerComplAddress:
      get[Option[String]](26) ~//ownerMail:
      get[Option[String]](27) ~//ownerPhone:
      get[Option[String]](28) ~//ownerPhone2:
      get[Option[String]](29) ~//ownerMobile:
      get[Option[String]](30) ~//ownerFax:
      get[Option[String]](31) ~//ownerBirthday:
      get[Option[String]](32) ~//prelType:
      get[Option[String]](33) ~//prelNature:
      get[Option[String]](34) ~//prelWatershed:
      get[Option[String]](35) ~//prelAquifer:
      get[Option[String]](36) ~//prelEntHydroName:
      get[Option[String]](37) ~//prelEntHydroId:
      get[Option[String]](38) ~//prelBDCarthageName:
      get[Option[String]](39) ~//prelBDCarthageId:
      get[Option[String]](40) ~//prelZRE:
      get[Option[String]](41) ~//prelMiocene:
      get[Option[String]](42) ~//prelDroughtSector:
      get[Option[Double]](43) ~//reserveFlow:
      get[Option[String]](44) ~//PAM:
      get[Option[String]](45) ~//PP:
      get[Option[Double]](46) ~//ouvrDepth:
      get[Option[String]](47) ~//ouvrRealDate:
      get[Option[String]](48) ~//ouvrDeclDate:
      get[Option[String]](49) ~//ouvrRecNum:
      get[Option[String]](50) ~//ouvrRecDate:
      get[Option[String]](51) ~//ouvrCimentation:
      get[Option[String]](52) ~//ouvrMargBeton:
      get[Option[String]](53) ~//ouvrProtecHead:
      get[Option[Double]](54) ~//ouvrMargHeigth:
      get[Option[String]](55) ~//retId:
      get[Option[String]](56) ~//retType:
      get[Option[Double]](57) ~//retCapacity:
      get[Option[Double]](58) ~//retFlow:
      get[Option[Double]](59) ~//retReservFlow:
      get[Option[String]](60) ~//retRemplMode:
      get[Option[String]](61) ~//retRemplType:
      get[Option[String]](62) ~//retRemplPeriod:
      get[Option[String]](63) ~//retUsePourcent:
      get[Option[String]](64) ~//retShared:
      get[Option[String]](65) ~//retComment:
      get[Option[String]](66) ~//idPump:
      get[Option[String]](67) ~//naturePump:
      get[Option[String]](68) ~//categoryPump:
    get[Option[String]](69) ~//typePump:
      get[Option[Double]](70) ~//maxFlowPump:
      get[Option[Double]](71) ~//useFlowPump:
      get[Option[String]](72) ~//sharedPump:
      get[Option[String]](73) ~//commentPump:
      get[Option[String]](74) ~//idCounter:
      get[Option[String]](75) ~//codeAECounter:
      get[Option[String]](76) ~//typeCounter:
      get[Option[Double]](77) ~//coeffLectCounter:
      get[Option[String]](78) ~//brandCounter:
      get[Option[String]](79) ~//serialNumberCounter:
      get[Option[String]](80) ~//dateInstCounter:
      get[Option[String]](81) ~//dateRevCounter:
      get[Option[String]](82) ~//sharedCounter:
      get[Option[String]](83) map { //commentCounter
      // The map follows the last get without a dot. As an alphanumeric infix operator it binds
      // more loosely than ~, so it applies to the whole 83-column chain rather than to column 83
      // alone. The single case matches the nested pairs that ~ builds from left to right, so every
      // successfully parsed row reaches it.
      case
        // Names bind by position only. Swapping two String lines here, or two same-typed get lines
        // above, still compiles but puts data into the wrong field. pam and pp are lower case
        // because Scala treats a capitalised name in a pattern as a reference to an existing value
        // rather than a new variable, so writing PAM would not bind the column.
        pointCode ~
        pointUgeName ~
        pointUgeId ~
        pointSubUgeName ~
        pointSubUgeId ~
        pointType ~
        exploitation ~
        interlocutorNumber ~
        pointName ~
        pointCity ~
        pointINSEE ~
        pointLocation ~
        pointCodeAE ~
        pointX ~
        pointY ~
        projection ~
        section ~
        parcel ~
        parcelCode ~
        ownerName ~
        ownerCity ~
        ownerINSEE ~
        ownerPostalCode ~
        ownerAddress ~
        ownerComplAddress ~
        ownerMail ~
        ownerPhone ~
        ownerPhone2 ~
        ownerMobile ~
        ownerFax ~
        ownerBirthday ~
        prelType ~
        prelNature ~
        prelWatershed ~
        prelAquifer ~
        prelEntHydroName ~
        prelEntHydroId ~
        prelBDCarthageName ~
        prelBDCarthageId ~
        prelZRE ~
        prelMiocene ~
        prelDroughtSector ~
        reserveFlow ~
        pam ~
        pp ~
        ouvrDepth ~
        ouvrRealDate ~
        ouvrDeclDate ~
        ouvrRecNum ~
        ouvrRecDate ~
        ouvrCimentation ~
        ouvrMargBeton ~
        ouvrProtecHead ~
        ouvrMargHeigth ~
        retId ~
        retType ~
        retCapacity ~
        retFlow ~
        retReservFlow ~
        retRemplMode ~
        retRemplType ~
        retRemplPeriod ~
        retUsePourcent ~
        retShared ~
        retComment ~
        idPump ~
        naturePump ~
        categoryPump ~
        typePump ~
        maxFlowPump ~
        useFlowPump ~
        sharedPump ~
        commentPump ~
        idCounter ~
        codeAECounter ~
        typeCounter ~
        coeffLectCounter ~
        brandCounter ~
        serialNumberCounter ~
        dateInstCounter ~
        dateRevCounter ~
        sharedCounter ~
        commentCounter =>
        // Passes the bound values in declaration order. The Option values go straight through, so
        // no conversion or default is applied at this step, and an unconvertible column has
        // already failed before this point.
        InstallationFull(
          pointCode,
          pointUgeName,
          pointUgeId,
          pointSubUgeName,
          pointSubUgeId,
          pointType,
          exploitation,
          interlocutorNumber,
          pointName,
          pointCity,
          pointINSEE,
          pointLocation,
          pointCodeAE,
          pointX,
          pointY,
          projection,
          section,
          parcel,
          parcelCode,
          ownerName,
          ownerCity,
          ownerINSEE,
          ownerPostalCode,
          ownerAddress,
          ownerComplAddress,
          ownerMail,
          ownerPhone,
          ownerPhone2,
          ownerMobile,
          ownerFax,
          ownerBirthday,
          prelType,
          prelNature,
          prelWatershed,
          prelAquifer,
          prelEntHydroName,
          prelEntHydroId,
          prelBDCarthageName,
          prelBDCarthageId,
          prelZRE,
          prelMiocene,
          prelDroughtSector,
          reserveFlow,
          pam,
          pp,
          ouvrDepth,
          ouvrRealDate,
          ouvrDeclDate,
          ouvrRecNum,
          ouvrRecDate,
          ouvrCimentation,
          ouvrMargBeton,
          ouvrProtecHead,
          ouvrMargHeigth,
          retId,
          retType,
          retCapacity,
          retFlow,
          retReservFlow,
          retRemplMode,
          retRemplType,
          retRemplPeriod,
          retUsePourcent,
          retShared,
          retComment,
          idPump,
          naturePump,
          categoryPump,
          typePump,
          maxFlowPump,
          useFlowPump,
          sharedPump,
          commentPump,
          idCounter,
          codeAECounter,
          typeCounter,
          coeffLectCounter,
          brandCounter,
          serialNumberCounter,
          dateInstCounter,
          dateRevCounter,
          sharedCounter,
          commentCounter)
    }
  }

  /**
   * Returns the 83 export titles in French, and title i belongs to cell i of toExportedData. It
   * needs no instance, so the titles are available even when no row has been read.
   */
  def getHeaders(): Seq[String] ={
    // Several titles differ from their field names, for example position 7 "Rattachement" over
    // exploitation and position 45 "Prescriptions Particulières" over PP. Match on position when
    // pairing a title with its field, not on spelling.
    Seq(
      "Code",
      "UG",
      "UG Identifiant",
      "SUG",
      "SUG Identifiant",
      "Type",
      "Rattachement",
      "N° interlocuteur",
      "Nom du point",
      "Commune",
      "Code INSEE",
      "Localisation",
      "N° Ouvrage AE",
      "X",
      "Y",
      "Projection",
      "Section",
      "Numéro Parcelle",
      "Code parcellaire",
      "Nom du propriétaire",
      "Commune propriétaire",
      "Code INSEE propriétaire",
      "Code postal propriétaire",
      "Adresse propriétaire",
      "Complément adresse propriétaire",
      "Email propriétaire",
      "Téléphone propriétaire",
      "Second téléphone propriétaire",
      "Portable propriétaire",
      "Fax propriétaire",
      "Date de naissance propriétaire",
      "Type de prélèvement",
      "Nature du prélèvement",
      "Bassin versant",
      "Aquifère",
      "Entité hydrogéologique",
      "Identifiant entité hydrogéologique",
      "BD CARTHAGE",
      "Identifiant BD CARTHAGE",
      "ZRE",
      "Miocène",
      "Secteur sécheresse",
      "Débit réservé",
      "PAM",
      "Prescriptions Particulières",
      "Profondeur ouvrage",
      "Date de réalisation ouvrage",
      "Date de déclaration ouvrage",
      "Numéro de récépissé ouvrage",
      "Date de récépissé ouvrage",
      "Cimentation ouvrage",
      "Margelle béton ouvrage",
      "Tête de protection ouvrage",
      "Hauteur margelle ouvrage",
      "Identifiant retenue",
      "Type retenue",
      "Capacité retenue",
      "Débit de reprise retenue",
      "Débit réserve retenue",
      "Mode de remplissage retenue",
      "Type de remplissage retenue",
      "Période de remplissage retenue",
      "Pourcentage d'utilisation retenue",
      "Retenue partagée",
      "Commentaire retenue",
      "Identifiant pompe",
      "Nature pompe",
      "Catégorie pompe",
      "Type pompe",
      "Débit max pompe",
      "Débit fonctionnement pompe",
      "Partage pompe",
      "Commentaire pompe",
      "Identifiant compteur",
      "N° Compteur AE",
      "Type compteur",
      "Coefficient lecture compteur",
      "Marque compteur",
      "N° série compteur",
      "Date d'installation compteur",
      "Date de révision compteur",
      "Partage compteur",
      "Commentaire compteur"
    )}
}
