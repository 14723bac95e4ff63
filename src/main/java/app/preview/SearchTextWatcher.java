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
               ((MainActivity) this.target).updatePageIndicator();
               return;
            }
         default:
            {
               // appcompat SearchView's own text watcher (R8 merged it into this class) updates the
               // view's query, submit, voice and close buttons; the real SearchView does that itself.
               s.toString();
               return;
            }
      }
   }
}
