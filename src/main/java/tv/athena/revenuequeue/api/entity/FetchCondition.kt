package tv.athena.revenuequeue.api.entity

import tv.athena.revenuequeue.api.constant.DEFAULT_TARGET_SLOT
import tv.athena.revenuequeue.api.constant.ID_INVALID

/**
 * @description 出队条件
 * @param [type] 取对应 type 的队列
 * @param [slotIndex] 指定对应槽位
 * @param [combineId] 要取合并类任务的 combineId
 */
data class FetchCondition(
    val type: Int,
    val slotIndex: Int = DEFAULT_TARGET_SLOT,
    val combineId: String = ID_INVALID
)
