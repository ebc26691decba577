/*
 * Reads, edits and removes rows of the contacts table through Anorm, and manages the references
 * other tables hold to a contact code. Each public method borrows a connection from the injected
 * Play Database for the length of its block; delete, replace, getCountDelete, purge and exists run
 * their statements inside withTransaction, so a group of statements commits together or rolls back
 * on an exception. The referencing tables are piezometres, pluviometres, qualitometres,
 * stations_hydro, their four intervenant link tables, utilisateurs, and three contact role columns
 * of qualitometres_points_operations. purge ties these together: exists picks the unreferenced
 * codes, then delete removes each one.
 */
package dao

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import dao.itf.ContactDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

/**
 * The Database and LogUtil are injected as implicits; logUtil is only used by purge to report how
 * many codes it found and how many it will delete.
 */
class AnormContactDao @Inject()(implicit database: Database, logUtil: LogUtil) extends ContactDao {

		override def get(code: Int) : Option[Contact] = {
			database.withConnection { implicit c =>
				// The interpolated code is already bound as a parameter; singleOpt gives None when
				// no row matches and fails if more than one row has this code.
				SQL"select * from contacts where codecontact=$code"
					.on('code -> code)
					.as(Contact.parser.singleOpt)
			}
		}
		
		override def getAll() : Seq[Contact] = {
			database.withConnection { implicit c =>
				SQL"select * from contacts"
					.as(Contact.parser.*)
			}
		}

		override def getCount() : Int = {
			database.withConnection { implicit c =>
				// Counts non-null codecontact values, so a row with a null code is not included.
				SQL"select count(codecontact) from contacts"
					.as(scalar[Int].single)
			}
		}
		
		override def update(contact: Contact) : Int = {
				database.withConnection { implicit c =>
		    // Overwrites all fifteen columns from the given contact, so any field left empty in
		    // the object replaces the stored value. The result is the number of rows changed,
		    // which is 0 when contact.id matches no row.
		    SQL"""
           update contacts set
           nom = ${contact.name},
           adresse = ${contact.address},
           codepostal = ${contact.postalBox},
           codecommune = ${contact.cityCode},
           telephone = ${contact.phoneTel},
           fax = ${contact.fax},
           comptebancaire = ${contact.bankCode},
           telbureau = ${contact.desktopTel},
           telportable = ${contact.mobile},
           email = ${contact.email},
           raisonsocial = ${contact.socialReason},
           titre = ${contact.title},
           telephone2 = ${contact.phoneTelSecond},
           commentaire = ${contact.comment},
           codecedex = ${contact.cedexCode}
           where codecontact = ${contact.id}""".executeUpdate()
		   }
		}
		
		override def delete(code:Int) : Int = {
		  // Every reference is cleared before the contact row goes, and the transaction means a
		  // failure partway leaves both the references and the contact untouched.
		  database.withTransaction { implicit c =>
		              
            SQL"UPDATE piezometres set codecontact=null WHERE codecontact=$code".executeUpdate()
            SQL"UPDATE pluviometres set codecontact=null WHERE codecontact=$code".executeUpdate()
            SQL"UPDATE qualitometres set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()
            SQL"UPDATE stations_hydro set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    

            SQL"UPDATE lien_piezo_intervenants set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    
            SQL"UPDATE lien_pluvio_intervenants set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    
            SQL"UPDATE lien_qualito_intervenants set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    
            SQL"UPDATE lien_hydro_intervenants set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    
    
            SQL"UPDATE utilisateurs set codecontact=null WHERE codecontact=${code.toDouble}".executeUpdate()    
                
            // Each of the three role columns is cleared by its own statement, so a row naming the
            // contact in several roles loses each of them.
            SQL"UPDATE qualitometres_points_operations set contactproducteur=null WHERE contactproducteur=${code.toDouble}".executeUpdate()       
            SQL"UPDATE qualitometres_points_operations set contactpreleveur=null WHERE contactpreleveur=${code.toDouble}".executeUpdate()       
              SQL"UPDATE qualitometres_points_operations set contactdeterminateur=null WHERE contactdeterminateur=${code.toDouble}".executeUpdate() 
    
    
            // Only this statement's count is returned: 1 or more when the contact existed, 0
            // otherwise, whatever the earlier updates changed.
            SQL"DELETE FROM contacts WHERE codecontact=${code.toDouble}".executeUpdate() 
          }
		
		}

		override def getCountDelete(code:Int) : Int = {
		  // Adds up the references that delete would clear, across the same twelve places, in the
		  // same order.
		  database.withTransaction { implicit c =>
		    var nbTotal = 0
		              
            nbTotal += SQL"SELECT count(codepiezometre) FROM piezometres WHERE codecontact=$code"
                .as(scalar[Int].single)
            nbTotal +=SQL"SELECT count(codepluviometre) FROM pluviometres WHERE codecontact=$code"
                .as(scalar[Int].single)
            nbTotal +=SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
            nbTotal +=SQL"SELECT count(codestation) FROM stations_hydro WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
 
           nbTotal +=SQL"SELECT count(codecontact) FROM lien_piezo_intervenants WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
            nbTotal +=SQL"SELECT count(codecontact) FROM lien_pluvio_intervenants WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
            nbTotal +=SQL"SELECT count(codecontact) FROM lien_qualito_intervenants WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
           nbTotal +=SQL"SELECT count(codecontact) FROM lien_hydro_intervenants WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)
    
           nbTotal +=SQL"SELECT count(codecontact) FROM utilisateurs WHERE codecontact=${code.toDouble}"
                .as(scalar[Int].single)  
                
          // The three role columns are counted separately, so a point operation naming the contact
          // as both producer and sampler adds 2, while exists counts that row once.
          nbTotal +=SQL"SELECT count(codequalitometre) FROM qualitometres_points_operations WHERE contactproducteur=${code.toDouble}"
                .as(scalar[Int].single)      
          nbTotal +=SQL"SELECT count(codequalitometre) FROM qualitometres_points_operations WHERE contactpreleveur=${code.toDouble}"
                .as(scalar[Int].single)       
          nbTotal +=SQL"SELECT count(codequalitometre) FROM qualitometres_points_operations WHERE contactdeterminateur=${code.toDouble}"
                .as(scalar[Int].single) 
            nbTotal       
          }
		
		}
		
		override def purge() : Int = {
		  database.withTransaction { implicit c =>
		    // Collects every distinct code first, then filters it in memory, which takes one
		    // exists call per code.
		    val listOfCodes : Seq[Int] = SQL"SELECT DISTINCT codecontact FROM contacts".as(int("codecontact") *)
		    logUtil.info(s"Found ${listOfCodes.size} contacts")
		    val listOfFinaleCodes = listOfCodes.filter(x => !exists(x))
		    logUtil.info(s"Found ${listOfFinaleCodes.size} contacts to delete")
		    // Each delete opens its own withTransaction block. For these codes exists found no
		    // reference, so the twelve unlinking updates match no rows and only the final DELETE
		    // removes anything.
		    listOfFinaleCodes.foreach(x => delete(x))
            // The result is the number of codes chosen, not the number of rows the deletes
            // reported.
            listOfFinaleCodes.size
          }
		
		}

		// True as soon as the contact is referenced by a station, a link, a user or a point operation
		private def exists(code:Int): Boolean = {
          database.withTransaction { implicit c =>
            var total = 0
            // The checks stop early: once a count is non-zero, every later if is skipped. For
            // example, a contact used by one piezometer runs only this query and returns true. A
            // missing row reads as 0.
            total = SQL"SELECT COUNT(codepiezometre) FROM piezometres WHERE codecontact=$code".as(scalar[Int].singleOpt).getOrElse(0)
			if (total == 0) {
				total = SQL"SELECT COUNT(codepluviometre) FROM pluviometres WHERE codecontact=$code".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codequalitometre) FROM qualitometres WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codestation) FROM stations_hydro WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}

			if (total == 0) {
				total = SQL"SELECT COUNT(codecontact) FROM lien_piezo_intervenants WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codecontact) FROM lien_pluvio_intervenants WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codecontact) FROM lien_qualito_intervenants WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codecontact) FROM lien_hydro_intervenants WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				total = SQL"SELECT COUNT(codecontact) FROM utilisateurs WHERE codecontact=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			if (total == 0) {
				// One query covers all three role columns, so a row that names the contact in
				// several roles counts once here.
				total = SQL"SELECT COUNT(codequalitometre) FROM qualitometres_points_operations WHERE contactproducteur=${code.toDouble} or contactpreleveur=${code.toDouble} or contactdeterminateur=${code.toDouble}".as(scalar[Int].singleOpt).getOrElse(0)
			}
			total > 0
		  }
		}

