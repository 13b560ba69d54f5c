/*
 * Hands out combine ids that group repeated gifts from one sender to one receiver with one gift
 * id, keeping the current id for each key in a shared map. makeCombineId reuses a stored id when
 * merging is enabled. cleanCombineId drops the entry once the item is consumed, so the next gift
 * starts a fresh id.
 */
package tv.athena.revenuequeue.api.helper

import tv.athena.revenuequeue.api.constant.ID_INVALID
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.log.QLog

/**
 * 合并id生成器
 */
object CombineIdMaker {

    const val TAG = "CombineIdMaker"

    /**
     * key: fromUid_toUid_giftId
     * value: combineId#startTime
     */
    private val combineIdMap = mutableMapOf<String, String>()

    fun makeCombineId(fromUid: Long, toUid: Long, giftId: String, intervalTime: Long): String? {
        // Example: fromUid 1, toUid 2 and giftId "g" give the key "1_2_g", and a new id looks like
        // "1_2_g#<current millis>".
        val combineIdKey = "${fromUid}_${toUid}_$giftId"
        // With an intervalTime of zero or below, every call makes a new id and overwrites the
        // stored one.
        return if (intervalTime <= 0) {
            // 不支持合并的直接创建
            createCombineId(combineIdKey)
        } else {

            val ret = combineIdMap[combineIdKey] ?: ID_INVALID
            if (ret == ID_INVALID) {
                // 刚开始没有
                createCombineId(combineIdKey)
            } else {
                // 已经有了
                ret
            }
        }
    }

    /**
     * 队列item消耗完成后，这里清除指定item的合并id，使下一个gift进来时重建一个合并id
     */
    fun <T> cleanCombineId(item: Item<T>) {
        val combineValue = item.combineId
        if (combineValue == ID_INVALID) {
            return
        }
        // The map key is the text before the first '#', matching the format written by
        // createCombineId.
        val index = combineValue.indexOf("#")
        if (index == -1) {
            return
        }

        val combineKey = combineValue.substring(0, index)
        val removed = combineIdMap.remove(combineKey)
        QLog.i(TAG, "cleanCombineId removed:$removed, value:$combineIdMap")
    }

    /**
     * 创建一个合并id
     * 格式：from_to_giftId#startTime
     */
    private fun createCombineId(combineIdKey: String): String {
        val curTime = System.currentTimeMillis()
        val ret = "$combineIdKey#$curTime"
        combineIdMap[combineIdKey] = ret
        return ret
    }

}
