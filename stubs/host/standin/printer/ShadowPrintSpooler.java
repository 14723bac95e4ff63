package standin.printer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Android's print spooler, as a Robolectric shadow of PrintManager: print() drives
 * the app's PrintDocumentAdapter the way the spooler does (onStart, onLayout with the job's
 * attributes, onWrite of all pages into a file, onFinish) and keeps each spooled job (name,
 * attributes, layout info, the file written, or the failure) for the tests.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {

    /** One job as the spooler saw it. */
    public static final class SpooledJob {
        public final String name;
        public final PrintAttributes attributes;
        public volatile PrintDocumentInfo info;
        public volatile File document;
        public volatile String failure;
        public volatile boolean finished;

        SpooledJob(String name, PrintAttributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static final List<SpooledJob> jobs = Collections.synchronizedList(new ArrayList<>());

    /** Where the spooled documents go; the test's temp folder, or java.io.tmpdir. */
    public static volatile File spoolDir = new File(System.getProperty("java.io.tmpdir"));

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        SpooledJob job = new SpooledJob(printJobName, attributes);
        jobs.add(job);
        CancellationSignal signal = new CancellationSignal();
        // The adapter is driven on the calling thread, with no print dialog, before print()
        // returns; Android's PrintManager instead hands the job to the system print spooler and
        // returns at once, and the adapter's callbacks come later.
        adapter.onStart();
        CountDownLatch laidOut = new CountDownLatch(1);
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
                laidOut.countDown();
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                job.failure = String.valueOf(error);
                laidOut.countDown();
            }

            @Override
            public void onLayoutCancelled() {
                job.failure = "layout cancelled";
                laidOut.countDown();
            }
        }, new Bundle());
        await(laidOut);
        if (job.info != null) {
            try {
                File file = File.createTempFile("spooled_", ".pdf", spoolDir);
                ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                CountDownLatch written = new CountDownLatch(1);
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        job.document = file;
                        written.countDown();
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        job.failure = String.valueOf(error);
                        written.countDown();
                    }

                    @Override
                    public void onWriteCancelled() {
                        job.failure = "write cancelled";
                        written.countDown();
                    }
                });
                await(written);
            } catch (IOException e) {
                job.failure = e.toString();
            }
        }
        adapter.onFinish();
        job.finished = true;
        // Always null here, whereas Android's print() returns the PrintJob it created when the
        // print service is available.
        return null;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
