/*
 * Logs text at info level in debug mode, at debug level otherwise, and skips null content.
 */
package tv.athena.revenuequeue

import tv.athena.revenuequeue.api.log.QLog

internal object Env {

    /**
     * debug模式下的日志过滤开关
     */
    var debugMode = false

    fun logMoreOnDebugMode(tag: String, content: String?) {
        content ?: return

        if (debugMode) {
            QLog.i(tag, content)
        } else {
            QLog.d(tag, content)
        }
    }
}
