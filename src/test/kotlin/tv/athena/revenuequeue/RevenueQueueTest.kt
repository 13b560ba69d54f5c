/*
 * Robolectric tests of the queue that QueueService builds. Each test starts the queue with its own
 * type configs and records every listener callback as "stage:payload" together with the
 * Robolectric uptime. It then idles the main looper in 10 ms steps until the expected callbacks
 * arrive. expect keeps a cursor, checked, into the recorded events, so each call verifies only the
 * callbacks since the previous one, in order and with nothing extra. tearDown uninitializes the
 * queue after every test. A few tests check ExclusiveTypes, CombineIdMaker and QLog directly.
 */
package tv.athena.revenuequeue

import android.os.Looper
import android.os.SystemClock
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.athena.revenuequeue.api.constant.INTERRUPT_TYPE_SELF
import tv.athena.revenuequeue.api.default_.defaultTypeConfig
import tv.athena.revenuequeue.api.entity.ExclusiveTypes
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.entity.TypeConfig
import tv.athena.revenuequeue.api.helper.CombineIdMaker
import tv.athena.revenuequeue.api.listener.IItemListener
import tv.athena.revenuequeue.api.log.IQueueLog
import tv.athena.revenuequeue.api.log.QLog

@RunWith(RobolectricTestRunner::class)
class RevenueQueueTest {

    /** Records each callback as "stage:payload", with the (Robolectric) clock it came at. */
    private open class Recorder : IItemListener<String> {
        /**
         * events and times grow together, so times[i] is the clock of events[i].
         */
        val events = mutableListOf<String>()
        val times = mutableListOf<Long>()

        private fun record(stage: String, item: Item<String>) {
            events += "$stage:${item.payload}"
            // Under Robolectric this clock advances only as the looper is idled, so the gaps
            // measured from it count idleFor steps, not wall time.
            times += SystemClock.uptimeMillis()
        }

        override fun onNextItem(item: Item<String>) = record("next", item)
        override fun onUpdateItem(item: Item<String>) = record("update", item)
        override fun onInterruptItem(item: Item<String>) = record("interrupt", item)
        override fun onStopConsume(item: Item<String>) = record("stop", item)
        override fun onItemTimeout(item: Item<String>) = record("timeout", item)
    }

    private val queue = QueueService.createItemQueue<String>()
    private val recorder = Recorder()
    /**
     * Number of events already verified by expect; JUnit builds a new instance for each test, so
     * it starts at 0 every time.
     */
    private var checked = 0

    @After
    fun tearDown() {
        queue.unInit()
    }

    private fun start(vararg types: TypeConfig, exclusiveTypes: ExclusiveTypes? = null) {
        queue.init(QueueConfig(false, types.toList(), exclusiveTypes))
        queue.addItemListener(recorder)
    }

    /**
     * The seventh argument defaults to Int.MAX_VALUE to keep timeouts out of reach. The timeout
     * test passes 3 and expects the timeout 3000–3999 ms after consuming, so the value reads as
     * seconds.
     */
    private fun type(type: Int, slots: Int = 1, interval: Long = 200L, timeOut: Int = Int.MAX_VALUE, capacity: Int = 10) =
        TypeConfig(type, "type$type", slots, capacity, false, interval, timeOut)

    private fun item(payload: String, type: Int = 1) = Item(payload, type)

    /** Idles the main looper, moving the clock 10 ms a step, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails the test after 10 s of wall time rather than looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }

    /** Waits for the next callbacks and checks they are exactly these, in this order. */
    private fun expect(vararg next: String) {
        // Waits for at least next.size new events, then compares the whole tail. Example: with
        // checked=2 and one expected event, it waits for size 3, and a size of 4 fails the test.
        waitUntil { recorder.events.size >= checked + next.size }
        assertEquals(next.toList(), recorder.events.subList(checked, recorder.events.size))
        checked += next.size
    }

