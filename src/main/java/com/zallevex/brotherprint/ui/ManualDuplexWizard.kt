/*
 * Plans a manual two-pass duplex job and shows the flip-paper dialog between the passes.
 * buildDuplexPlan splits zero-based page indices into those printed first in order and those
 * printed second in reverse. showFlipPaperDialog turns the plan into one-based page numbers for
 * the user and passes the chosen order for the second pass to a callback.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 针对 L1848W, 1618W, L2320D 等打印机的【打印 + 手动拿纸翻面】双面打印向导。
 */
object ManualDuplexWizard {

    data class DuplexPlan(
        val oddPageIndices: List<Int>,
        val evenPageIndicesReversed: List<Int>,
        val needsBlankSheetRemovedBeforeRefeed: Boolean
    )

    /**
     * 根据总页数自动规划奇偶页（页索引从 0 开始）：
     * - 奇数页（1, 3, 5...）对应索引 0, 2, 4...，第一次按正序打印；
     * - 偶数页（2, 4, 6...）对应索引 1, 3, 5...，翻面放回后按逆序打印。
     */
    fun buildDuplexPlan(totalPages: Int): DuplexPlan {
        /**
         * For 5 pages this gives [0, 2, 4] and the next line gives [3, 1]; a count of zero or less
         * gives empty lists and no cleanup flag.
         */
        val odd = (0 until totalPages).filter { it % 2 == 0 }
        val evenReversed = (0 until totalPages).filter { it % 2 == 1 }.reversed()
        val needCleanup = (totalPages % 2 == 1) // 总页数为奇数时，最后一张奇数页没有背面，放回前需单独取出
        return DuplexPlan(odd, evenReversed, needCleanup)
    }

    fun showFlipPaperDialog(
        context: Context,
        plan: DuplexPlan,
        onContinueEvenPages: (reverseOrder: Boolean) -> Unit
    ) {
        val oddHumanList = plan.oddPageIndices.map { it + 1 }.joinToString(", ")
        val evenRevHumanList = plan.evenPageIndicesReversed.map { it + 1 }.joinToString(", ")

        val trailingTip = if (plan.needsBlankSheetRemovedBeforeRefeed) {
            // The flag is only true for a positive odd count, so this list is non-empty; for 5
            // pages this is page 5.
            val blankPageNum = plan.oddPageIndices.last() + 1
            "\n⚠️ 注意：您的文档总页数为奇数，请先将最上面最后吐出的第 $blankPageNum 页单独拿出来放到一旁，其余纸张再放回纸盒！"
        } else ""

        val guideText = buildString {
            append("✅ 第一步完成：已打印全部奇数页 [$oddHumanList]。\n\n")
            append("🔄 请按以下 3 步将纸张翻面放回进纸盒（适配 L1848W / 1618W / L2320D）：\n")
            append("  ① 从出纸托盘整叠拿起刚打好的纸张（不要打乱顺序）；\n")
            append("  ② 将『已印有文字的一面朝上（Face-Up）』，纸张顶部朝向打印机内部；\n")
            append("  ③ 平推放入底部进纸盒或手动进纸槽。")
            append(trailingTip)
            append("\n\n📄 下一步将自动按【逆序: $evenRevHumanList】打印偶数页，打完直接成册无需手排！")
        }

        // The dialog cannot be cancelled, so it closes only through its buttons, and the negative
        // button never calls onContinueEvenPages.
        MaterialAlertDialogBuilder(context)
            .setTitle("📘 手动双面打印向导 (第 2/2 步：翻面放回)")
            .setMessage(guideText)
            .setCancelable(false)
            .setPositiveButton("已放回纸盒，继续打印偶数页 (自动逆序)") { _, _ ->
                onContinueEvenPages(true)
            }
            .setNeutralButton("按正序打偶数页") { _, _ ->
                onContinueEvenPages(false)
            }
            .setNegativeButton("终止向导", null)
            .show()
    }
}
