/*
 * Turns a print-range choice (all, current, odd, even or a typed expression) into 0-based page
 * indices and a summary string for the UI. resolvePages handles the fixed modes itself and passes
 * CUSTOM on to parseCustomRange. Both return a ParseResult whose valid flag tells the caller
 * whether the list can be printed. The object holds no state, so calls can come in any order.
 */
package com.zallevex.brotherprint.core.render

/**
 * PDF 打印范围解析器。
 *
 * 支持的自定义表达式格式：
 *   "3-5"          → [2,3,4]
 *   "1,4,7"        → [0,3,6]
 *   "2-4,6,8-9"    → [1,2,3,5,7,8]
 *   "2，3"（中文逗号） → [1,2]
 *   " 1 - 3 ; 5 "  → [0,1,2,4]  （空格会被去除，分号视作逗号）
 *
 * 支持模式：
 *   ALL       全部页面
 *   CURRENT   当前正在预览的单页
 *   ODD       奇数页（1,3,5,...）
 *   EVEN      偶数页（2,4,6,...）
 *   CUSTOM    自定义范围表达式
 *
 * 所有输出页索引为 **0-based**。
 */
object PageRangeParser {

    enum class RangeMode { ALL, CURRENT, ODD, EVEN, CUSTOM }

    data class ParseResult(
        val valid: Boolean,
        val pageIndices: List<Int>,       // 0-based，可直接传给打印
        val humanSummary: String          // UI 展示：例如 "仅当前页 (第 3 页)" / "奇数页 [1,3,5] (共 3 页)"
    )

    /**
     * 核心解析入口。
     * @param totalPages       PDF 总页数（<=0 时返回无效结果）
     * @param currentPageIndex 0-based 当前预览页（仅在 CURRENT 模式使用）
     */
    fun resolvePages(
        mode: RangeMode,
        totalPages: Int,
        currentPageIndex: Int,
        customExpression: String = "",
        reverseEvenPages: Boolean = false
    ): ParseResult {
        /**
         * This guard runs before every mode, so CURRENT's coerceIn never gets an empty range
         * (totalPages - 1 would be -1).
         */
        if (totalPages <= 0) {
            return ParseResult(false, emptyList(), "未加载文档")
        }
        return when (mode) {
            RangeMode.ALL -> {
                val list = (0 until totalPages).toList()
                ParseResult(true, list, "全部页面 (共 $totalPages 页)")
            }
            RangeMode.CURRENT -> {
                // A preview position out of range is clamped, not rejected: with 5 pages, index 7
                // becomes 4 and the summary reads page 5.
                val idx = currentPageIndex.coerceIn(0, totalPages - 1)
                ParseResult(true, listOf(idx), "仅当前页 (第 ${idx + 1} 页)")
            }
            RangeMode.ODD -> {
                // Even 0-based indices are the odd 1-based pages. Because totalPages is at least 1
                // here, this list always holds index 0.
                val list = (0 until totalPages).filter { it % 2 == 0 }
                val preview = list.take(6).joinToString(",") { (it + 1).toString() }
                    .let { if (list.size > 6) "$it..." else it }
                ParseResult(list.isNotEmpty(), list, "奇数页 [$preview] (共 ${list.size} 页)")
            }
            RangeMode.EVEN -> {
                // Odd 0-based indices are the even 1-based pages, so a one-page document gives an
                // empty list and the invalid result below.
                val baseList = (0 until totalPages).filter { it % 2 == 1 }
                val list = if (reverseEvenPages) baseList.reversed() else baseList
                if (list.isEmpty()) {
                    ParseResult(false, emptyList(), "当前文档共 $totalPages 页，没有偶数页")
                } else {
                    // The preview follows list order, so in reversed mode it starts from the last
                    // even page. Past six pages it ends in "...".
                    val preview = list.take(6).joinToString(",") { (it + 1).toString() }
                        .let { if (list.size > 6) "$it..." else it }
                    val modeTag = if (reverseEvenPages) "逆序偶数页" else "偶数页"
                    ParseResult(true, list, "$modeTag [$preview] (共 ${list.size} 页)")
                }
            }
            RangeMode.CUSTOM -> parseCustomRange(customExpression, totalPages)
        }
    }

    /** 自定义范围解析，支持 ",;，、 -" 等混合分隔，返回 0-based 索引列表 */
    fun parseCustomRange(expr: String, totalPages: Int): ParseResult {
        // 1. 统一分隔符：逗号族、分号族统一成 ","，连字符族统一成 "-"
        //    - 逗号族：英文 , / 中文全角 ， / 中文顿号 、
        //    - 分号族：英文 ; / 中文全角 ；
        //    - 连字符族：- / ~ / 全角～ / em-dash — / 全角减号 －
        val normalized = expr.trim()
            .replace('，', ',')   // 中文全角逗号
            .replace('、', ',')   // 中文顿号
            .replace('；', ',')   // 中文全角分号
            .replace(';', ',')    // 英文分号
            .replace('～', '-')   // 中文全角波浪
            .replace('~', '-')
            .replace('—', '-')
            .replace('－', '-')   // 全角减号
        if (normalized.isEmpty()) {
            return ParseResult(false, emptyList(), "请输入页码（如 2 或 3-5）")
        }
        // mutableSetOf keeps insertion order and drops duplicates, so "3-5,4" gives [2,3,4] and
        // "5-3" gives [4,3,2].
        val targetIndices = mutableSetOf<Int>()
        // Blank tokens from input like "2,,3" are dropped. An input made only of separators, such
        // as ",;", leaves no tokens.
        val tokens = normalized.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (tokens.isEmpty()) {
            return ParseResult(false, emptyList(), "页码格式无效")
        }
        // Any bad token returns at once and discards the indices collected from earlier tokens.
        for (tok in tokens) {
            if (tok.contains("-")) {
                // A token with two hyphens, such as "1-2-3", gives three parts and fails. "-3"
                // gives an empty start, which fails the integer check.
                val parts = tok.split("-").map { it.trim() }
                if (parts.size != 2) {
                    return ParseResult(false, emptyList(), "范围格式错误: \"$tok\"（示例: 3-5）")
                }
                val startRaw = parts[0].toIntOrNull()
                val endRaw = parts[1].toIntOrNull()
                if (startRaw == null || endRaw == null || startRaw < 1 || endRaw < 1) {
                    return ParseResult(false, emptyList(), "页码必须为正整数: \"$tok\"")
                }
                // Both ends are checked before the loop, so one out-of-range end rejects the whole
                // range.
                if (startRaw > totalPages || endRaw > totalPages) {
                    return ParseResult(false, emptyList(), "页码超出文档总页数 ($totalPages 页)")
                }
                // 支持 "5-3" 这样的写法，按书写顺序倒序加入
                val range = if (startRaw <= endRaw) startRaw..endRaw else startRaw downTo endRaw
                for (p in range) targetIndices.add(p - 1)   // 1-based → 0-based
            } else {
                val p = tok.toIntOrNull()
                    ?: return ParseResult(false, emptyList(), "无法识别的页码: \"$tok\"")
                if (p < 1 || p > totalPages) {
                    return ParseResult(false, emptyList(), "第 $p 页超出总页数 (1~$totalPages)")
                }
                targetIndices.add(p - 1)
            }
        }
        val list = targetIndices.toList()
        // 预览最多前 8 个页码，保留原顺序
        val preview = list.take(8).joinToString(",") { (it + 1).toString() } +
            if (list.size > 8) "..." else ""
        return ParseResult(list.isNotEmpty(), list, "将打印第 [$preview] 页 (共 ${list.size} 页)")
    }
}
