package widgets;

import android.view.View;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

/**
 * Click actions on a view, by kind. Kind 4 (the preview dialog's "reset zoom"): the page view goes
 * back to the whole page fitted in the view.
 */
public final class ViewActionListener implements View.OnClickListener {
    public final int kind;
    public final View view;

    public ViewActionListener(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onClick(View clicked) {
        ZoomablePreviewView preview = (ZoomablePreviewView) view;
        preview.fitImageToView();
        preview.invalidate();
    }
}