    @Test
    fun enqueuedItemsFillFreeSlotsSmallestPriorityFirst() {
        start(type(1, slots = 2))
        val a = item("a").setPriority_2(50)
        val b = item("b").setPriority_2(50)
        queue.enqueueItem(a)
        queue.enqueueItem(b)
        expect("next:a", "next:b")
        val low = item("low").setPriority_2(80)
        val mid = item("mid").setPriority_2(30)
        val slotOne = item("slotOne").setPriority_2(20).setTargetSlot_2(1)
        // Type 9 has no config, so "unknownType" must never reach the listener, or a later expect
        // would fail.
        listOf(low, mid, slotOne, item("unknownType", 9)).forEach { queue.enqueueItem(it) }
        queue.onItemHasConsumed(a)
        // Freeing slot 0 skips slotOne (priority 20), which targets slot 1, and gives the slot to
        // mid (30) ahead of low (80).
        expect("next:mid")
        queue.onItemHasConsumed(b)
        expect("next:slotOne")
        queue.onItemHasConsumed(mid)
        expect("next:low")
    }

    @Test
    fun discardableItemsAreDroppedOnceTheQueueReachesCapacity() {
        start(type(1, capacity = 2))
        val a = item("a")
        queue.enqueueItem(a)
        expect("next:a")
        val keep = item("keep").setCanDiscard_2(false)
        val keep2 = item("keep2").setCanDiscard_2(false)
        // With capacity 2, "keep" and "keep2" fill the queue. Discardable "dropped" is then lost,
        // while non-discardable "last" is still kept.
        listOf(keep, keep2, item("dropped"), item("last").setCanDiscard_2(false)).forEach { queue.enqueueItem(it) }
        queue.onItemHasConsumed(a)
        expect("next:keep")
        queue.onItemHasConsumed(keep)
        expect("next:keep2")
        queue.onItemHasConsumed(keep2)
        expect("next:last")
    }

    @Test
    fun consumedItemFreesItsSlotAndNullIsIgnored() {
        start(type(1), type(2))
        val a = item("a")
        queue.enqueueItem(a)
        queue.enqueueItem(item("b"))
        expect("next:a")
        queue.onItemHasConsumed(null)
        // handled after anything the null call could have posted
        queue.enqueueItem(item("other", 2))
        // Type 2 has its own slot, so "other" shows while "a" still holds type 1's slot, and "b"
        // waits for "a".
        expect("next:other")
        queue.onItemHasConsumed(a)
        expect("next:b")
    }

    @Test
    fun sameCombineIdArrivesAsUpdatesAtTheInterval() {
        start(type(1, interval = 1000L))
        queue.enqueueItem(item("a1").setCombineId_2("A"))
        expect("next:a1")
        val a2 = item("a2").setCombineId_2("A")
        queue.enqueueItem(a2) // merged while a1 is consuming
        expect("update:a2")
        queue.enqueueItem(item("b1").setCombineId_2("B"))
        queue.enqueueItem(item("b2").setCombineId_2("B")) // merged while queued
        // Combo A ends when a2, the last merged item, is reported; then B shows as b1 followed by
        // b2 as an update.
        queue.onItemHasConsumed(a2)
        expect("next:b1", "update:b2")
        val times = recorder.times
        // An update comes at least one interval, but under two, after the item it merges into.
        assertTrue(times[1] - times[0] in 1000L until 2000L)
        assertTrue(times[3] - times[2] in 1000L until 2000L)
    }

    @Test
    fun interruptItemReplacesComboWithPendingMergesThenComboComesBack() {
        start(type(1, interval = 1000L))
        queue.enqueueItem(item("c1").setCombineId_2("C"))
        expect("next:c1")
        queue.enqueueItem(item("c2").setCombineId_2("C"))
        val z = item("z").setInterruptType_2(INTERRUPT_TYPE_SELF)
        // z arrives while the only slot holds c1 with c2 still pending; c1 is interrupted and z
        // shown at once.
        queue.enqueueItem(z)
        expect("interrupt:c1", "next:z")
        queue.onItemHasConsumed(z)
        // After z is consumed, the combo returns as c1 with its pending merge.
        expect("next:c1")
        // the slot still counts as full, so a second interrupt item replaces c1 again
        queue.enqueueItem(item("y").setInterruptType_2(INTERRUPT_TYPE_SELF))
        expect("interrupt:c1", "next:y")
    }

