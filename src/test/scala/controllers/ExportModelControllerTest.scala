/*
 * Calls ExportModelController directly. One test checks which model files are listed for each
 * station type folder. The other compiles a small Jasper report, fills it from JSON and checks
 * that the PDF it writes holds the field's text.
 */
package controllers

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.zip.InflaterInputStream

import net.sf.jasperreports.engine.JasperCompileManager
import net.sf.jasperreports.engine.util.JRSaver
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import testutil.TestApp

class ExportModelControllerTest {
  private val controller = TestApp.instance[ExportModelController]

  @Test def listsTheFilesOfTheStationTypeFolder(): Unit = {
    val models = TestApp.directory("MODELS_DIRECTORY")
    new File(models, "PIEZOMETRIE/old").mkdirs()
    new File(models, "PIEZOMETRIE/fiche.xlsx").createNewFile()
    new File(models, "root.docx").createNewFile()
    def list(stationType: String) = Json.parse(controller.getModelFilesByType(Json.obj("stationType" -> stationType), Map(), "", ""))
    // piezometry maps to the PIEZOMETRIE folder, and its old subfolder is not listed.
    assertEquals(Json.arr("fiche.xlsx"), list("piezometry"))
    // An unknown type lists the files of the root folder; quality, whose folder is missing, gives
    // an empty array, and so does a message without stationType.
    assertEquals(Json.arr("root.docx"), list("unknown"))
    assertEquals(Json.arr(), list("quality"))
    assertEquals(Json.arr(), Json.parse(controller.getModelFilesByType(Json.obj(), Map(), "", "")))
  }

  @Test def fillsTheJasperReportWithTheJson(): Unit = {
    val dir = TestApp.directory("EXPORT_DIRECTORY")
    val jrxml = """<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="station" pageWidth="595"
      pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
      <field name="name" class="java.lang.String"><fieldDescription>name</fieldDescription></field>
      <detail><band height="20"><textField><reportElement x="0" y="0" width="300" height="20"/>
      <textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField></band></detail></jasperReport>"""
    val jasper = new File(dir, "station.jasper").getPath
    // The report is compiled from the jrxml and saved as a .jasper file, whose path the handler
    // receives.
    JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes)), jasper)
    val out = new File(dir, "station.pdf").getPath
    // pdfJsonString is the data source: each object is one record, and the fieldDescription name
    // selects its name value.
    val answer = controller.generateModelPdf(Json.obj("pdfJsonString" -> """[{"name":"Forage du Moulin"}]""",
      "fileNameJasper" -> jasper, "outFile" -> out, "jobExecutionId" -> 5), Map(), "", "")
    assertEquals(Json.obj("targetPath" -> out), Json.parse(answer))
    val pdf = new String(Files.readAllBytes(new File(out).toPath), "ISO-8859-1")
    // ISO-8859-1 maps each byte to one char and back, so the first stream's bytes survive the
    // regex; that stream is zlib-compressed and is inflated to look for the Tj text operator.
    val page = "(?s)stream\r?\n(.*?)endstream".r.findFirstMatchIn(pdf).get.group(1).getBytes("ISO-8859-1")
    assertTrue(pdf.startsWith("%PDF"))
    assertTrue(new String(new InflaterInputStream(new ByteArrayInputStream(page)).readAllBytes()).contains("(Forage du Moulin)Tj"))
  }
}
