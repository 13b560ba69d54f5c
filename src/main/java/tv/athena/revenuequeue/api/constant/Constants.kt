package tv.athena.revenuequeue.api.constant

/**
 * @description 默认 type
 */
internal const val TYPE_DEFAULT = 0

/**
 * @description 无效 id
 */
internal const val ID_INVALID = "INVALID"

/**
 * @description 优先级低
 */
internal const val PRIORITY_LOW = 100

/**
 * @description 优先级高
 */
internal const val PRIORITY_HIGH = 0

/**
 * @description 默认优先级
 */
internal const val DEFAULT_PRIORITY = PRIORITY_LOW

/**
 * @description 默认可丢弃状态
 */
internal const val DEFAULT_CAN_DISCARD = true

/**
 * @description 默认绑定槽位
 */
internal const val DEFAULT_TARGET_SLOT = -1

/**
 * @description 队列默认容量
 */
internal const val DEFAULT_QUEUE_CAPACITY = 100

/**
 * @description 消费单元默认消费任务个数
 */
internal const val DEFAULT_CONSUME_CAPACITY = 1

/**
 * @description 消费单元默认定时器刷新间隔(ms)
 */
internal const val DEFAULT_UPDATE_INTERVAL = 200L

/**
 * @description 默认消费任务超时时间(s)
 */
internal const val DEFAULT_CONSUME_TIMEOUT_SECONDS = 30

/**
 * @description 不打断
 */
internal const val INTERRUPT_NONE = 0

/**
 * @description 强制打断相同类型任务
 */
internal const val INTERRUPT_TYPE_SELF = 1
