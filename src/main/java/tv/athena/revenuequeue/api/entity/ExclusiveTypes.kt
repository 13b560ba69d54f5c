/*
 * Holds an ordered array of mutually exclusive type tags and answers, for one type, which other
 * listed tags exist or rank above it. setExclusiveTypes must run first; until then every query
 * returns null.
 */
package tv.athena.revenuequeue.api.entity

import tv.athena.revenuequeue.api.log.QLog

class ExclusiveTypes {
    private var typeArray: Array<Int>? = null

    fun getExclusiveTypes() = typeArray

    /**
     * @param [types] 参与互斥型任务的类型标签,按显示优先级从高到低排序,index 低的优先级高
     */
    fun setExclusiveTypes(vararg types: Int) {
        QLog.i(TAG, "setExclusiveTypes:$types")
        // Replaces any earlier array on each call, copying the given tags in their original order.
        typeArray = Array(types.size) {
            -1
        }
        types.forEachIndexed { index, type ->
            typeArray!![index] = type
        }
    }

    fun getOtherTypes(type: Int): List<Int>? {
        // Null if the type is not listed; every copy of the type is removed, e.g. [3,5,3] queried
        // with 3 gives [5].
        return typeArray?.takeIf { it.contains(type) }?.filter { type != it }
    }

    /**
     * Null when type is absent or first; e.g. [3,5,7] with type 7 gives [3,5].
     */
    fun getHigherTypes(type: Int): List<Int>? {
        val index = typeArray?.let {
            if (it.contains(type)) {
                it.indexOfFirst { element ->
                    element == type
                }
            } else {
                return null
            }
        } ?: return null

        if (index > 0) {
            return typeArray?.slice(0 until index)
        }
        return null
    }

    override fun toString(): String {
        return "ExclusiveTypes(typeArray=${typeArray?.contentToString()})"
    }

    companion object {
        const val TAG = "ExclusiveTypes"
    }
}
