package app.preview;

import android.content.DialogInterface;

import app.calls.HomeGatewayRelay;

public final class PairingDialogDismissListener implements DialogInterface.OnDismissListener {
   public final A1.c_2 scope;

   public PairingDialogDismissListener(A1.c_2 scope) {
      this.scope = scope;
   }

   /**
    * Dismissing the dialog clears the relay's pairingListener, so later pairing events no longer
    * reach this dialog.
    */
   @Override
   public final void onDismiss(DialogInterface dialog) {
      w1.y_2.e(this.scope);
      HomeGatewayRelay relay = HomeGatewayRelay.INSTANCE;
      HomeGatewayRelay.pairingListener = null;
   }
}