		/**
		 * Moves every reference from code to newCode in the same twelve places that delete clears;
		 * the contacts table itself is not changed and the old contact stays.
		 */
		override def replace(code:Int, newCode:Int) : Int = {
		  database.withTransaction { implicit c =>
		    // Sums the rows each update changed; for example, a contact on 2 piezometers and 1
		    // user gives 3.
		    var nbTotal = 0
            nbTotal += SQL"UPDATE piezometres set codecontact=$newCode WHERE codecontact=$code".executeUpdate()
            nbTotal += SQL"UPDATE pluviometres set codecontact=$newCode WHERE codecontact=$code".executeUpdate()
            nbTotal += SQL"UPDATE qualitometres set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()
            nbTotal += SQL"UPDATE stations_hydro set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    

            nbTotal += SQL"UPDATE lien_piezo_intervenants set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    
            nbTotal += SQL"UPDATE lien_pluvio_intervenants set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    
            nbTotal += SQL"UPDATE lien_qualito_intervenants set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    
            nbTotal += SQL"UPDATE lien_hydro_intervenants set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    
    
            nbTotal += SQL"UPDATE utilisateurs set codecontact=${newCode.toDouble} WHERE codecontact=${code.toDouble}".executeUpdate()    
                
            // A point operation naming the old contact in two roles is changed by two statements
            // and counts twice in the total.
            nbTotal += SQL"UPDATE qualitometres_points_operations set contactproducteur=${newCode.toDouble} WHERE contactproducteur=${code.toDouble}".executeUpdate()       
            nbTotal += SQL"UPDATE qualitometres_points_operations set contactpreleveur=${newCode.toDouble} WHERE contactpreleveur=${code.toDouble}".executeUpdate()       
            nbTotal += SQL"UPDATE qualitometres_points_operations set contactdeterminateur=${newCode.toDouble} WHERE contactdeterminateur=${code.toDouble}".executeUpdate() 
            nbTotal
          }
		}

}
