/*
 * Switches between two layouts on a click by calling PageUtils.switchLayoutMode with the same two
 * layouts and two buttons each time. Only the final flag differs: true for kind 0 and false for
 * any other kind.
 */
package app.preview;

import android.view.View;
import android.widget.LinearLayout;

import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;

public final class LayoutToggleClickListener implements View.OnClickListener {
   /**
    * Fixed at construction, so a button meant to switch the other way needs its own instance with
    * the other kind.
    */
   public final int kind;
   public final LinearLayout expandedLayout;
   public final LinearLayout collapsedLayout;
   public final MaterialButton primaryButton;
   public final MaterialButton secondaryButton;

   public LayoutToggleClickListener(
      LinearLayout expandedLayout, LinearLayout collapsedLayout, MaterialButton primaryButton, MaterialButton secondaryButton, int kind
   ) {
      this.kind = kind;
      this.expandedLayout = expandedLayout;
      this.collapsedLayout = collapsedLayout;
      this.primaryButton = primaryButton;
      this.secondaryButton = secondaryButton;
   }

   @Override
   public final void onClick(View v) {
      switch (kind) {
         case 0:
            PageUtils.switchLayoutMode(this.expandedLayout, this.collapsedLayout, this.primaryButton, this.secondaryButton, true);
            return;
         default:
            PageUtils.switchLayoutMode(this.expandedLayout, this.collapsedLayout, this.primaryButton, this.secondaryButton, false);
            return;
      }
   }
}
