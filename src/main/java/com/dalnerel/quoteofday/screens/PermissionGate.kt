/*
 * Three permission states, separating whether the system dialog can still appear.
 */
package com.dalnerel.quoteofday.screens

enum class PermissionGate {
    /**
     * 权限已全部到位。
     */
    GRANTED,

    /**
     * 缺权限但还能弹系统框。
     */
    ASKABLE,

    /**
     * 系统已不再弹框，需去系统设置开启。
     */
    BLOCKED,
}
