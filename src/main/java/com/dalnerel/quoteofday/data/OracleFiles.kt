/*
 * Resolves the shared directory and its three working files, and replaces file contents via a temp
 * file and rename. Each path accessor calls dir, which creates the directory on demand;
 * writeAtomically does not take writeLock itself.
 */
package com.dalnerel.quoteofday.data

import android.content.Context
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.sync.Mutex

/**
 * Oracle 工作文件 = widget 共享目录下的明文文件，app 与 widget 按此路径直读。
 *
 * - `user_config.json`：用户信号快照。
 * - `day_payload.json`：整包 payload 缓存。
 * - `history_records.json`：历史记录。
 *
 * 所有文件原子写（tmp+rename），进程死于半途不留脏文件。
 * 配置与历史的读-改-写全程持有 [writeLock]。
 */
object OracleFiles {
    /**
     * kotlinx Mutex is not reentrant: locking it again while it is already held suspends forever.
     */
    val writeLock = Mutex()

    fun dir(context: Context): File = WidgetDataStore.storageDir(context).apply { mkdirs() }
    fun configFile(context: Context): File = File(dir(context), "user_config.json")
    fun payloadFile(context: Context): File = File(dir(context), "day_payload.json")
    fun historyFile(context: Context): File = File(dir(context), "history_records.json")

    /**
     * 原子写：写入同目录的 `<name>.tmp` → fsync → rename 覆盖目标。
     * fsync 使崩溃后改名不会指向空/陈旧块。写入出错时删除 tmp 并返回 false。
     */
    fun writeAtomically(target: File, content: String): Boolean {
        val tmp = File(target.parentFile, target.name + ".tmp")
        return try {
            FileOutputStream(tmp).use {
                it.write(content.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            // renameTo reports failure by returning false, not by throwing, so that value becomes
            // the result.
            tmp.renameTo(target)
        } catch (_: Exception) {
            tmp.delete()
            false
        }
    }
}
