/*
 * Pluggable log sink that QLog forwards to once registered: five levels, each with a plain and a
 * vararg-argument overload, plus an error overload taking a Throwable.
 */
package tv.athena.revenuequeue.api.log

interface IQueueLog {
    fun verbose(tag: String?, msg: String?)
    fun verbose(tag: String?, msg: String?, vararg args: Any?)
    fun debug(tag: String?, msg: String?)
    fun debug(tag: String?, msg: String?, vararg args: Any?)
    fun info(tag: String?, msg: String?)
    fun info(tag: String?, msg: String?, vararg args: Any?)
    fun warn(tag: String?, msg: String?)
    fun warn(tag: String?, msg: String?, vararg args: Any?)
    fun error(tag: String?, msg: String?)
    fun error(tag: String?, msg: String?, vararg args: Any?)
    fun error(tag: String?, msg: String?, t: Throwable?)
}
