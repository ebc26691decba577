// Stand-in for the maker's library, written from this project's calls: options of an RPC handler (none are used).
package fr.aquasys.rabbitmq.api

class AquaparcOptions
