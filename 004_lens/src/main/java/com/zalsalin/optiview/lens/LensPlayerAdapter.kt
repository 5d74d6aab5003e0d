/*
 * Bridges a player by exposing its identity, an executor, listener subscription and on-demand
 * state snapshots.
 */
package com.zalsalin.optiview.lens

import java.util.concurrent.Executor

interface LensPlayerAdapter {
    val target: Any
    val playerName: String
    val playerVersion: String?
    val executor: Executor
    fun subscribe(listener: LensPlayerListener): AutoCloseable
    fun snapshot(): LensPlayerSnapshot
}
