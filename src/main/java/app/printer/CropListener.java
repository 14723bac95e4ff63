/*
 * Submits one print job to a network printer over IPP, trying each candidate path, plain or TLS
 * connection, attribute quirk and protocol version in turn until an attempt succeeds or a fatal
 * result ends the search. invokeSuspend gets the port and path from the printer address and orders
 * the paths and schemes. For each attempt it builds the request bytes, streams them followed by
 * the file as one fixed-length body, then reads the HTTP code and the IPP status. A shared cache
 * keyed by host and port marks printers that need TLS, so later jobs try TLS first. Cancellation
 * is polled through the optional isCancelled callback, and the outcome comes back as an
 * IppJobResponse with a success flag, a status and a message in one of two languages.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import app.util.HashUtil;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.TuplesKt;
import kotlin.io.CloseableKt;
import kotlin.text.CharsKt;
import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Sends a print job over IPP/IPPS, trying each path, scheme, quirk and protocol version in turn.
 */
public final class CropListener extends SuspendLambda implements Function2<Object, Object, Object> {
   public Object scope;
   public final int defaultPort;
   public final String printerAddress;
   public final String host;
   public final String printerName;
   public final String printerModel;
   public final File file;
   /**
    * isCancelled may be null, and then no cancellation checks happen; all these arguments are kept
    * so that create can copy them into each new instance.
    */
   public final Function0 isCancelled;
   public final int copies;
   public final String jobName;
   public final String documentFormat;
   public final DuplexMode duplexMode;

   public CropListener(int defaultPort, String printerAddress, String host, String printerName, String printerModel, File file, Function0 isCancelled, int copies, String jobName, String documentFormat, DuplexMode duplexMode, Continuation completion) {
      super(2, completion);
      this.defaultPort = defaultPort;
      this.printerAddress = printerAddress;
      this.host = host;
      this.printerName = printerName;
      this.printerModel = printerModel;
      this.file = file;
      this.isCancelled = isCancelled;
      this.copies = copies;
      this.jobName = jobName;
      this.documentFormat = documentFormat;
      this.duplexMode = duplexMode;
   }

