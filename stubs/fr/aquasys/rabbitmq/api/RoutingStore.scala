// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  /** The direct exchange on which RPC requests are published, one routing key a handler. */
  val RPC_EXCHANGE = "rpc"
  /** The topic exchange of jobs and notifications. */
  val TOPIC_EXCHANGE = "topic"
}
