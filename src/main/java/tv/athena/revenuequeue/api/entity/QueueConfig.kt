/*
 * Bundles the debug flag, per-type queue configs and optional exclusive-type ordering.
 */
package tv.athena.revenuequeue.api.entity

data class QueueConfig(
    val debugMode: Boolean,
    val typeConfigList: List<TypeConfig>,
    val exclusiveTypes: ExclusiveTypes? = null
)
