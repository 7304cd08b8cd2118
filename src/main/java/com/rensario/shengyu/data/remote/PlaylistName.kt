package com.rensario.shengyu.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch the name of a public playlist by id, or null. */
internal suspend fun NeteaseWebApi.playlistName(id: String): String? = withContext(Dispatchers.IO) {
    val json = NeteaseWebApi.get("https://music.163.com/api/playlist/detail?id=$id") ?: return@withContext null
    // A JSON parse error, a missing result object, or a blank name all give null.
    try { JSONObject(json).optJSONObject("result")?.optString("name")?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null }
}
