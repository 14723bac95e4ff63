/*
 * Keeps a gateway pairing the user has saved: its pairing code, the name the user gave it, the
 * printer name, an optional IPP path and a duplex flag. getName and getRemoteName both return the
 * custom name, and getModel and getPrinterModel both return the printer name. equals and hashCode
 * use all five fields, so renaming a saved gateway makes it a different value.
 */
package app.calls;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SavedRemoteGateway {
   @NotNull
   public final String pairingCode;
   @NotNull
   public final String customName;
   @NotNull
   public final String printerName;
   /**
    * The only nullable field; equals compares it with Intrinsics.areEqual and hashCode maps null
    * to 0.
    */
   @Nullable
   public final String ippPath;
   public final boolean supportsDuplex;

   public SavedRemoteGateway(@NotNull String pairingCode, @NotNull String customName, @NotNull String printerName, @Nullable String ippPath, boolean supportsDuplex) {
      super();
      this.pairingCode = pairingCode;
      this.customName = customName;
      this.printerName = printerName;
      this.ippPath = ippPath;
      this.supportsDuplex = supportsDuplex;
   }

   /** The name this phone shows for the gateway: its custom name. */
   @NotNull
   public final String getRemoteName() {
      return this.customName;
   }

   // The names the discovery list reads a saved gateway by.
   @NotNull
   public final String getCode() {
      return this.pairingCode;
   }

   @NotNull
   public final String getName() {
      return this.customName;
   }

   @NotNull
   public final String getModel() {
      return this.printerName;
   }

   @NotNull
   public final String getPrinterModel() {
      return this.printerName;
   }

   /** A saved gateway is a real pairing, never the demo printer. */
   public final boolean isDemo() {
      return false;
   }

   /**
    * Chains hash * 31 + next over pairingCode, customName, printerName, ippPath and supportsDuplex
    * in that order. The last step adds 1231 for a duplex gateway or 1237 otherwise, so two entries
    * differing only in that flag hash 6 apart.
    */
   public int hashCode() {
      int hash = this.pairingCode.hashCode();
      int partial = hash * 31 + this.customName.hashCode();
      hash = partial * 31 + this.printerName.hashCode();
      String ippPath = this.ippPath;
      int ippHash;
      if (ippPath == null) {
         ippHash = 0;
      } else {
         ippHash = ippPath.hashCode();
      }

      return (hash * 31 + ippHash) * 31 + Boolean.hashCode(this.supportsDuplex);
   }

   @NotNull
   public String toString() {
      return "SavedRemoteGateway(pairingCode=" + this.pairingCode + ", customName=" + this.customName + ", printerName=" + this.printerName + ", ippPath=" + this.ippPath + ", supportsDuplex=" + this.supportsDuplex + ")";
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SavedRemoteGateway)) {
         return false;
      } else {
         SavedRemoteGateway that = (SavedRemoteGateway)other;
         if (!Intrinsics.areEqual(this.pairingCode, that.pairingCode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.customName, that.customName)) {
            return false;
         } else if (!Intrinsics.areEqual(this.printerName, that.printerName)) {
            return false;
         } else if (!Intrinsics.areEqual(this.ippPath, that.ippPath)) {
            return false;
         } else {
            return this.supportsDuplex == that.supportsDuplex;
         }
      }
   }
}
