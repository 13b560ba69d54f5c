/*
 * Callback interface that receives items one at a time through onItem.
 */
package tv.athena.revenuequeue.api.listener

import tv.athena.revenuequeue.api.entity.Item

interface ItemLoopListener<T> {
    fun onItem(item: Item<T>)
}