    @Test
    fun interruptItemWithTargetSlotReplacesThatSlotOnly() {
        start(type(1, slots = 2, interval = 1000L))
        queue.enqueueItem(item("c1").setPriority_2(50).setCombineId_2("C"))
        expect("next:c1")
        queue.enqueueItem(item("d1").setPriority_2(80))
        expect("next:d1")
        queue.enqueueItem(item("c2").setCombineId_2("C"))
        // c1 holds slot 0 and d1 slot 1; the exact expectation shows d1 is left alone.
        queue.enqueueItem(item("z").setInterruptType_2(INTERRUPT_TYPE_SELF).setTargetSlot_2(0))
        expect("interrupt:c1", "next:z")
    }

    @Test
    fun exclusiveTypesNeverConsumeAtOnce() {
        val exclusive = ExclusiveTypes().apply { setExclusiveTypes(1, 2) }
        start(type(1), type(2), type(3), exclusiveTypes = exclusive)
        val a = item("a", 1)
        queue.enqueueItem(a)
        expect("next:a")
        queue.enqueueItem(item("b", 2))
        // Type 3 is not in the exclusive set, so "free" shows while type 1 is busy and type 2's
        // "b" waits.
        queue.enqueueItem(item("free", 3))
        expect("next:free")
        queue.onItemHasConsumed(a)
        expect("next:b")
    }

    @Test
    fun higherTypesLeaveTheTypeItselfOut() {
        val types = ExclusiveTypes().apply { setExclusiveTypes(3, 5, 7) }
        // Returns the types listed before the given one; the first listed type has none and gives
        // null.
        assertEquals(listOf(3, 5), types.getHigherTypes(7))
        assertEquals(listOf(3), types.getHigherTypes(5))
        assertNull(types.getHigherTypes(3))
    }

    @Test
    fun listenersRefuseNullAndChangesFromInsideOnNextItem() {
        start(type(1))
        assertFalse(queue.addItemListener(null))
        assertFalse(queue.removeItemListener(null))
        val changes = mutableListOf<Boolean>()
        val meddler = object : Recorder() {
            override fun onNextItem(item: Item<String>) {
                // Both calls return false from inside onNextItem; meddler itself stays registered
                // and can still be removed afterwards.
                changes += queue.addItemListener(Recorder())
                changes += queue.removeItemListener(this)
            }
        }
        assertTrue(queue.addItemListener(meddler))
        queue.enqueueItem(item("a"))
        expect("next:a")
        assertEquals(listOf(false, false), changes)
        assertTrue(queue.removeItemListener(meddler))
    }

    @Test
    fun unInitDropsListenersAndInitAgainWorks() {
        start(type(1))
        queue.unInit()
        queue.init(QueueConfig(false, listOf(type(1))))
        val later = Recorder()
        queue.addItemListener(later)
        queue.enqueueItem(item("a"))
        // Only the listener added after re-init hears "a"; recorder, added before unInit, gets
        // nothing.
        waitUntil { later.events.isNotEmpty() }
        assertEquals(listOf("next:a"), later.events)
        assertTrue(recorder.events.isEmpty())
    }

    @Test
    fun stopConsumeItemReachesEveryListenerAndTheSlotWaitsForConsumed() {
        start(type(1))
        val other = Recorder()
        queue.addItemListener(other)
        val a = item("a")
        queue.enqueueItem(a)
        queue.enqueueItem(item("b"))
        expect("next:a")
        queue.stopConsumeItem(a)
        expect("stop:a")
        // The stop callback also reaches the second listener, after its own next.
        assertEquals(listOf("next:a", "stop:a"), other.events)
        queue.onItemHasConsumed(a)
        // "b" waits until the stopped item is reported consumed.
        expect("next:b")
    }

