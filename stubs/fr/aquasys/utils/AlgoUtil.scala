// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

object AlgoUtil {
  /** The elements by their code. */
  def makeMapCode[T, K](elements: Seq[T], code: T => K): Map[K, T] = elements.map(e => code(e) -> e).toMap

  def makeMapCode[T](elements: Seq[T]): (T => String) => Map[String, T] = code => makeMapCode[T, String](elements, code)

  /** The elements by their id. */
  def makeMapId[T](elements: Seq[T], id: T => Int): Map[Int, T] = elements.map(e => id(e) -> e).toMap
}
