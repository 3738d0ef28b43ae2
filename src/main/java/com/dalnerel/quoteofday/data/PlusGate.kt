package com.dalnerel.quoteofday.data

/**
 * Plus 锁态判定：未开通 Plus 即锁定。纯函数，View 只消费 Boolean。
 */
object PlusGate {
    /**
     * true means locked, so both gates give the same result for any input.
     */
    fun settingsSwitchLocked(isPlusActive: Boolean): Boolean = !isPlusActive
    fun anniversariesLocked(isPlusActive: Boolean): Boolean = !isPlusActive
}
