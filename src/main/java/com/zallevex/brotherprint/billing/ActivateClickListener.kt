/*
 * Forwards a tap to LicenseManager.handleActivateClick, passing along the activity, product
 * holder, code, quota object and dialog that were captured when the listener was built.
 */
package com.zallevex.brotherprint.billing

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.activation.LicenseManager
import app.activation.ProductType
import kotlin.jvm.internal.Ref

/** Helper to handle activation click with captured context */
class ActivateClickListener(
    private val manager: LicenseManager,
    private val activity: android.app.Activity,
    private val ref: Ref.ObjectRef<*>,
    private val code: String,
    private val quota: PrintSettings,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The holder is cast back to hold ProductType. Because of erasure, a wrong element type
        // would only fail later, where the element is read.
        @Suppress("UNCHECKED_CAST")
        manager.handleActivateClick(activity, ref as Ref.ObjectRef<ProductType>, code, quota, dialog, view)
    }
}