    @Test
    fun consumeTimeOutReportsTheItemThenTheNextArrives() {
        start(type(1, timeOut = 3))
        val first = item("first")
        listOf(first, item("second"), item("third")).forEach { queue.enqueueItem(it) }
        expect("next:first")
        val consumedAt = SystemClock.uptimeMillis()
        queue.onItemHasConsumed(first)
        // "second" is never reported consumed, so it times out and frees its slot for "third".
        expect("next:second", "timeout:second", "next:third")
        // times[2] is "timeout:second", measured from when "first" was consumed.
        assertTrue(recorder.times[2] - consumedAt in 3000L until 4000L)
    }

    @Test
    fun itemsEnqueuedAfterCleanQueueStillArrive() {
        start(type(1))
        val a = item("a")
        queue.enqueueItem(a)
        queue.enqueueItem(item("b"))
        expect("next:a")
        // After this call "b" never shows, and "c", enqueued afterwards, still arrives once "a" is
        // consumed.
        queue.cleanQueue(1, true)
        queue.onItemHasConsumed(a)
        queue.enqueueItem(item("c"))
        expect("next:c")
    }

    @Test
    fun defaultTypeConfigTakesItemsMadeWithoutAType() {
        queue.init(QueueConfig(false, listOf(defaultTypeConfig)))
        queue.addItemListener(recorder)
        // An Item made without a type is taken by defaultTypeConfig.
        queue.enqueueItem(Item("plain"))
        expect("next:plain")
    }

    @Test
    fun combineIdIsKeptPerKeyUntilCleanedAndRenewedWithoutInterval() {
        val first = CombineIdMaker.makeCombineId(1L, 2L, "g", 1000L)
        // The same key (1, 2, "g") with a 1000 ms interval gives the same id back.
        assertEquals(first, CombineIdMaker.makeCombineId(1L, 2L, "g", 1000L))
        nextMillisecond()
        // An interval of 0 makes a new id, which later calls with an interval then keep.
        val fresh = CombineIdMaker.makeCombineId(1L, 2L, "g", 0L)
        assertNotEquals(first, fresh)
        assertEquals(fresh, CombineIdMaker.makeCombineId(1L, 2L, "g", 1000L))
        // Cleaning an item that carries the id drops it, so the next call makes a new one.
        CombineIdMaker.cleanCombineId(Item("x").setCombineId_2(fresh))
        nextMillisecond()
        assertNotEquals(fresh, CombineIdMaker.makeCombineId(1L, 2L, "g", 1000L))
    }

    /** The ids carry the wall clock's milliseconds, so a new one needs the next millisecond. */
    private fun nextMillisecond() {
        val now = System.currentTimeMillis()
        // Spins until the wall-clock millisecond changes.
        while (System.currentTimeMillis() == now) {
            Thread.yield()
        }
    }

    @Test
    fun qLogHandsItsCallsToTheRegisteredLogger() {
        val calls = mutableListOf<String>()
        // The proxy records each logger call as its method name followed by its first two
        // arguments, the tag and the message.
        QLog.registerLogger(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQueueLog::class.java)) { _, method, args ->
                calls += "${method.name} ${args[0]} ${args[1]}"
                null
            } as IQueueLog
        )
        try {
            start(type(1))
            queue.addItemListener(null)
        } finally {
            // Runs whether or not start throws.
            QLog.registerLogger(null)
        }
        // Expects an info call on init and an error call for the null listener, both tagged
        // QueueFacade.TAG.
        assertTrue(calls.contains("info ${QueueFacade.TAG} init finish"))
        assertTrue(calls.contains("error ${QueueFacade.TAG} addItemListener failed, listener is null"))
    }
}
