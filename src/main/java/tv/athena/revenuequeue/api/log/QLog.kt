/*
 * Routes the library's log calls to a registered IQueueLog and falls back to android.util.Log when
 * none is registered. Every level method checks the logger at call time, so registering or
 * clearing it takes effect on the next call.
 */
package tv.athena.revenuequeue.api.log

import android.util.Log

object QLog {
    /**
     * Null means the Android fallback is used, and registerLogger(null) returns to it.
     */
    private var queueLogger: IQueueLog? = null
    /**
     * 注册Logger
     */
    fun registerLogger(logger: IQueueLog?) {
        queueLogger = logger
    }

    fun v(tag: String?, msg: String?) {
        if (queueLogger != null) {
            // The !! is needed because Kotlin cannot smart-cast a mutable property after a null
            // check.
            queueLogger!!.verbose(tag, msg)
        } else {
            Log.v(tag, msg)
        }
    }

    fun v(tag: String?, msg: String?, vararg args: Any?) {
        if (queueLogger != null) {
            queueLogger!!.verbose(tag, msg, *args)
        } else {
            Log.v(tag, msg)
        }
    }

    fun d(tag: String?, msg: String?) {
        if (queueLogger != null) {
            queueLogger!!.debug(tag, msg)
        } else {
            Log.d(tag, msg)
        }
    }

    fun d(tag: String?, msg: String?, vararg args: Any?) {
        if (queueLogger != null) {
            queueLogger!!.debug(tag, msg, *args)
        } else {
            Log.d(tag, msg)
        }
    }

    fun i(tag: String?, msg: String?) {
        if (queueLogger != null) {
            queueLogger!!.info(tag, msg)
        } else {
            Log.i(tag, msg)
        }
    }

    fun i(tag: String?, msg: String?, vararg args: Any?) {
        if (queueLogger != null) {
            queueLogger!!.info(tag, msg, *args)
        } else {
            Log.i(tag, msg)
        }
    }

    fun w(tag: String?, msg: String?) {
        if (queueLogger != null) {
            queueLogger!!.warn(tag, msg)
        } else {
            Log.w(tag, msg)
        }
    }

    fun w(tag: String?, msg: String?, vararg args: Any?) {
        if (queueLogger != null) {
            queueLogger!!.warn(tag, msg, *args)
        } else {
            Log.w(tag, msg)
        }
    }

    fun e(tag: String?, msg: String?) {
        if (queueLogger != null) {
            queueLogger!!.error(tag, msg)
        } else {
            Log.e(tag, msg)
        }
    }

    fun e(tag: String?, msg: String?, vararg args: Any?) {
        if (queueLogger != null) {
            queueLogger!!.error(tag, msg, *args)
        } else {
            Log.e(tag, msg)
        }
    }

    /**
     * Used for error reports that carry a throwable, and a registered logger receives msg and
     * throwable together.
     */
    fun e(tag: String?, msg: String?, throwable: Throwable) {
        if (queueLogger != null) {
            queueLogger!!.error(tag, msg, throwable)
        } else {
            printStackTraces(tag, throwable.stackTrace)
        }
    }

    /**
     * Writes each frame of the given stack trace as its own error line under the same tag,
     * bracketed by start and end marker lines.
     */
    private fun printStackTraces(tag: String?, traces: Array<StackTraceElement>) {
        Log.e(tag, "------------------Start StackTrace------------------")
        for (e in traces) {
            Log.e(tag, e.toString())
        }
        Log.e(tag, "------------------ End StackTrace ------------------")
    }
}
