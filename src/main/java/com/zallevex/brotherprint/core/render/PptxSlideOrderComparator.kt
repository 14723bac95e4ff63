/*
 * Orders slide entry paths by the number between "ppt/slides/slide" and ".xml", so slide2 comes
 * before slide10. Paths without a number sort as 9999 and tie with each other.
 */
package com.zallevex.brotherprint.core.render

/**
 * PPTX slide 文件名排序，支持数字升序排列（slide1 < slide2 < slide10）。
 *
 * ppt/slides/slide10.xml 应排在 slide2.xml 之后，纯字典排序无法满足此需求。
 */
class PptxSlideOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val na = a.removePrefix("ppt/slides/slide").removeSuffix(".xml").toIntOrNull() ?: 9999
        val nb = b.removePrefix("ppt/slides/slide").removeSuffix(".xml").toIntOrNull() ?: 9999
        return na.compareTo(nb)
    }
}