   @Override
   public final Object invoke(Object value, Object completion) {
      // Builds a fresh instance bound to the new continuation and runs its body from the start;
      // the Unit argument only satisfies the resume signature.
      return ((CropListener)this.create(value, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // The copy takes the same print arguments plus the caller's continuation, so each run starts
      // with clean state; scope records the value it was created with.
      CropListener listener = new CropListener(this.defaultPort, this.printerAddress, this.host, this.printerName, this.printerModel, this.file, this.isCancelled, this.copies, this.jobName, this.documentFormat, this.duplexMode, completion);
      listener.scope = value;
      return listener;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows at once if the body is resumed with a failure instead of a value.
      ResultKt.throwOnFailure(result);
      // The pair holds the port, which is defaultPort when the address has none, and an optional
      // path; a null or blank path means only the default path list is used.
      Pair hostPort = IppHelper.parseHostPort(this.printerAddress, this.defaultPort);
      int port = ((Number)hostPort.getFirst()).intValue();
      String rawPath = (String)hostPort.getSecond();
      String preferredPath = null;
      if (rawPath != null && !StringsKt.isBlank(rawPath)) {
         preferredPath = IppHelper.normalizeIppPath(rawPath);
      }

      List paths;
      if (preferredPath != null) {
         // the configured path first, then the remaining default paths
         List first = CollectionsKt.listOf(preferredPath);
         List<Object> others = new ArrayList<>();
         for (Object candidate : IppHelper.IPP_PATHS) {
            if (!Intrinsics.areEqual((String)candidate, preferredPath)) {
               others.add(candidate);
            }
         }

         // The preferred path is tried first and appears only once. For example, IPP_PATHS [A, B,
         // C] with preferred B gives [B, A, C], and preferred D gives [D, A, B, C].
         paths = CollectionsKt.plus(first, others);
      } else {
         paths = IppHelper.IPP_PATHS;
      }

      // The host is trimmed so the same printer maps to one key, e.g. host " prn " on port 631
      // gives "prn:631".
      String cacheKey = StringsKt.trim(this.host).toString() + ":" + port;
      // a printer known to need TLS is tried over TLS first
      List tlsOrder = Intrinsics.areEqual(IppHelper.getCache().get(cacheKey), Boxing.boxBoolean(true))
            ? CollectionsKt.listOf(new Boolean[]{Boxing.boxBoolean(true), Boxing.boxBoolean(false)})
            : CollectionsKt.listOf(new Boolean[]{Boxing.boxBoolean(false), Boxing.boxBoolean(true)});
      List quirks = IppHelper.quirksFor(this.printerName, this.printerModel);
      // The language flag picks between the two message texts for every result and error built
      // below.
      boolean chinese = HashUtil.isLanguage("zh");
      // The length is read once and used as part of every attempt's fixed body size, so the file
      // must not change size while the job runs.
      long fileLength = this.file.length();
      String lastError;
      if (chinese) {
         lastError = "\u672a\u54cd\u5e94 IPP " + port + " \u7aef\u53e3";
      } else {
         lastError = "No response on IPP port " + port;
      }

      // Holds the last parsed IPP status and goes into every failure result; it stays -1 when no
      // attempt got a readable IPP response.
      int status = -1;
      for (Object pathOption : paths) {
         String path = (String)pathOption;
         for (Object tlsOption : tlsOrder) {
            boolean useTls = (Boolean)tlsOption;
            boolean tlsResponded = false;
            boolean tryNextScheme = false;
            boolean failNow = false;

            quirkLoop:
            for (Object quirkOption : quirks) {
               IppQuirk quirk = (IppQuirk)quirkOption;
               boolean nextQuirk = false;
               // IPP versions as major/minor: 1.1 first, then 2.0
               List versions = CollectionsKt.listOf(new Pair[]{TuplesKt.to(Boxing.boxInt(1), Boxing.boxInt(1)), TuplesKt.to(Boxing.boxInt(2), Boxing.boxInt(0))});
               for (Object versionOption : versions) {
                  Pair version = (Pair)versionOption;
                  int versionMajor = ((Number)version.getFirst()).intValue();
                  int versionMinor = ((Number)version.getSecond()).intValue();
                  // Checked before each attempt so a cancelled job opens no further connection.
                  if (this.isCancelled != null && (Boolean)this.isCancelled.invoke()) {
                     throw new CancellationException(chinese
                           ? "\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62 IPP \u6253\u5370\u4efb\u52a1"
                           : "IPP print job cancelled by user");
                  }

                  HttpURLConnection connection = null;
                  boolean requestSent = false;
                  try {
                     // The request holds only the IPP header and attributes for this path,
                     // version, scheme and quirk; the file contents follow it on the same stream.
                     byte[] request = IppHelper.buildPrintJobRequest(this.host, port, path, this.copies, this.jobName, this.documentFormat, this.duplexMode, versionMajor, versionMinor, useTls, this.printerName, this.printerModel, quirk);
                     HttpURLConnection opened = IppHelper.openConnection(port, 4500, 30000, this.host, path, useTls);
                     // The declared length must equal the header bytes plus the file bytes
                     // exactly, since the body is streamed without buffering the whole file.
                     opened.setFixedLengthStreamingMode(request.length + fileLength);
                     connection = opened;
                     OutputStream outputStream = connection.getOutputStream();
                     // An existing buffered stream is reused; any other stream is wrapped with a
                     // 64 KiB buffer so the chunked file copy makes fewer small writes.
                     BufferedOutputStream stream = outputStream instanceof BufferedOutputStream
                           ? (BufferedOutputStream)outputStream
                           : new BufferedOutputStream(outputStream, 65536);
                     try {
                        stream.write(request);
                        FileInputStream input = new FileInputStream(this.file);
                        try {
                           byte[] buffer = new byte[65536];
                           while (true) {
                              // Polled before every 64 KiB chunk, so a large file can be stopped
                              // partway through sending.
                              if (this.isCancelled != null && (Boolean)this.isCancelled.invoke()) {
                                 throw new CancellationException(chinese
                                       ? "\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62 IPP \u6253\u5370\u4efb\u52a1"
                                       : "IPP print job cancelled by user");
                              }

                              int read = input.read(buffer);
                              // read returns -1 at end of file; the buffer is never empty, so 0
                              // does not happen here and both end the copy.
                              if (read <= 0) {
                                 break;
                              }

                              stream.write(buffer, 0, read);
                           }
                        } catch (Throwable readError) {
                           // The file is closed with the original error attached and that error is
                           // then rethrown, so a close failure cannot hide it.
                           CloseableKt.closeFinally(input, readError);
                           throw readError;
                        }

                        CloseableKt.closeFinally(input, null);
                        stream.flush();
                     } catch (Throwable writeError) {
                        CloseableKt.closeFinally(stream, writeError);
                        throw writeError;
                     }

                     CloseableKt.closeFinally(stream, null);
                     // Set only after the whole body is written and the stream is closed; the
                     // timeout and error handlers use it to tell a failed connect from a failed
                     // reply.
                     requestSent = true;

                     int responseCode = connection.getResponseCode();
                     // getResponseCode gives -1 when the reply is not valid HTTP, so only a real
                     // HTTP code counts as the TLS endpoint having answered.
                     if (useTls && responseCode > 0) {
                        tlsResponded = true;
                     }

                     // When a plain attempt is told to switch to TLS, the host is cached as
                     // TLS-only and the remaining quirks and versions on this path are skipped so
                     // the next scheme can be tried.
                     if (!useTls && IppHelper.requiresTls(responseCode, connection.getHeaderField("Location"), connection.getHeaderField("Upgrade"))) {
                        try {
                           InputStream errorStream = connection.getErrorStream();
                           if (errorStream != null) {
                              errorStream.close();
                           }
                        } catch (Throwable closeError) {
                           // Errors from closing the error stream are swallowed so they cannot
                           // replace the HTTP result being handled.
                           ResultKt.createFailure(closeError);
                        }

                        IppHelper.getCache().put(cacheKey, Boxing.boxBoolean(true));
                        lastError = "HTTP " + responseCode + " (" + path + ")";
                        tryNextScheme = true;
                        break quirkLoop;
                     }

                     if (200 <= responseCode && responseCode < 300) {
                        if (useTls) {
                           // A successful TLS reply also marks the host as TLS-first for later
                           // jobs.
                           IppHelper.getCache().put(cacheKey, Boxing.boxBoolean(true));
                        }

                        String scheme = useTls ? "IPPS" : "IPP";
                        byte[] response = IppHelper.readAllBytes(connection.getInputStream());
                        // A reply too short to hold a status is still counted as submitted,
                        // reported with status 0.
                        if (response.length < 4) {
                           String message;
                           if (!chinese) {
                              message = scheme + " wireless print submitted (" + this.host + ":" + port + path + ")";
                           } else {
                              message = scheme + " \u65e0\u7ebf\u6253\u5370\u5df2\u63d0\u4ea4 (" + this.host + ":" + port + path + ")";
                           }

                           return new IppJobResponse(true, 0, message);
                        }

                        // status code sits in bytes 2 and 3 of the IPP response
                        status = response[3] & 0xff | (response[2] & 0xff) << 8;
                        if (status == 1283) {
                           // version not supported: try the next IPP version
                           continue;
                        }

                        // Any status from 0 to 255 counts as success and is returned with the path
                        // and document format in the message.
                        if (status >= 0 && status < 256) {
                           String message;
                           if (chinese) {
                              message = scheme + " \u65e0\u7ebf\u6253\u5370\u53d1\u9001\u6210\u529f (" + this.host + ":" + port + path + ", " + this.documentFormat + ")";
                           } else {
                              message = scheme + " wireless print sent (" + this.host + ":" + port + path + ", " + this.documentFormat + ")";
                           }

                           return new IppJobResponse(true, status, message);
                        }

                        CharsKt.checkRadix(16);
                        // Status 1034 gives "40A", so lastError reads "IPP status 0x40A".
                        String hex = Integer.toString(status, 16).toUpperCase(Locale.ROOT);
                        if (chinese) {
                           lastError = "IPP \u72b6\u6001\u7801 0x" + hex;
                        } else {
                           lastError = "IPP status 0x" + hex;
                        }

                        // This status stops the whole job with a failure; no other path, scheme or
                        // quirk is tried.
                        if (status == 1034) {
                           String message;
                           if (chinese) {
                              message = "IPP \u6253\u5370\u672a\u80fd\u5b8c\u6210\uff1a" + lastError;
                           } else {
                              message = "IPP print failed: " + lastError;
                           }

                           return new IppJobResponse(false, status, message);
                        }

                        // rejected attributes: retry with the next quirk
                        if ((status == 1024 || status == 1035 || status == 1037) && quirk != IppQuirk.OMIT_TRAY_AND_BIN) {
                           // With MEDIA_COL on version 1.1, version 2.0 is tried with the same
                           // quirk before moving to the next quirk.
                           if (quirk == IppQuirk.MEDIA_COL && versionMajor == 1) {
                              continue;
                           }

                           nextQuirk = true;
                        }

                        // Any other status ends the version loop; the next quirk is tried only if
                        // nextQuirk was set just above.
                        break;
                     } else {
                        try {
                           InputStream errorStream = connection.getErrorStream();
                           if (errorStream != null) {
                              errorStream.close();
                           }
                        } catch (Throwable closeError) {
                           ResultKt.createFailure(closeError);
                        }

                        lastError = "HTTP " + responseCode + " (" + path + ")";
                        // An HTTP 400 moves on to the next quirk, except after OMIT_TRAY_AND_BIN;
                        // other HTTP errors end the quirks for this scheme.
                        if (responseCode == 400 && quirk != IppQuirk.OMIT_TRAY_AND_BIN) {
                           nextQuirk = true;
                        }

                        break;
                     }
                  } catch (CancellationException cancelled) {
                     // cancellation is never treated as a print failure
                     throw cancelled;
                  } catch (SocketTimeoutException timeout) {
                     lastError = timeout.getLocalizedMessage();
                     if (lastError == null) {
                        if (chinese) {
                           lastError = "\u8bfb\u53d6\u6253\u5370\u673a\u56de\u6267\u8d85\u65f6";
                        } else {
                           lastError = "Printer response timed out";
                        }
                     }

                     // A timeout after the full body reached the configured path fails the job at
                     // once; a timeout elsewhere moves on to the next scheme or path.
                     failNow = requestSent && preferredPath != null && Intrinsics.areEqual(path, preferredPath);
                     break quirkLoop;
                  } catch (Exception error) {
                     lastError = error.getLocalizedMessage();
                     if (lastError == null) {
                        lastError = error.getClass().getSimpleName();
                     }

                     // A plain attempt moves on to TLS when it failed before sending, or when the
                     // reply broke off or was not valid HTTP; other errors end the schemes for
                     // this path.
                     tryNextScheme = !useTls && (!requestSent || error instanceof EOFException || error instanceof ProtocolException);
                     break quirkLoop;
                  } finally {
                     if (connection != null) {
                        try {
                           // Each attempt drops its own connection, and a disconnect error is
                           // swallowed so it cannot hide the attempt's result.
                           connection.disconnect();
                        } catch (Throwable disconnectError) {
                           ResultKt.createFailure(disconnectError);
                        }
                     }
                  }
               }

               // The version loop also ends here without nextQuirk when both versions return 1283,
               // so the quirk loop stops.
               if (!nextQuirk) {
                  break;
               }
            }

            // Returns the timeout as a failure right away with the last parsed status, skipping
            // all remaining schemes and paths.
            if (failNow) {
               String message;
               if (chinese) {
                  message = "IPP \u6253\u5370\u672a\u80fd\u5b8c\u6210\uff1a" + lastError;
               } else {
                  message = "IPP print failed: " + lastError;
               }

               return new IppJobResponse(false, status, message);
            }

            // A plain attempt that asked for no scheme switch, or a TLS attempt that got any HTTP
            // reply, ends the schemes for this path; the loop then goes on to the next path.
            if (!useTls && !tryNextScheme || useTls && tlsResponded) {
               break;
            }
         }
      }

      // Every combination failed; the message gives the most recent error, or the first "no
      // response" text when no attempt recorded one.
      String message;
      if (chinese) {
         message = "IPP \u6253\u5370\u672a\u80fd\u5b8c\u6210\uff1a" + lastError;
      } else {
         message = "IPP print failed: " + lastError;
      }

      return new IppJobResponse(false, status, message);
   }
}
