/*
 * Wraps a payload with its dispatch type and the scheduling settings a queue reads: priority,
 * discard flag, target slot, combine id and interrupt mode. The _2 setters return the same Item so
 * calls can be chained. setPriority_2 clamps its input so that it can never produce 0, which
 * leaves the interrupt setting as the only setter path to PRIORITY_HIGH. Items merged under one
 * combine id go into a list that is guarded by a private lock.
 */
package tv.athena.revenuequeue.api.entity

import java.util.LinkedList
import tv.athena.revenuequeue.api.constant.DEFAULT_CAN_DISCARD
import tv.athena.revenuequeue.api.constant.DEFAULT_PRIORITY
import tv.athena.revenuequeue.api.constant.DEFAULT_TARGET_SLOT
import tv.athena.revenuequeue.api.constant.ID_INVALID
import tv.athena.revenuequeue.api.constant.INTERRUPT_NONE
import tv.athena.revenuequeue.api.constant.INTERRUPT_TYPE_SELF
import tv.athena.revenuequeue.api.constant.PRIORITY_HIGH
import tv.athena.revenuequeue.api.constant.PRIORITY_LOW
import tv.athena.revenuequeue.api.constant.TYPE_DEFAULT

class Item<T>(
    val payload: T,
    /**
     * @description 业务 type，用于队列分发
     */
    val type: Int = TYPE_DEFAULT,
) : IPriorityData {

    /**
     * @description Item 当前状态
     */
    var state: ItemState = ItemState.INIT
        /**
         * Outside code can change the state only through updateState.
         */
        private set

    /**
     * @description 是否可以丢弃
     */
    var canDiscard = DEFAULT_CAN_DISCARD

    /**
     * @description 绑定的槽位
     */
    var targetSlot = DEFAULT_TARGET_SLOT

    /**
     * @description 合并任务的 id
     */
    var combineId: String = ID_INVALID

    /**
     * @description 定义优先级，数字越小优先级越高
     */
    var priority = DEFAULT_PRIORITY

    /**
     * @description 打断类型所需
     */
    var interruptType = INTERRUPT_NONE

    /**
     * Created on the first addCombineItem call; the helper methods below touch it only while
     * holding combineListLock.
     */
    var combineItemList: LinkedList<Item<T>>? = null

    private val combineListLock = Any()

    override fun priority() = priority

    /**
     * A null argument or the current state leaves the item unchanged; no ItemState order is
     * checked, so any state may replace any other.
     */
    fun updateState(state: ItemState?) {
        state?.let {
            if (state != this.state) {
                this.state = state
            }
        }
    }

    // INTERRUPT_TYPE_SELF 时同时把优先级设为最高
    fun setInterruptType_2(interruptType: Int): Item<T> {
        this.interruptType = interruptType
        // Turning on self-interrupt lifts priority to PRIORITY_HIGH (0); setting INTERRUPT_NONE
        // later does not restore the earlier priority.
        if (this.interruptType == INTERRUPT_TYPE_SELF) {
            priority = PRIORITY_HIGH
        }
        return this
    }

    fun setCanDiscard_2(canDiscard: Boolean): Item<T> {
        this.canDiscard = canDiscard
        return this
    }

    fun setTargetSlot_2(targetSlot: Int): Item<T> {
        this.targetSlot = targetSlot
        return this
    }

    // INTERRUPT_TYPE_SELF 时优先级固定为最高
    fun setPriority_2(priority: Int): Item<T> {
        this.priority = checkPriority(priority)
        if (interruptType == INTERRUPT_TYPE_SELF) {
            this.priority = PRIORITY_HIGH
        }
        return this
    }

    fun setCombineId_2(combineId: String?): Item<T> {
        // A null id keeps the current combineId.
        combineId?.let {
            this.combineId = combineId
        }
        return this
    }

    /**
     * @description 从合并任务链表中取一个元素
     */
    fun pollCombineItem() = synchronized(combineListLock) {
        // Removes the head, so merged items come out in the order they were added; null when the
        // list was never created or is empty.
        combineItemList?.poll()
    }

    /**
     * @description 是否有合并实体
     */
    fun hasLinkedCombineItem() = synchronized(combineListLock) {
        // False when the list was never created.
        !(combineItemList?.isEmpty() ?: true)
    }

    /**
     * @description 添加合并实体到链表尾
     */
    fun addCombineItem(item: Item<T>) {
        synchronized(combineListLock) {
            if (combineItemList == null) {
                combineItemList = LinkedList()
            }
            combineItemList?.add(item)
        }
    }

    /**
     * Clamps into 1..100: e.g. 250 becomes 100, 0 or -5 become 1, and 42 stays 42.
     */
    private fun checkPriority(inputPriority: Int): Int {
        var ret = inputPriority
        if (inputPriority > PRIORITY_LOW) {
            ret = PRIORITY_LOW
        }
        if (inputPriority <= PRIORITY_HIGH) {
            ret = PRIORITY_HIGH + 1
        }
        return ret
    }

    override fun toString(): String {
        // The combine list size prints as -1 when the list was never created.
        return "Item(" +
            "payload=$payload, " +
            "type=$type, " +
            "state=$state, " +
            "canDiscard=$canDiscard, " +
            "targetSlot=$targetSlot, " +
            "combineId='$combineId', " +
            "priority=$priority, " +
            "interruptType=$interruptType, " +
            "combineItemList size=${combineItemList?.size ?: -1}, " +
            "combineListLock=$combineListLock" +
            ")"
    }
}
