// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import java.io.File
import java.nio.file.{Files, Paths}

import fr.aquasys.rabbitmq.util.LogUtil

import scala.sys.process._

object FileUtil {
  /** The path with a leading and a trailing "/". */
  def toPath(path: String): String = {
    val start = if (path.startsWith("/")) path else "/" + path
    if (start.endsWith("/")) start else start + "/"
  }

  def createDir(path: String): Boolean = new File(path).mkdirs()

  /** Removes the file, or the folder with all it holds. */
  def rmFiles(path: String): Unit = {
    def rm(f: File): Unit = {
      Option(f.listFiles()).foreach(_.foreach(rm))
      f.delete()
    }
    rm(new File(path))
  }

  def writeFile(path: String, content: String): Unit = Files.write(Paths.get(path), content.getBytes("UTF-8"))

  def readFileToByteArray(path: String): Array[Byte] = Files.readAllBytes(Paths.get(path))

  /** Runs the commands one after the other in a shell script in dir; a command that fails stops the script, logged. */
  def runCMDInScript(dir: String, commands: Seq[String], logUtil: LogUtil = new LogUtil): Int = {
    val script = File.createTempFile("cmd", ".sh")
    try {
      Files.write(script.toPath, ("set -e\n" + commands.mkString("\n") + "\n").getBytes("UTF-8"))
      val out = new StringBuilder
      val code = Process(Seq("sh", script.getPath), new File(dir)) ! ProcessLogger(l => out.append(l).append('\n'), l => out.append(l).append('\n'))
      if (code != 0) logUtil.error(s"Commands failed in $dir (exit $code): ${commands.mkString(" ; ")}\n$out")
      code
    } finally script.delete()
  }
}
