package com.zallevex.brotherprint.billing

import android.view.View
import app.activation.LicenseManager
import app.activation.ProductType
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class TierClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val tier: ProductType,
    private val list: List<*>,
    private val otherList: List<*>,
    private val value: Float
) : View.OnClickListener {
    /**
     * Restores the element types the constructor erased and forwards everything, plus the clicked
     * view, to handleTierClick.
     */
    override fun onClick(view: View) {
        handleTierClick(ref as Ref.ObjectRef<Float>, tier, list as List<ProductType>, otherList as List<ProductType>, value, view)
    }
}

/**
 * The billing package's form of ApplyPresetClickListener: the tapped tier becomes the selection and
 * the cards are redrawn. (The caller's Float type argument is erased and does not matter here.)
 */
internal fun handleTierClick(selected: Ref.ObjectRef<*>, tier: ProductType, cards: List<*>, tiers: List<*>, scale: Float, view: View) {
    @Suppress("UNCHECKED_CAST")
    (selected as Ref.ObjectRef<Any?>).element = tier
    LicenseManager.refreshTierCards(cards, selected, tiers, scale)
}
