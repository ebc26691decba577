// Stand-in for the maker's library, written from this project's calls: the bound of Module's type parameter.
package fr.aquasys.rabbitmq.api

trait Model
