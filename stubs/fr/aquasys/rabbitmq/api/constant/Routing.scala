// Stand-in for the maker's library, written from this project's calls: routing keys of this service and of those it calls.
package fr.aquasys.rabbitmq.api.constant

object ExportRouting {
  val EXPORT_MODEL_FILE_RPC = "export.rpc"
  val EXPORT_AEP_FILE = "export.aep.file"
  val EXPORT_MODEL_FILE = "export.model.file"
  val EXPORT_MODEL_FILE_RESEARCH = "export.model.file.research"
  val EXPORT_DATA = "export.data"
  val EXPORT_TOFILE = "export.tofile"
  val EXPORT_STATION_MODEL_JASPER = "export.station.model.jasper"
  val EXPORT_ZIP_DATA = "export.zip.data"
  val EXPORT_ZIP_JOB_FILES = "export.zip.job.files"
  val GET_ALL_MODELS_IN_ENVIRONMENT = "export.models.all"
  val EXPORT_HYDRO_OBS_CAMPAIGN = "export.hydro.obs.campaign"
  val GET_TYPE_MODELS_IN_ENVIRONMENT = "export.models.type"
  val EXPORT_MODEL_PDF = "export.model.pdf"
  val EXPORT_INSTALLATION_EDITION_RPC = "export.installation.edition"
  val EXPORT_PLANNING_ALNEBEX = "export.planning.alnebex"
  val CULTURE_EXPORT = "export.referencial.cultures"
  val MODE_CONDUITE_EXPORT = "export.referencial.driving.modes"
  val ZONE_EXPORT = "export.referencial.zones"
  val INDICATEURS_EXPORT = "export.referencial.indicators"
  val REGLES_ROTATION_EXPORT = "export.referencial.rotation.rules"
  val SCENARIOS_EXPORT_RESULT = "export.scenarios.result"
  val SCENARIOS_EXPORT_COMPARISON = "export.scenarios.comparison"
  val EXPORT_DECLARATION_EDITION_JSON_RPC = "export.declaration.edition.json"
  val EXPORT_DECLARATION_EDITION_FULL_JSON_RPC = "export.declaration.edition.full.json"
  val EXPORT_DECLARATION_EDITION_RPC = "export.declaration.edition"
  val EXPORT_DECLARATION_EDITION_FULL_RPC = "export.declaration.edition.full"
  val EXPORT_AGRI_SURVEY_NOTIFICATION_VOLUMES = "export.agri.survey.notification.volumes"
  val EXPORT_INSTALLATIONS_FULL = "export.installations.full"
  val EXPORT_STEP_BASINS = "export.step.basins"
  val EXPORT_CSV_RESEARCH_FULL = "export.csv.research.full"
  val EXPORT_AGENCY_SURVEY_ALL_READ = "export.agency.survey.all"
  val EXPORT_AGRI_SURVEY_USAGES_REAL = "export.agri.survey.usages.real"
  val EXPORT_AGRI_SURVEY_NO_USES = "export.agri.survey.no.uses"
  val EXPORT_AGRI_PAR_FULL = "export.agri.par.full"
  val EXPORT_AGRI_VOLUMES_HISTO = "export.agri.volumes.histo"
  val EXPORT_AGRI_EXPLOITATIONS_SERVICES = "export.agri.exploitations.services"
  val EXPORT_AGRI_SURVEY_CONTACTS = "export.agri.survey.contacts"
  val EXPORT_AGRI_SURVEY_CONSOS = "export.agri.survey.consos"
  val EXPORT_AGRI_SURVEY_CONSOS_ALL = "export.agri.survey.consos.all"
  val EXPORT_AGRI_EXPLOITATIONS_CONSOS = "export.agri.exploitations.consos"
  val EXPORT_CATCHMENT_EVOLUTIONS = "export.catchment.evolutions"
  /** The topic that ExportTmpController binds: it matches EXPORT_TMP_JOB and the scheduler's keys. */
  val EXPORT_TMP_TOPIC = "export.tmp.#"
  val EXPORT_TMP_JOB = "export.tmp.job"
  /** The jobs of the consumers that Module binds: {"jobExecutionId", "user"?, "parameters": the job's filter}. */
  val EXPORT_ZENNERA_JOB = "export.zennera.job"
  val EXPORT_LORVONOR_JOB = "export.lorvonor.job"
  /** The topic that ALNEBEXController binds: the COM_LABO request and the LABO_DEST file. */
  val EXPORT_ALNEBEX_TOPIC = "export.alnebex.#"
  val EXPORT_ALNEBEX_JOB = "export.alnebex.job"
  val EXPORT_ALNEBEX_RAI_JOB = "export.alnebex.rai.job"
  val EXPORT_OASIS_JOB = "export.oasis.job"
  /** The queue of PingController and its one routing key. */
  val EXPORT_PING_RPC = "export.ping.rpc"
  val EXPORT_PING = "export.ping"
}

object JobRouting {
  val JOB_EXECUTION_COMPLETE = "job.execution.complete"
}

object FileRouting {
  /** The queue of the file service (FileService). */
  val FILE_RPC_QUEUE = "file.rpc"
  val FILE_GET_URL_COMPRESS_PICTURE = "file.picture.compress.url"
  val FILE_GET_STATION_PICTURES = "file.station.pictures"
}

object QualityRouting {
  val QUALITOMETER_ID_READ = "quality.qualitometer.id.read"
  val QUALITOMETER_READ = "quality.qualitometer.read"
}

object ReferencialRouting {
  val CONTRIBUTOR_READ_ID = "referencial.contributor.id.read"
}

object StationRouting {
  val STATION_PIEZOMETER_ID_READ = "station.piezometer.id.read"
  val STATION_PIEZOMETER_READ = "station.piezometer.read"
}

object IAEauRouting {
  /** The queue of the IAEau service (IAEauService). */
  val IAEAU_RPC_QUEUE = "iaeau.rpc"
  /** Runs a model: {"model", "input", "user", "module", "jobExecutionId"}, answers the output datasets. */
  val IAEAU_CALL = "iaeau.model.call"
}
