package tv.athena.revenuequeue.api.entity

/**
 * @description 消费任务实体状态
 * 状态转变方向 —— [INIT] -> [WAIT] -> [READY] -> [CONSUMING] -> [CONSUMED]
 */
enum class ItemState {
    /**
     * @description 初始化状态
     */
    INIT,
    /**
     * @description 等待状态
     */
    WAIT,
    /**
     * @description 等待消费状态
     */
    READY,
    /**
     * @description 消费中状态
     */
    CONSUMING,
    /**
     * @description 消费完成状态
     */
    CONSUMED
}
