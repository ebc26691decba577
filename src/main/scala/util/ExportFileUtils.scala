package util

import java.io.File

import constants.StationTypeConstants
import fr.aquasys.utils.FileUtil

/**
  * Centralise les méthodes d'accès aux fichiers et aux dossiers du projet.
  */
object ExportFileUtils {

  // URLs des images
  val urlPictures: String = "URL_UTILS"

  // Dossier des images en local
  val dirPicturesEnv: String = "PICTURES_DIRECTORY"

  // Suffixe de nommage des cartes de station
  val map_suffix: String = "_carte"

  // Suffixe de nommage des sites
  val site_suffix: String = "_site"

  // Formats d'images acceptés
  val picturesExtensions: Seq[String] = Seq(
    ".jpg", ".JPG",
    ".jpeg", ".JPEG",
    ".png", ".PNG",
    ".gif", ".GIF",
    ".img", ".IMG",
    ".jpe", ".JPE",
    ".bmp", ".BMP",
    ".tif", ".TIF"
  )

  /**
    * Récupère le fichier correspondant à une analyse.
    *
    * @param modelName   Nom du modèle
    * @param stationType Type de station (qualitométrie, pluviométrie...)
    *
    * @return Fichier de la base de données
    */
  def getModelFile(modelName: String, stationType: String): Option[File] = {

    val envDirectory = System.getenv("MODELS_DIRECTORY")
    val directoryName =
      if (envDirectory == null)
        localRessource("/testFiles/")
      else {
        // The input is lowercased, so only lowercase case values can ever match.
        val localDirectory = stationType.toLowerCase() match {
          case StationTypeConstants.STATION_TYPE_PIEZOMETER => "PIEZOMETRIE/"
          case StationTypeConstants.STATION_TYPE_QUALITOMETER => "QUALITE/"
          case StationTypeConstants.STATION_TYPE_PLUVIOMETER => "PLUVIOMETRIE/"
          case StationTypeConstants.STATION_TYPE_HYDROMETER => "HYDROMETRIE/"
          case StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH => "QUALITE/BILANS/"
          case "agrideclaration" => "AGRI/DECLARATIONS/"
          case "agrisynthese" => "AGRI/SYNTHESES/"
          case "agrinotification" => "AGRI/NOTIFICATIONS/"
          // Unknown types fall back to the models root. The root is concatenated without a
          // separator, so MODELS_DIRECTORY must end with "/".
          case _ => ""
        }
        envDirectory + localDirectory
      }

    println(directoryName)
    println(modelName)
    getFile(directoryName, modelName)
  }

  /**
    * Récupère le dossier temporaire d'export, en le créant si besoin.
    *
    * @return Nom du dossier
    */
  def getTmpExportDirectoryName(): String =
    System.getenv("EXPORT_DIRECTORY") match {
      case null => localRessource("/testFiles/resultZip/")
      case _ =>
        // The tmp directory is created before its path is returned.
        FileUtil.createDir(System.getenv("EXPORT_DIRECTORY") + "/tmp")
        System.getenv("EXPORT_DIRECTORY") + "/tmp"
    }

  /**
    * Récupère un fichier docx de résultat.
    *
    * @param outputFileName Nom du fichier de sortie
    * @param extension Extension du fichier
    *
    * @return Fichier docx
    */
  def getResultFile(outputFileName: String, extension: String = ".docx"): Option[File] =
    getFile(getExportDirectoryName, outputFileName + extension)

  /**
    * Création d'un fichier temporaire d'export docx.
    *
    * @param fileName Nom du fichier
    * @param extension Extension du fichier
    *
    * @return Fichier
    */
  def createTmpFile(fileName: String, extension: String = ".docx"): File =
    // .get throws when getFile returns None. For example, "rapport" becomes "rapport.tmp.docx" in
    // the export directory.
    getFile(getExportDirectoryName, fileName + ".tmp" + extension).get

  /**
    * Récupère le dossier de génération des exports d'analyse.
    *
    * @return Nom du dossier.
    */
  def getExportDirectoryName: String =
    if (System.getenv("EXPORT_DIRECTORY") != null)
      System.getenv("EXPORT_DIRECTORY")
    else localRessource("/testFiles/resultExport/")

  /**
    * Récupère le nom du dossier en fonction du nom.
    *
    * @param name Nom du dossier
    * @return Chemin absolu du dossier
    */
  def localRessource(name: String): String =
    // The path resolves against the working directory. For example, "/testFiles/" gives
    // "<cwd>/conf/testFiles/".
    new File("./conf/" + name).getCanonicalPath + "/"

  /**
    * Récupère un fichier en fonction du nom de fichier et du nom du dossier.
    * Le fichier est créé s'il n'existe pas encore.
    *
    * @param directoryName Nom du dossier
    * @param fileName      Nom du fichier
    * @return Option du fichier s'il existe
    */
  def getFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    if (!isInDirectory(directoryName, fileResult))
      None
    else {
      // A missing file is created empty here, so the result is None only when the path escapes the
      // directory or the file still does not exist.
      createFile(directoryName, fileName)
      if (fileResult.exists())
        Some(fileResult)
      else
        None
    }
  }

  /**
    * Vérifie que le fichier se trouve bien dans le dossier indiqué.
    *
    * @param directoryName Nom du dossier
    * @param file          Fichier
    * @return true si le fichier est contenu dans le dossier
    */
  private def isInDirectory(directoryName: String, file: File): Boolean = {
    val base = new File(directoryName + "/").getCanonicalFile.toPath
    val target = file.getCanonicalFile.toPath
    // Canonical paths resolve ".." and symlinks before comparing. Path.startsWith compares whole
    // components, so "/exp/tmpx" is not inside "/exp/tmp". The inequality rejects names that
    // resolve to the directory itself, such as "" or ".".
    target.startsWith(base) && target != base
  }

  /**
    * Création d'un fichier.
    *
    * @param directoryName Nom du dossier
    * @param fileName Nom du fichier
    *
    * @return Option du fichier
    */
  def createFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    if (!isInDirectory(directoryName, fileResult))
      None
    else if (!fileResult.exists()) {
      fileResult.createNewFile()
      // Some is returned only when this call created the file. An existing file also yields None.
      Option(fileResult)
    } else None
  }

}
