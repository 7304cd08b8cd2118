package com.rensario.shengyu.data.remote

/** 一个榜单：名称 + 副标题 + 若干关键词。 */
data class Chart(
    val id: String,
    val name: String,
    val subtitle: String,
    val keywords: List<String> = emptyList(),
)
