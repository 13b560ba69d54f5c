/*
 * Callback that pollItem(condition) passes to loopAndRemove; ifDataSatisfy returns true for the
 * item it keeps as the result.
 */
package tv.athena.revenuequeue.queuemanager.queuewrapper

import tv.athena.revenuequeue.api.entity.IPriorityData

fun interface LoopCallback {
    fun ifDataSatisfy(data: IPriorityData): Boolean
}
