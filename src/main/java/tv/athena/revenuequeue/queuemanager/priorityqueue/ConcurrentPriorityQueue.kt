/*
 * Holds items in one linked list per priority number, plus a min-heap of the priority numbers
 * whose lists have items, so the lowest number is served first. Each priority has its own lock
 * object guarding its list, and separate locks guard creation of map entries and access to the
 * heap. As a result, work on one priority's list does not hold the lock of another priority's
 * list. add puts a priority into the heap when it finds that priority's list empty. poll and
 * loopAndRemove take the priority out again when they leave its list empty. clear sets a volatile
 * flag so that other calls return early while it drains the heap, the lists and both maps.
 */
package tv.athena.revenuequeue.queuemanager.priorityqueue

import java.util.LinkedList
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap

import tv.athena.revenuequeue.Env
import tv.athena.revenuequeue.api.entity.IPriorityData
import tv.athena.revenuequeue.api.log.QLog
import tv.athena.revenuequeue.queuemanager.queuewrapper.LoopCallback

class ConcurrentPriorityQueue {
    companion object {
        const val TAG = "cpq==ConcurrentPriorityQueue"
        const val DEFAULT_PRIORITY_COUNT = 10
    }

    private val queueMap = ConcurrentHashMap<Int, LinkedList<IPriorityData>>()
    private val lockMap = ConcurrentHashMap<Int, Any>()
    /**
     * The comparator sorts in ascending order, so peek() gives the smallest number. For example,
     * with priorities 3 and 1 present it returns 1.
     */
    private val priorityQueue = PriorityQueue<Int>(DEFAULT_PRIORITY_COUNT) { o1, o2 ->
        o1 - o2
    }

    private val queueMapLock = Any()
    private val lockMapLock = Any()
    private val priorityQueueLock = Any()

    /**
     * Set only while clear() runs, so concurrent add, poll and loopAndRemove calls are no-ops.
     */
    @Volatile
    private var cleared = false

    fun add(data: IPriorityData?, head: Boolean = false) {
        if (cleared) {
            QLog.i(TAG, "add cleaned do nothing")
            return
        }
        if (data == null) {
            QLog.e(TAG, "add null do nothing")
            return
        }

        val priority = data.priority()

        // The lock is created with a double check. The read without a lock skips lockMapLock when
        // the entry already exists. The second read inside the lock stops two threads from
        // installing different lock objects for the same priority.
        var lock = lockMap[priority]
        if (lock == null) {
            synchronized(lockMapLock) {
                if (lockMap[priority] == null) {
                    lockMap[priority] = Any()
                }
                lock = lockMap[priority]
            }
        }

        val targetLock = lock
        if (targetLock == null) {
            QLog.e(TAG, "add data:$data fail, lock is null, dataString:${getDataString(false)}")
            return
        }

        var newPriority = false
        // The list is created the same double-checked way, under queueMapLock, so every adder for
        // a priority ends up with the same list.
        var list = queueMap[priority]
        if (list == null) {
            synchronized(queueMapLock) {
                list = queueMap[priority]
                if (list == null) {
                    list = LinkedList()
                    queueMap[priority] = list
                }
            }
        }

        synchronized(targetLock) {
            // This is checked under the list's own lock, so only the adder that finds the list
            // empty enqueues the priority, and only if a poll has not yet dropped it.
            newPriority = list?.isEmpty() ?: true

            if (head) {
                list!!.addFirst(data)
            } else {
                list!!.add(data)
            }
        }

        // The contains check keeps the priority from appearing twice in the heap. This can happen
        // when a poll has emptied the list but has not yet removed the priority.
        if (newPriority) {
            synchronized(priorityQueueLock) {
                if (!priorityQueue.contains(priority)) priorityQueue.add(priority)
                QLog.i(TAG, "add data:$data, and add new priority:$priority, queue:$priorityQueue")
            }
        }

        QLog.d(TAG, "add data:$data, dataString:${getDataString(true)}")
    }

    fun poll(): IPriorityData? {
        if (cleared) {
            QLog.i(TAG, "poll cleaned do nothing")
            return null
        }

        // This only peeks. The priority stays in the heap until its list is found empty below.
        val priority = synchronized(priorityQueueLock) {
            priorityQueue.peek()
        }

        if (priority == null) {
            QLog.i(TAG, "poll fail, maybe queue empty, dataString:${getDataString(false)}")
            return null
        }

        val lock = lockMap[priority]
        val list = queueMap[priority]
        if (lock == null || list == null) {
            QLog.e(TAG, "[bug] poll fail, lock:$lock, list:$list, dataString:${getDataString(false)}")
            return null
        }

        var ret: IPriorityData? = null
        synchronized(lock) {
            // ret can still be null here if another thread emptied the list after the peek.
            ret = list.poll()
        }

        // Emptiness is checked again inside priorityQueueLock before the priority is taken out of
        // the heap.
        if (list.isEmpty()) {
            synchronized(priorityQueueLock) {
                if (list.isEmpty()) {
                    QLog.i(TAG, "poll and remove priority:$priority, priorityQueue:$priorityQueue")
                    priorityQueue.remove(priority)
                }
            }
        }

        QLog.d(TAG, "poll data:$ret, dataString:${getDataString(true)}")
        return ret
    }

