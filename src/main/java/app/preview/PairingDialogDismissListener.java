/*
 * When the dialog is dismissed, cancels the captured coroutine scope and clears the relay's static
 * pairing listener, so work in that scope stops and the relay keeps no listener.
 */
package app.preview;

import android.content.DialogInterface;

import app.calls.HomeGatewayRelay;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class PairingDialogDismissListener implements DialogInterface.OnDismissListener {
   public final CoroutineScope scope;

   public PairingDialogDismissListener(CoroutineScope scope) {
      this.scope = scope;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      CoroutineScopeKt.cancel(this.scope, null);
      HomeGatewayRelay relay = HomeGatewayRelay.INSTANCE;
      HomeGatewayRelay.pairingListener = null;
   }
}
