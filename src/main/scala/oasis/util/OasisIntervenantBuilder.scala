/*
 * Builds the intervenant XML nodes for a declaration edition: the declaring contributor first,
 * then nodes for installation owners, users, legal users and various users, in that order.
 * Contributors are read through contributorsDao and contacts through contactDao, and OasisUtil
 * turns each record into nodes. An id that is absent, negative or not found adds nothing.
 */
package oasis.util

import domain.edition.agri.EditionDeclaration
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject

import scala.xml.NodeSeq

class OasisIntervenantBuilder @Inject()(implicit logUtil: LogUtil,
                                        contributorsDao: ContributorsDao,
                                        contactDao: ContactDao) {

  def node_Intervenant(edition: EditionDeclaration, sender: Contributor): NodeSeq = {
    // A missing idContributor is looked up as -1, so an edition with no contributor starts
    // directly with the owners.
    val contributorDeclaration = contributorsDao.getWithId(edition.idContributor.map(_.toInt).getOrElse(-1))
      .map(cd => OasisUtil.getIntervenantFromContributor(cd))

    val ownersList = (
      for (
        inst <- edition.link_declarationInstallation.getOrElse(Seq());
        owner <- inst.link_owners.getOrElse(Seq());
        intervenantOwner = owner.idOwner match {
          // Skips negative ids and owners whose nameOwner equals the edition's nameContributor;
          // the match is by name, not by id.
          case Some(idOwner) if idOwner >= 0 && owner.nameOwner != edition.nameContributor =>
            contactDao.get(idOwner) match {
              case Some(c) => OasisUtil.getIntervenantFromContact(c, sender)
              case None => Seq()
            }
          case _ => Seq()
        }
      ) yield intervenantOwner).flatten

    val usersList = (
      for (
        user <- edition.link_users.getOrElse(Seq());
        intervenantUser = user.idUser match {
          // Users are matched by id: with idContributor Some(12), a user with idUser 12 is
          // skipped. With no idContributor the comparison is against -1, which the >= 0 guard
          // already excludes.
          case Some(idUser) if idUser >= 0 && idUser != edition.idContributor.map(_.toInt).getOrElse(-1) =>
            contributorsDao.getWithId(idUser.toInt) match {
              case Some(c) => OasisUtil.getIntervenantFromContributor(c)
              case None => Seq()
            }
          case _ => Seq()
        }
      ) yield intervenantUser).flatten

    val legalUsersList = (
      for (
        legalUser <- edition.link_legalUsers.getOrElse(Seq());
        intervenantLegalUser = legalUser.idLegalUser match {
          case Some(idLegalUser) if idLegalUser >= 0 =>
            contactDao.get(idLegalUser.toInt) match {
              case Some(c) => OasisUtil.getIntervenantFromContact(c, sender)
              case None => Seq()
            }
          case _ => Seq()
        }
      ) yield intervenantLegalUser).flatten

    val variousUsersList = (
      for (
        variousUser <- edition.link_variousUsers.getOrElse(Seq());
        intervenantVariousUser = variousUser.idVariousUser match {
          case Some(idVariousUser) if idVariousUser >= 0 =>
            contactDao.get(idVariousUser) match {
              case Some(c) => OasisUtil.getIntervenantFromContact(c, sender)
              case None => Seq()
            }
          case _ => Seq()
        }
      ) yield intervenantVariousUser).flatten

    // This concatenation sets the node order. No duplicates are removed across groups, so a
    // contact listed as both a legal and a various user appears twice.
    contributorDeclaration.toSeq ++
      ownersList ++
      usersList ++
      legalUsersList ++
      variousUsersList
  }

}
