package app.preview;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;

import androidx.appcompat.widget.SearchView;

import com.zallevex.brotherprint.ui.MainActivity;

/** Kind 0 refreshes the filter of the main screen, any other kind drives a SearchView. */
public final class SearchTextWatcher implements TextWatcher {
   public final int kind;
   public final KeyEvent.Callback target;

   public SearchTextWatcher(KeyEvent.Callback target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   private final void afterTextHook(Editable s) {
   }

   private final void afterSearchTextHook(Editable s) {
   }

   private final void beforeTextHook(int start, int count, int after, CharSequence s) {
   }

   private final void onTextHook(int start, int before, int count, CharSequence s) {
   }

   /**
    * Only onTextChanged acts. The before and after callbacks read kind and do nothing else.
    */
   @Override
   public final void afterTextChanged(Editable s) {
      int kind = this.kind;
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
      int kind = this.kind;
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before, int count) {
      switch (kind) {
         case 0:
            {
               boolean started = MainActivity.crashReportingStarted;
               ((MainActivity) this.target).refreshFilter();
               return;
            }
         default:
            {
               SearchView searchView = (SearchView) this.target;
               // The text of p is stored in V and tested for emptiness in the same step. The
               // result drives the calls and visibility below.
               boolean empty = TextUtils.isEmpty(searchView.V = searchView.p.getText());
               searchView.x(!empty);
               boolean flag = searchView.U;
               // 8 is View.GONE and 0 is View.VISIBLE. w is shown only when U is set, N is not,
               // and the text is empty, and in that case u is hidden.
               int visibility = 8;
               if (flag && !searchView.N && empty) {
                  searchView.u.setVisibility(8);
                  visibility = 0;
               }
               searchView.w.setVisibility(visibility);
               searchView.t();
               searchView.w();
               s.toString();
               return;
            }
      }
   }
}
