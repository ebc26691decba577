// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val SUCCESS = "success"
  val ERROR = "error"
  val NOTHING_TO_DO = "nothing_to_do"
}
