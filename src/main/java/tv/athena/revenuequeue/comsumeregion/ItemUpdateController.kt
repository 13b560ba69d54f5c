/*
 * Feeds merged updates for one item on a timer. On each tick it takes the next combined item from
 * itemWithLinkedList under a lock and passes it to the callback, or calls onUpdateNoMore when none
 * is left. The timer keeps ticking after onUpdateNoMore until stopUpdate is called.
 */
package tv.athena.revenuequeue.comsumeregion

import android.os.Handler
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.log.QLog

class ItemUpdateController<T>(val itemWithLinkedList: Item<T>, updateInterval:Long, handler: Handler?) {

    companion object{
        const val TAG = "ItemUpdateController"
    }

    private val timer: HandlerThreadTimer = HandlerThreadTimer(updateInterval, handler)
    private val lock = Any()

    fun startUpdate(callback: Callback<T>?){
        timer.setTagInfo(itemWithLinkedList.type, itemWithLinkedList.combineId)
        timer.startTimer(object : HandlerThreadTimer.Trigger{
            override fun onTrigger() {
                synchronized(lock) {
                    val item = itemWithLinkedList.pollCombineItem()
                    QLog.d(getTag(), "onTrigger: item:$item")

                    // onUpdateItem returns Unit, so the elvis branch runs only when the poll
                    // returned null or the callback is null, and in the second case it does
                    // nothing.
                    item?.let {
                        callback?.onUpdateItem(it)
                    } ?: callback?.onUpdateNoMore()
                }
            }

        })
    }


    fun hasStart() = timer.hasStart()

    fun stopUpdate(){
        QLog.i(getTag(), "stopUpdate")
        timer.stopTimer()
    }

    private fun getTag(): String {
        return "${TAG}_${itemWithLinkedList.type}_${itemWithLinkedList.combineId}"
    }

    interface Callback<T>{
        fun onUpdateItem(item: Item<T>)

        fun onUpdateNoMore()
    }

}
