package com.rensario.shengyu.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** 检查更新：从发布服务器读最新版本号，如 {"version":"1.2.0"}。 */
object UpdateChecker {
    private const val URL = "https://update.shengyu.app/latest.json"

    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /** 最新版本名；网络或解析失败时返回 null。 */
    suspend fun latestVersion(): String? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(URL).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                JSONObject(resp.body?.string().orEmpty()).optString("version").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }
}
