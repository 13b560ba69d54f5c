/*
 * Lets queue entries expose an integer priority used to order them.
 */
package tv.athena.revenuequeue.api.entity

interface IPriorityData {
    /**
     * @description 返回对象优先级,数字越小优先级越高
     */
    fun priority(): Int
}
