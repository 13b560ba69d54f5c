/*
 * Runs the README example of a one-slot "gift" queue. A listener prints each callback and reports
 * shown items as consumed. Three items are enqueued: a car with priority 10, then two roses that
 * share one combine id. The test then moves the Robolectric main looper forward until three items
 * have been shown, or until ten seconds of wall time pass, and then uninitializes the queue.
 */
package tv.athena.revenuequeue

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.entity.TypeConfig
import tv.athena.revenuequeue.api.helper.CombineIdMaker
import tv.athena.revenuequeue.api.listener.IItemListener

/**
 * The README's example, left out of the suite: `mvn -q test -Dtest=QueueExample`.
 */
@RunWith(RobolectricTestRunner::class)
class QueueExample {

    @Test
    fun run() {
        val queue = QueueService.createItemQueue<String>()
        val gift = TypeConfig(
            type = 1, typeName = "gift", typeSlotCount = 1, typeQueueCapacity = 50,
            autoExpansion = false, updateIntervalMillis = 300L
        )
        queue.init(QueueConfig(debugMode = false, typeConfigList = listOf(gift)))

        // Counts onNextItem and onUpdateItem calls, one expected per enqueued item, and ends the
        // idle loop below at three.
        var shown = 0
        queue.addItemListener(object : IItemListener<String> {
            override fun onNextItem(item: Item<String>) = show("onNextItem", item)
            override fun onUpdateItem(item: Item<String>) = show("onUpdateItem", item)
            override fun onInterruptItem(item: Item<String>) = println("onInterruptItem ${item.payload}")
            override fun onStopConsume(item: Item<String>) = println("onStopConsume ${item.payload}")
            override fun onItemTimeout(item: Item<String>) = println("onItemTimeout ${item.payload}")

            private fun show(stage: String, item: Item<String>) {
                println("$stage ${item.payload}")
                shown++
                // A real view reports the item when its animation ends; a combo ends with its
                // last merged item.
                if (!item.hasLinkedCombineItem()) {
                    queue.onItemHasConsumed(item)
                }
            }
        })

        // Both rose items carry this one id, so the second should reach the listener as an update
        // of the first rather than as a new item.
        val combineId = CombineIdMaker.makeCombineId(1L, 2L, "rose", 3000L)
        queue.enqueueItem(Item("car", 1).setPriority_2(10))
        queue.enqueueItem(Item("rose x1", 1).setCombineId_2(combineId))
        queue.enqueueItem(Item("rose x2", 1).setCombineId_2(combineId))

        // Callbacks come on the main looper, which Robolectric runs only when it is idled.
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass moves the Robolectric clock 50 ms, so the 300 ms update interval takes about
        // six passes; the wall-clock deadline ends the example instead of hanging if a callback
        // never comes.
        while (shown < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(1)
        }
        // Runs whether the loop ended at three shown items or at the deadline.
        queue.unInit()
    }
}
