// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain

import fr.aquasys.daeau.agri_mobile.par.domain.scenario.PARScenario

/** A row of agri_pars (a yearly allocation plan), with its surveys and its scenarios. */
case class PAR(id: Long, linkSurveys: Option[Seq[PARSurvey]], linkScenarios: Option[Seq[PARScenario]])
