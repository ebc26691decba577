package model.bookmark

import org.joda.time.DateTime
import play.api.libs.json.{JsString, JsValue}

import scala.collection.mutable

/**
 * The values of a model's bookmarks, by name. A value is kept as the text written into the model: an Option adds its
 * content or nothing, a date is written dd/MM/yyyy, anything else through toString. A name never filled reads "".
 */
class MapOfBookmarks {

  val bookmarks: mutable.LinkedHashMap[String, String] = mutable.LinkedHashMap()

  /** Every BookmarksEnum name with an empty value. */
  def init(): Unit = BookmarksEnum.values.foreach(b => bookmarks.put(b.toString, ""))

  def get(key: String): String = bookmarks.getOrElse(key, "")

  def getToJson(key: String): JsValue = JsString(get(key))

  /** Sets the value of the key, unless the value is None or null. */
  def add(key: String, value: Any): Unit = toText(value).foreach(bookmarks.put(key, _))

  def add(key: BookmarksEnum.Value, value: Any): Unit = add(key.toString, value)

  def add(keys: Seq[BookmarksEnum.Value], value: Any): Unit = keys.foreach(add(_, value))

  def addMulti(keys: Seq[String], value: Any): Unit = keys.foreach(add(_, value))

  def addDate(key: String, date: Option[DateTime]): Unit = add(key, date)

  def addDate(key: BookmarksEnum.Value, date: Option[DateTime]): Unit = add(key.toString, date)

  /** Appends the value to the key's value, on a new line when it already has one. */
  def concat(key: BookmarksEnum.Value, value: Any): Unit = toText(value).foreach(text => {
    val previous = get(key.toString)
    bookmarks.put(key.toString, if (previous.isEmpty) text else previous + "\n" + text)
  })

  private def toText(value: Any): Option[String] = value match {
    case null | None => None
    case Some(v) => toText(v)
    case date: DateTime => Some(date.toString("dd/MM/yyyy"))
    case v => Some(v.toString)
  }
}
