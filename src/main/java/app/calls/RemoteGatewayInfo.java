/*
 * Holds what is known about one remote print gateway: pairing code, printer name and address,
 * transport, IPP path, gateway and broker identity, format, color and duplex flags, raster and
 * chunking limits, a measured round-trip value, and lists of media sources and output bins. All
 * twenty fields are final and set only by the constructor. equals and hashCode cover the same
 * twenty fields in the same order, so equal instances always hash alike.
 */
package app.calls;

import app.printer.Transport;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteGatewayInfo {
   public final String pairingCode;
   public final String printerName;
   public final String printerIp;
   /**
    * Compared by reference in equals and hashed with its own hashCode.
    */
   public final Transport transport;
   /**
    * The only field that may be null; equals and hashCode both handle the null case.
    */
   public final String ippPath;
   public final String gatewayType;
   public final String brokerHost;
   public final boolean supportsPdf;
   public final boolean supportsDuplex;
   public final boolean supportsPwgRaster;
   public final boolean supportsUrf;
   public final boolean supportsColor;
   public final int optimalRasterDpi;
   public final int protoVer;
   public final boolean supportsBinChunk;
   public final boolean supportsZlib;
   public final int maxChunkBytes;
   /**
    * Stored as given; nothing here measures or checks it, and a different value makes two
    * otherwise equal instances unequal.
    */
   public final long measuredE2eRttMs;
   @NotNull
   public final List supportedMediaSources;
   @NotNull
   public final List supportedOutputBins;

   /**
    * The two lists are kept as the very objects passed in, so a caller that later changes one also
    * changes this object's equality and hash code.
    */
   public RemoteGatewayInfo(@NotNull String pairingCode, @NotNull String printerName, @NotNull String printerIp, @NotNull Transport transport, @Nullable String ippPath, @NotNull String gatewayType, @NotNull String brokerHost, boolean supportsPdf, boolean supportsDuplex, boolean supportsPwgRaster, boolean supportsUrf, boolean supportsColor, int optimalRasterDpi, int protoVer, boolean supportsBinChunk, boolean supportsZlib, int maxChunkBytes, long measuredE2eRttMs, @NotNull List supportedMediaSources, @NotNull List supportedOutputBins) {
      super();
      this.pairingCode = pairingCode;
      this.printerName = printerName;
      this.printerIp = printerIp;
      this.transport = transport;
      this.ippPath = ippPath;
      this.gatewayType = gatewayType;
      this.brokerHost = brokerHost;
      this.supportsPdf = supportsPdf;
      this.supportsDuplex = supportsDuplex;
      this.supportsPwgRaster = supportsPwgRaster;
      this.supportsUrf = supportsUrf;
      this.supportsColor = supportsColor;
      this.optimalRasterDpi = optimalRasterDpi;
      this.protoVer = protoVer;
      this.supportsBinChunk = supportsBinChunk;
      this.supportsZlib = supportsZlib;
      this.maxChunkBytes = maxChunkBytes;
      this.measuredE2eRttMs = measuredE2eRttMs;
      this.supportedMediaSources = supportedMediaSources;
      this.supportedOutputBins = supportedOutputBins;
   }

   public final int getMaxChunkBytes() {
      return this.maxChunkBytes;
   }

   public final long getMeasuredE2eRttMs() {
      return this.measuredE2eRttMs;
   }

   public final int getOptimalRasterDpi() {
      return this.optimalRasterDpi;
   }

   public final int getProtoVer() {
      return this.protoVer;
   }

   @NotNull
   public final List getSupportedMediaSources() {
      return this.supportedMediaSources;
   }

   @NotNull
   public final List getSupportedOutputBins() {
      return this.supportedOutputBins;
   }

   public final boolean getSupportsBinChunk() {
      return this.supportsBinChunk;
   }

   public final boolean getSupportsColor() {
      return this.supportsColor;
   }

   public final boolean getSupportsPdf() {
      return this.supportsPdf;
   }

   public final boolean getSupportsPwgRaster() {
      return this.supportsPwgRaster;
   }

   public final boolean getSupportsUrf() {
      return this.supportsUrf;
   }

   @NotNull
   public final Transport getTransport() {
      return this.transport;
   }

   /**
    * Folds each field into the running value as hash * 31 + fieldHash, in declaration order, with
    * int overflow simply wrapping; every field, early or late in the chain, still changes the
    * result.
    */
   public int hashCode() {
      int base = this.pairingCode.hashCode();
      int hash = base * 31 + this.printerName.hashCode();
      hash = hash * 31 + this.printerIp.hashCode();
      hash = hash * 31 + this.transport.hashCode();
      String ippPath = this.ippPath;
      int ippHash;
      // A null path contributes 0, the same as any path whose own hash is 0; equals still tells
      // those two cases apart.
      if (ippPath == null) {
         ippHash = 0;
      } else {
         ippHash = ippPath.hashCode();
      }

      hash = (hash * 31 + ippHash) * 31 + this.gatewayType.hashCode();
      hash = hash * 31 + this.brokerHost.hashCode();
      // Boolean.hashCode gives 1231 for true and 1237 for false, so flipping supportsPdf alone
      // shifts this step's result by 6 * 31 before the later multiplications.
      hash = (hash * 31 + Boolean.hashCode(this.supportsPdf)) * 31 + Boolean.hashCode(this.supportsDuplex);
      hash = (hash * 31 + Boolean.hashCode(this.supportsPwgRaster)) * 31 + Boolean.hashCode(this.supportsUrf);
      hash = (hash * 31 + Boolean.hashCode(this.supportsColor)) * 31 + Integer.hashCode(this.optimalRasterDpi);
      hash = (hash * 31 + Integer.hashCode(this.protoVer)) * 31 + Boolean.hashCode(this.supportsBinChunk);
      hash = (hash * 31 + Boolean.hashCode(this.supportsZlib)) * 31 + Integer.hashCode(this.maxChunkBytes);
      // Long.hashCode XORs the upper and lower 32 bits, so large round-trip values still fold into
      // an int; the list hashes depend on element order, per the List contract.
      hash = (hash * 31 + Long.hashCode(this.measuredE2eRttMs)) * 31 + this.supportedMediaSources.hashCode();
      return hash * 31 + this.supportedOutputBins.hashCode();
   }

   @NotNull
   public String toString() {
      return "RemoteGatewayInfo(pairingCode=" + this.pairingCode + ", printerName=" + this.printerName + ", printerIp=" + this.printerIp + ", transport=" + this.transport + ", ippPath=" + this.ippPath + ", gatewayType=" + this.gatewayType + ", brokerHost=" + this.brokerHost + ", supportsPdf=" + this.supportsPdf + ", supportsDuplex=" + this.supportsDuplex + ", supportsPwgRaster=" + this.supportsPwgRaster + ", supportsUrf=" + this.supportsUrf + ", supportsColor=" + this.supportsColor + ", optimalRasterDpi=" + this.optimalRasterDpi + ", protoVer=" + this.protoVer + ", supportsBinChunk=" + this.supportsBinChunk + ", supportsZlib=" + this.supportsZlib + ", maxChunkBytes=" + this.maxChunkBytes + ", measuredE2eRttMs=" + this.measuredE2eRttMs + ", supportedMediaSources=" + this.supportedMediaSources + ", supportedOutputBins=" + this.supportedOutputBins + ")";
   }

   /**
    * Checks fields in declaration order and returns false at the first mismatch; strings compared
    * through Intrinsics.areEqual also count two nulls as equal.
    */
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RemoteGatewayInfo)) {
         return false;
      } else {
         RemoteGatewayInfo that = (RemoteGatewayInfo)other;
         if (!Intrinsics.areEqual(this.pairingCode, that.pairingCode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.printerName, that.printerName)) {
            return false;
         } else if (!this.printerIp.equals(that.printerIp)) {
            return false;
         } else if (this.transport != that.transport) {
            return false;
         } else if (!Intrinsics.areEqual(this.ippPath, that.ippPath)) {
            return false;
         } else if (!this.gatewayType.equals(that.gatewayType)) {
            return false;
         } else if (!Intrinsics.areEqual(this.brokerHost, that.brokerHost)) {
            return false;
         } else if (this.supportsPdf != that.supportsPdf) {
            return false;
         } else if (this.supportsDuplex != that.supportsDuplex) {
            return false;
         } else if (this.supportsPwgRaster != that.supportsPwgRaster) {
            return false;
         } else if (this.supportsUrf != that.supportsUrf) {
            return false;
         } else if (this.supportsColor != that.supportsColor) {
            return false;
         } else if (this.optimalRasterDpi != that.optimalRasterDpi) {
            return false;
         } else if (this.protoVer != that.protoVer) {
            return false;
         } else if (this.supportsBinChunk != that.supportsBinChunk) {
            return false;
         } else if (this.supportsZlib != that.supportsZlib) {
            return false;
         } else if (this.maxChunkBytes != that.maxChunkBytes) {
            return false;
         } else if (this.measuredE2eRttMs != that.measuredE2eRttMs) {
            // List.equals compares element by element in order, so the same sources listed in a
            // different order make the instances unequal.
            return false;
         } else if (!this.supportedMediaSources.equals(that.supportedMediaSources)) {
            return false;
         } else {
            return this.supportedOutputBins.equals(that.supportedOutputBins);
         }
      }
   }
}
