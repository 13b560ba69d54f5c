package tv.athena.revenuequeue.api.default_

import tv.athena.revenuequeue.api.constant.DEFAULT_QUEUE_CAPACITY
import tv.athena.revenuequeue.api.constant.TYPE_DEFAULT
import tv.athena.revenuequeue.api.entity.TypeConfig

/**
 * @description 默认注册的队列类型
 */
val defaultTypeConfig = TypeConfig(
    type = TYPE_DEFAULT,
    typeName = "default",
    typeSlotCount = 1,
    typeQueueCapacity = DEFAULT_QUEUE_CAPACITY,
    autoExpansion = true,
)
