/*
 * Holds a fixed, in-code registry of chart entries, each pairing an id, display name and subtitle
 * with search keywords; byId resolves an id against it and never fails, falling back to the first
 * entry.
 */
package com.rensario.shengyu.data.remote

/** 内置榜单注册表。 */
object Charts {
    /**
     * Order matters: the first entry (飙升榜) is the fallback for byId, and the list must stay
     * non-empty or that fallback's first() throws.
     */
    val ALL: List<Chart> = listOf(
        Chart(
            "19723756", "飙升榜", "实时上升最快",
            listOf("飙升", "热门歌曲", "流行音乐", "热歌", "网络热歌", "新歌推荐", "情歌"),
        ),
        Chart(
            "3778678", "热歌榜", "全民都在听",
            listOf("热歌", "流行歌曲", "抖音热歌", "金曲", "网络流行", "经典老歌", "华语流行"),
        ),
        Chart(
            "3779629", "新歌榜", "每日新鲜出炉",
            listOf("新歌", "最新歌曲", "2026新歌", "首发", "华语新歌", "今日新歌", "新歌推荐"),
        ),
        Chart(
            "2884035", "原创榜", "独立之声",
            listOf("原创音乐", "独立音乐", "原创歌曲", "民谣原创", "独立乐队", "原创歌手", "原创流行"),
        ),
        Chart(
            "991319590", "说唱榜", "Hip-Hop 现场",
            listOf("说唱", "Rap", "Hip Hop", "嘻哈", "中文说唱", "Trap", "说唱新歌"),
        ),
        Chart(
            "1978921795", "电音榜", "电子律动",
            listOf("电音", "DJ", "Remix", "电子音乐", "EDM", "电音舞曲"),
        ),
        Chart(
            "5059661515", "民谣榜", "故事与吉他",
            listOf("民谣", "民谣吉他", "独立民谣", "民谣歌曲", "民谣女声", "城市民谣"),
        ),
        Chart(
            "2809513713", "欧美榜", "Global Hits",
            listOf("欧美", "英文歌", "Top Hits", "Billboard", "欧美流行", "英文流行"),
        ),
    )

    /**
     * Linear scan by exact id match, so an unknown id like "0" returns 飙升榜 ("19723756") rather
     * than null.
     */
    fun byId(id: String): Chart = ALL.firstOrNull { it.id == id } ?: ALL.first()
}
