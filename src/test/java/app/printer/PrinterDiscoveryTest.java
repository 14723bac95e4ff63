/*
 * Resolves a printer typed by address and scans a subnet, both against a LoopbackPrinter on the
 * local host. When IPP answers, PrinterResolver reads the model, trays and output bins; without
 * IPP, the name and duplex come from PJL. checkPrinterOnline is tried on reachable, silent and
 * special addresses. PrinterDiscoveryTask is pointed at 127.0.0 through a system property, which
 * tearDown restores.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import testsupport.SavedSetting;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.printer.LoopbackPrinter;

/** Connecting a printer typed by IP and scanning the LAN, against the loopback printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryTest {
    private LoopbackPrinter printer;

    /**
     * Holds the subnet property's earlier value so tearDown can put it back.
     */
    private final SavedSetting savedSetting = new SavedSetting("zallevex.discovery.subnet");

    @After
    public void tearDown() throws Exception {
        // Restored before closing, so the property is reset even if close throws.
        savedSetting.restore();
        // Left null when a test fails before starting a printer.
        if (printer != null) {
            printer.close();
        }
    }

    private PrinterDiscovery discovery() {
        return new PrinterDiscovery(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ipConnectReadsModelTraysAndBinsOverIpp() throws Exception {
        printer = LoopbackPrinter.start();

        // resolve is a suspend call, run through the shared runBlocking helper; 1000 is the
        // resolver's first argument.
        DiscoveredPrinter found = PrintControllerTest.run((s, c) -> new PrinterResolver(1000, discovery(), LoopbackPrinter.HOST).resolve(c));

        assertNotNull(found);
        assertEquals("Brother HL-L2350DW", found.name);
        assertEquals(LoopbackPrinter.HOST, found.ip);
        // A Brother laser stays on raw 9100 even with IPP open.
        assertEquals(Transport.RAW_9100, found.transport);
        assertEquals(9100, found.port);
        assertEquals("/ipp/print", found.ippPath);
        assertTrue(found.supportsDuplex);
        // Media sources and output bins come from the IPP attributes, in the order checked here.
        assertEquals(Arrays.asList("auto", "tray-1", "manual"), found.supportedMediaSources);
        assertEquals(Arrays.asList("face-down", "face-up"), found.supportedOutputBins);
    }

    @Test
    public void ipConnectWithoutIppTakesNameAndDuplexFromPjl() throws Exception {
        // Started with 0 as the last argument; here PJL, not IPP, must supply the name and duplex.
        printer = LoopbackPrinter.start(LoopbackPrinter.HOST, 9100, 0);
        // Model and duplex are changed between the two resolves, and each resolve reports the
        // values current at that time.
        printer.model = "Brother HL-1210W series";
        printer.duplex = true;

        DiscoveredPrinter withDuplex = PrintControllerTest.run((s, c) -> new PrinterResolver(1000, discovery(), LoopbackPrinter.HOST).resolve(c));
        printer.duplex = false;
        DiscoveredPrinter without = PrintControllerTest.run((s, c) -> new PrinterResolver(1000, discovery(), LoopbackPrinter.HOST).resolve(c));

        // The trailing "series" is dropped from the PJL model name.
        assertEquals("Brother HL-1210W", withDuplex.name);
        assertEquals(Transport.RAW_9100, withDuplex.transport);
        assertTrue("INFO CONFIG lists DUPLEX", withDuplex.supportsDuplex);
        assertFalse(without.supportsDuplex);
    }

    @Test
    public void savedPrinterCountsAsOnlineOnEitherPortOrAsAPseudoAddress() throws Exception {
        printer = LoopbackPrinter.start(LoopbackPrinter.HOST, 9100, 0);
        PrinterDiscovery discovery = discovery();

        // Restoring an IPP printer checks 631 first, then falls back to 9100.
        boolean saved = PrintControllerTest.<Boolean>run((s, c) -> discovery.checkPrinterOnline(LoopbackPrinter.HOST, 631, 300, c));
        boolean silent = PrintControllerTest.<Boolean>run((s, c) -> discovery.checkPrinterOnline("127.0.0.3", 9100, 300, c));
        // An address with a 999 octet can't be reached, yet it counts as online.
        boolean demo = PrintControllerTest.<Boolean>run((s, c) -> discovery.checkPrinterOnline("192.168.1.999", 9100, 300, c));
        // system.print, the address of the system print entry the scan lists, also counts as
        // online.
        boolean system = PrintControllerTest.<Boolean>run((s, c) -> discovery.checkPrinterOnline("system.print", 9100, 300, c));

        assertTrue(saved);
        assertFalse(silent);
        assertTrue(demo);
        assertTrue(system);
    }

    @Test
    public void scanFindsTheLoopbackPrinterThenSystemAndDemoEntries() throws Exception {
        printer = LoopbackPrinter.start();
        // Points the scan at 127.0.0 so it reaches the loopback; tearDown restores the property.
        System.setProperty("zallevex.discovery.subnet", "127.0.0");

        // Runs the scan with 2200L as the task's second argument and collects the returned list.
        List<DiscoveredPrinter> found = PrintControllerTest.run((s, c) -> new PrinterDiscoveryTask(discovery(), 2200L).run(c));

        // The LAN printer comes first, then the system print entry, then the demo entry.
        assertEquals(3, found.size());
        DiscoveredPrinter lan = found.get(0);
        assertEquals(LoopbackPrinter.HOST, lan.ip);
        assertEquals("Brother HL-L2350DW", lan.name);
        assertEquals(Transport.RAW_9100, lan.transport);
        assertEquals(Arrays.asList("auto", "tray-1", "manual"), lan.supportedMediaSources);
        assertEquals("system.print", found.get(1).ip);
        assertEquals(Transport.SYSTEM_PRINT, found.get(1).transport);
        assertTrue(found.get(2).isDemo);
    }
}
