// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rpc.file

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.constant.FileRouting
import fr.aquasys.rabbitmq.api.{RPC2, RoutingStore}
import javax.imageio.ImageIO
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
 * The maker's file service, as far as this project calls it: FILE_GET_URL_COMPRESS_PICTURE with {"name", "tx"} scales
 * the picture UPLOAD_DIRECTORY/name by the factor tx, writes it beside the original ("a/b c.jpg" with tx 0.1 gives
 * "a/b_c_0.1.jpg") and answers its URL under APPLICATION_URL, as a JSON string.
 * FILE_GET_STATION_PICTURES with {"code"} answers the pictures of the station (see stationPictures).
 * Run it with: java -cp <the service's classpath> fr.aquasys.rpc.file.FileService
 */
object FileService extends RPC2 {
  def initRPC2() = (Configuration(ConfigFactory.load()), FileRouting.FILE_RPC_QUEUE, RoutingStore.RPC_EXCHANGE,
    Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[fr.aquasys.rabbitmq.api.AquaparcOptions])](
      (compressPicture, FileRouting.FILE_GET_URL_COMPRESS_PICTURE, None, None),
      (stationPictures, FileRouting.FILE_GET_STATION_PICTURES, None, None)))

  private val pictureExtensions = Seq("jpg", "jpeg", "png", "gif", "bmp", "tif", "img", "jpe")

  /**
   * The pictures of the station of that code: the picture files of PICTURES_DIRECTORY (else UPLOAD_DIRECTORY) whose name
   * starts with the code and "_", each with its URL under URL_UTILS, as a JSON array of {name, url, updateDate}.
   */
  def stationPictures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val code = (message \ "code").as[String]
    val directory = new File(sys.env.getOrElse("PICTURES_DIRECTORY", sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not set"))))
    val base = sys.env.getOrElse("URL_UTILS", "")
    val pictures = Option(directory.listFiles()).toSeq.flatten
      .filter(f => f.isFile && f.getName.startsWith(code + "_") && pictureExtensions.contains(f.getName.split('.').last.toLowerCase))
      .sortBy(_.getName)
    Json.toJson(pictures.map(f => Json.obj("name" -> f.getName, "url" -> ((if (base.endsWith("/") || base.isEmpty) base else base + "/") + f.getName),
      "updateDate" -> f.lastModified()))).toString
  }

  def compressPicture(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val name = (message \ "name").as[String]
    val tx = (message \ "tx").as[Double]
    val directory = new File(sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not set")))
    val source = new File(directory, name)
    val image = Option(ImageIO.read(source)).getOrElse(throw new Exception("Not a picture : " + source))
    val dot = source.getName.lastIndexOf('.')
    val extension = if (dot > 0) source.getName.substring(dot + 1) else "png"
    val baseName = if (dot > 0) source.getName.substring(0, dot) else source.getName
    val width = math.max(1, math.round(image.getWidth * tx).toInt)
    val height = math.max(1, math.round(image.getHeight * tx).toInt)
    // JPEG has no alpha channel.
    val alpha = image.getColorModel.hasAlpha && !Seq("jpg", "jpeg").contains(extension.toLowerCase)
    val scaled = new BufferedImage(width, height, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    val graphics = scaled.createGraphics()
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    graphics.drawImage(image, 0, 0, width, height, null)
    graphics.dispose()
    val target = new File(source.getParentFile, (baseName + "_" + tx + "." + extension).replace(" ", "_"))
    if (!ImageIO.write(scaled, extension, target)) throw new Exception("No writer for " + extension)
    val relative = directory.toPath.toAbsolutePath.normalize.relativize(target.toPath.toAbsolutePath.normalize).toString
    val base = sys.env.getOrElse("APPLICATION_URL", "https://picture-server.example")
    Json.toJson((if (base.endsWith("/")) base else base + "/") + relative).toString
  }

  def main(args: Array[String]): Unit = {
    println("File service listening on " + FileRouting.FILE_GET_URL_COMPRESS_PICTURE)
    Thread.currentThread().join()
  }
}
