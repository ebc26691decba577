// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain.output

import fr.aquasys.daeau.quality.domain.SearchAnalysisResult
import fr.aquasys.daeau.quality.model.QualitometerLight

/** One analysis found by AnormAnalysisDao.searchAnalysis, with the qualitometer it belongs to. */
case class SearchAnalysisOutput(analysis: SearchAnalysisResult, qualitometer: QualitometerLight)
