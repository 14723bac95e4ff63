package com.zallevex.brotherprint.core.render

/**
 * XLSX 工作表文件名排序，支持数字升序排列（sheet1 < sheet2 < sheet10）。
 *
 * xl/worksheets/sheet10.xml 应排在 sheet2.xml 之后，纯字典排序无法满足此需求。
 * 无法解析出序号的文件名按 999 处理。
 */
class XlsxSheetOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Names without a number rank 999, and two such names compare equal.
        val na = a.removePrefix("xl/worksheets/sheet").removeSuffix(".xml").toIntOrNull() ?: 999
        val nb = b.removePrefix("xl/worksheets/sheet").removeSuffix(".xml").toIntOrNull() ?: 999
        return na.compareTo(nb)
    }
}
