/*
 * Click handler for a preset tier card. It stores its own session as the current choice in the
 * shared holder. It then has LicenseManager redraw the tier cards using the items, selections and
 * scale it was built with.
 */
package app.activation;

import android.view.View;

import java.util.ArrayList;
import kotlin.jvm.internal.Ref;

public final class ApplyPresetClickListener implements View.OnClickListener {
    public final Ref.ObjectRef holder;

    public final ProductType session;

    public final ArrayList items;

    public final ArrayList selections;

    public final float scale;

    public ApplyPresetClickListener(Ref.ObjectRef holder, ProductType session, ArrayList items, ArrayList selections, float scale) {
        this.holder = holder;
        this.session = session;
        this.items = items;
        this.selections = selections;
        this.scale = scale;
    }

    @Override
    public final void onClick(View v) {
        this.holder.element = this.session;
        LicenseManager.refreshTierCards(this.items, holder, this.selections, this.scale);
    }
}
