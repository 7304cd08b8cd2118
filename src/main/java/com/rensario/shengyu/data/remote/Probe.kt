/*
 * Pings the primary source once and sets which source to use from the result.
 */
package com.rensario.shengyu.data.remote

/** 一次 ping：成功回主源，失败（含异常）则 60s 内维持备用源。 */
suspend fun MusicSource.probe(): Boolean {
    // An exception counts as a failed ping.
    val ok = runCatching { YinyuekuApi.ping() }.getOrDefault(false)
    // backupUntil holds a wall-clock deadline in milliseconds.
    if (ok) onPrimarySuccess(0L) else backupUntil = System.currentTimeMillis() + BACKUP_COOLDOWN_MS
    return ok
}
