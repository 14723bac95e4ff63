/*
 * Lists the five products a licence can grant, each with the text shown for sale and flags for
 * which Pro tiers it unlocks and whether it is a lifetime purchase; fromId maps a stored numeric
 * id back to its entry.
 */
package app.activation

/**
 * The two grant flags are independent, so one entry can unlock both tiers, as ALL_LIFETIME does;
 * isLifetime is false only for the two yearly entries.
 */
enum class ProductType(
    val id: Int,
    val title: String,
    val priceDisplay: String,
    val badgeTag: String,
    val subtitle: String,
    val grantsLanPro: Boolean,
    val grantsRemotePro: Boolean,
    val isLifetime: Boolean
) {
    LAN_YEAR(
        id = 1,
        title = "🏠 局域网打印 Pro · 年度版",
        priceDisplay = "¥12 / 年",
        badgeTag = "365天有效",
        subtitle = "解除局域网每次2页/每日3页限制 + 去水印精调 + 双面向导",
        grantsLanPro = true,
        grantsRemotePro = false,
        isLifetime = false
    ),
    LAN_LIFETIME(
        id = 2,
        title = "🏠 局域网打印 Pro · 永久买断",
        priceDisplay = "¥29.9 买断",
        badgeTag = "一次付费·永久有效",
        subtitle = "永久解锁局域网无限页数连打 + 试卷去底灰滤镜 + 双面向导",
        grantsLanPro = true,
        grantsRemotePro = false,
        isLifetime = true
    ),
    REMOTE_YEAR(
        id = 3,
        title = "🌐 远程异地打印 Pro · 年度版",
        priceDisplay = "¥12 / 年",
        badgeTag = "365天有效",
        subtitle = "解除远程10页体验限制，365天内4G/5G外网无限页数远程打印",
        grantsLanPro = false,
        grantsRemotePro = true,
        isLifetime = false
    ),
    REMOTE_LIFETIME(
        id = 4,
        title = "🌐 远程异地打印 Pro · 永久买断",
        priceDisplay = "¥39.9 买断",
        badgeTag = "一次付费·永久有效",
        subtitle = "永久解锁外网异地无限次、无限页数远程云打印 + 高阶滤镜",
        grantsLanPro = false,
        grantsRemotePro = true,
        isLifetime = true
    ),
    ALL_LIFETIME(
        id = 5,
        title = "🔥 局域网 + 远程全能 · 永久买断",
        priceDisplay = "¥59.9 买断",
        badgeTag = "立省 ¥9.9 · 全功能终生版",
        subtitle = "一次性永久买断【局域网 Pro + 远程异地打印 Pro】全部高阶权益",
        grantsLanPro = true,
        grantsRemotePro = true,
        isLifetime = true
    );

    companion object {
        /**
         * Ids 1 to 5 are unique, so at most one entry matches, e.g. fromId(3) gives REMOTE_YEAR;
         * any other id returns null.
         */
        fun fromId(id: Int): ProductType? = entries.firstOrNull { it.id == id }
    }
}
