/*
 * Repeats a Trigger callback every interval milliseconds by posting self-rescheduling messages to
 * a Handler, either the one passed in or a lazily created main-looper Handler. startTimer sends
 * the first message, so the first onTrigger fires after one interval rather than at once, and each
 * run then posts the next. stopTimer clears the trigger and removes pending messages. The hasStart
 * and trigger checks in sendTriggerMessage keep a run already in progress from rescheduling.
 */
package tv.athena.revenuequeue.comsumeregion

import android.os.Handler
import android.os.Looper
import android.os.Message
import tv.athena.revenuequeue.api.log.QLog

/**
 * 定时触发工具类
 */
class HandlerThreadTimer(private val interval: Long, private val paramHandler: Handler?) {

    companion object {
        const val TAG = "HandlerThreadTimer"
        const val MSG_TRIGGER: Int = 1000

    }

    private var mainHandler:Handler? = null
    private var tag = TAG
    private var trigger: Trigger? = null

    /**
     * 定时触发器
     */
    private val triggerRunnable = Runnable {
        trigger?.onTrigger()
        sendTriggerMessage()
    }

    /**
     * 标记定时器是否正在执行，使用volatile修饰使其他线程访问时能立即感知到写入
     */
    @Volatile
    private var hasStart = false

    fun setTagInfo(type:Int, combineId:String){
        tag = "${tag}_$type"+"_$combineId"
    }

    fun startTimer(trigger: Trigger?) {
        if (trigger == null) {
            return
        }
        if (hasStart) {
            QLog.e(getTag(), "startTimer ignore, has started")
            return
        }

        QLog.i(getTag(), "startTimer")
        hasStart = true
        this.trigger = trigger
        sendTriggerMessage()
    }

    fun stopTimer() {
        if (!hasStart) {
            QLog.e(getTag(), "stopTimer ignore, has not start")
            return
        }

        QLog.i(getTag(), "stopTimer")
        hasStart = false
        trigger = null
        getHandler().removeMessages(getMsgWhat())
    }

    fun hasStart() = hasStart

    private fun getHandler(): Handler {
        return paramHandler ?: mainHandler ?: Handler(Looper.getMainLooper()).also { mainHandler = it }
    }

    private fun sendTriggerMessage() {
        if (trigger == null) {
            QLog.i(getTag(), "sendTriggerMessage, trigger is null and ignore")
            return
        }
        // 如果定时器已经启动了，则开始定时任务的执行，否则就说明定时器可能已经被停止了，因而不让继续发送消息
        if (hasStart) {
            val msg = Message.obtain(getHandler(), triggerRunnable)
            msg.what = getMsgWhat()
            msg.obj = trigger
            getHandler().sendMessageDelayed(msg, interval)
        } else {
            QLog.i(getTag(), "sendTriggerMessage, timer may has been stopped")
        }
    }

    private fun getMsgWhat(): Int {
        // Adding hashCode gives each instance its own what value, so removeMessages on a shared
        // Handler removes only this timer's messages.
        return MSG_TRIGGER + this.hashCode()
    }

    private fun getTag(): String {
        return tag
    }

    interface Trigger {
        fun onTrigger()
    }
}
