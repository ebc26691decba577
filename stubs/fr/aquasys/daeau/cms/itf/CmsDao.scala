// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.cms.domain.Cms
import fr.aquasys.daeau.cms.domain.survey.{CMSParagraphWithLinks, CMSQuestionWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCmsDao])
trait CmsDao {
  /** The paragraphs of the survey (the CMS idCms), each with its questions, in their order. */
  def getParagraphsWithLinks(idCms: Long): Seq[CMSParagraphWithLinks]

  /** All the articles, by id. */
  def getAll(): Seq[Cms]
}

class AnormCmsDao @Inject()(database: Database) extends CmsDao {
  def getParagraphsWithLinks(idCms: Long): Seq[CMSParagraphWithLinks] = database.withConnection { implicit c =>
    val questions = SQL"SELECT * FROM cms_questions WHERE idcms = $idCms ORDER BY ordre, idquestion".as(CMSQuestionWithLinks.parser.*)
    SQL"SELECT * FROM cms_paragraphes WHERE idcms = $idCms ORDER BY ordre, idparagraphe".as(CMSParagraphWithLinks.parser.*)
      .map(paragraph => paragraph.copy(link_questions = Some(questions.filter(_.idParagraph == paragraph.idParagraph))))
  }

  def getAll(): Seq[Cms] = database.withConnection { implicit c =>
    SQL"""SELECT id, coalesce(idcategorie, 0) idcategorie, titre, soustitre, auteur, commentaire, piedpage, contenupiedpage, datemaj
          FROM cms WHERE id IS NOT NULL ORDER BY id"""
      .as(Cms.parser.*)
  }
}
