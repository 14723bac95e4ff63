package com.zallevex.brotherprint.billing

import android.view.View
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class TierClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val tier: LicenseTier,
    private val list: List<*>,
    private val otherList: List<*>,
    private val value: Float
) : View.OnClickListener {
    /**
     * Restores the element types the constructor erased and forwards everything, plus the clicked
     * view, to handleTierClick.
     */
    override fun onClick(view: View) {
        handleTierClick(ref as Ref.ObjectRef<Float>, tier, list as List<LicenseTier>, otherList as List<LicenseTier>, value, view)
    }
}
