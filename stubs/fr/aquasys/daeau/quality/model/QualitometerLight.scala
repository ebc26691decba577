// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

/** A qualitometer by its id (codequalitometre) and its code (codebss), as AnormAnalysisDao.searchAnalysis matches and queries it. */
case class QualitometerLight(id: Double, code: String)