    /**
     * Returns true only if the callback accepted an item and that item was removed. The priorities
     * are copied from the heap under its lock, so a priority added after that copy is not searched
     * in this call.
     */
    fun loopAndRemove(callback: LoopCallback): Boolean {
        if (cleared) {
            return false
        }

        val sortedPriorityList = arrayListOf<Int>()

        var priority: Int? = synchronized(priorityQueueLock) {
            val first = priorityQueue.peek()
            sortedPriorityList.addAll(priorityQueue)
            first
        }
        if (priority == null) {
            QLog.i(TAG, "loopAndRemove fail, maybe queue empty, dataString:${getDataString(false)}")
            return false
        }

        // try the highest priority first, then the remaining ones in ascending order
        var lock = lockMap[priority!!]
        var list = queueMap[priority!!]
        var ret = loopAndGetData(lock, list, callback)

        if (ret == null) {
            // Iterating a PriorityQueue does not give sorted order, so the copy is sorted here.
            // For example, an iteration order of [1, 5, 3] becomes [1, 3, 5].
            sortedPriorityList.sortWith { o1, o2 -> o1 - o2 }
            for (p in sortedPriorityList) {
                if (p == priority) {
                    continue
                }

                priority = p
                lock = lockMap[priority!!]
                list = queueMap[priority!!]
                ret = loopAndGetData(lock, list, callback)
                if (ret != null) {
                    break
                }
            }
        }

        // list and priority refer to the last priority searched, whether or not a match was found.
        // Only that priority is taken out of the heap when its list is now empty.
        if (list?.isEmpty() == true) {
            synchronized(priorityQueueLock) {
                if (list?.isEmpty() == true) {
                    QLog.i(TAG, "loopAndRemove remove priority:$priority, priorityQueue:$priorityQueue")
                    priorityQueue.remove(priority)
                }
            }
        }

        QLog.d(TAG, "loopAndRemove ret:$ret, dataString:${getDataString(true)}")
        return ret != null
    }

    fun clear() {
        if (cleared) {
            QLog.i(TAG, "cleared duplicate ignore")
            return
        }

        QLog.i(TAG, "cleared begin")
        // The flag is set before draining so that concurrent add, poll and loopAndRemove calls
        // return early. It is reset at the end, so later calls start again with empty maps and new
        // locks.
        cleared = true
        val priorityList = arrayListOf<Int>()
        synchronized(priorityQueueLock) {
            while (!priorityQueue.isEmpty()) {
                priorityList.add(priorityQueue.poll())
            }
        }

        for (priority in priorityList) {
            val lock = lockMap[priority]
            lock?.let {
                synchronized(lock) {
                    val list = queueMap[priority]
                    list?.clear()
                }
            }
        }

        synchronized(queueMapLock) {
            queueMap.clear()
        }

        synchronized(lockMapLock) {
            lockMap.clear()
        }

        cleared = false
        QLog.i(TAG, "cleared end")
    }

    /**
     * Removes the first item, in list order, that the callback accepts. Scanning and removal both
     * happen under the priority's lock, so the list cannot change while it is being iterated.
     */
    private fun loopAndGetData(lock: Any?, list: LinkedList<IPriorityData>?, callback: LoopCallback): IPriorityData? {
        if (lock == null || list == null) {
            QLog.e(TAG, "loopAndGetData lock:$lock or list:$list null")
            return null
        }
        return synchronized(lock) {
            var ret: IPriorityData? = null
            for (data in list) {
                if (callback.ifDataSatisfy(data)) {
                    ret = data
                    break
                }
            }
            ret?.let {
                list.remove(it)
            }
            ret
        }
    }

    private fun getDataString(logLevelDebug: Boolean): String {
        // The full dump is built for every non-debug request, and for debug requests only when
        // Env.debugMode is on. Otherwise the fixed marker is returned and no list locks are taken.
        if (logLevelDebug && Env.debugMode || !logLevelDebug) {
            val sb = StringBuilder()
            val priorityQueueCopy = PriorityQueue<Int>()
            sb.append("priorityQueue=")
            synchronized(priorityQueueLock) {
                sb.append(priorityQueue)
                priorityQueueCopy.addAll(priorityQueue)
            }

            synchronized(lockMapLock) {
                sb.append(",").append("lockMap=").append(lockMap).append(",")
            }

            // The copy is drained in ascending order, so lists are printed from lowest to highest
            // priority. Each list is printed under its own lock.
            while (!priorityQueueCopy.isEmpty()) {
                val priority = priorityQueueCopy.poll()
                val lock = lockMap[priority]
                lock?.let {
                    synchronized(it) {
                        val linkedList: LinkedList<IPriorityData>? = queueMap[priority]
                        sb.append("(priority=$priority").append(", list=").append(linkedList).append("); ")
                    }
                }
            }
            return sb.toString()
        }
        return "no print"
    }
}
