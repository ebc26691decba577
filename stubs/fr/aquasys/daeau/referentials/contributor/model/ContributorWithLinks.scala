// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.model

/** A contributor (a row of intervenants) with the name of its town. */
case class ContributorWithLinks(id: Int, name: Option[String], sandre: Option[String], siret: Option[String],
                                structureType: Option[Int], cityCode: Option[String], city: Option[String],
                                postalCode: Option[String], road: Option[String], addressComplement: Option[String],
                                email: Option[String], phoneTel: Option[String], mobile: Option[String], fax: Option[String],
                                legalRepresentative: Option[Long], mnemonique: Option[String] = None,
                                phoneTelSecond: Option[String] = None, postalBox: Option[String] = None, department: Option[String] = None)

object ContributorWithLinks {
  def apply(contributor: Contributor, city: Option[String]): ContributorWithLinks =
    ContributorWithLinks(contributor.id, contributor.name, contributor.sandre, contributor.siret, contributor.structureType,
      contributor.cityCode, city, contributor.postalCode, contributor.road, contributor.addressComplement, contributor.email,
      contributor.phoneTel, contributor.mobile, contributor.fax, contributor.legalRepresentative, contributor.mnemonique,
      contributor.phoneTelSecond, contributor.postalBox, contributor.department)
}
