/*
 * Prints one page with SecurePrinterJob and checks that the PDF folder in the user's home gains
 * exactly one file. The print call runs on its own thread while the test thread confirms the print
 * dialog. The test then waits for the file to appear.
 */
package com.cyrario.iris.dist;

import static org.junit.Assert.*;

import com.cyrario.netstart.client.service.SecurePrinterJob;

import java.awt.print.Printable;
import java.io.File;

import org.junit.Test;

/** N11: SecurePrinterJob prints through the system's default printer (CUPS with its PDF printer in CI). */
public class PrintingTest {

    static int pdfs(File dir) {
        String[] names = dir.list();
        // A missing folder makes list return null, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    @Test(timeout = 60000)
    public void aPrintableIsPrinted() throws Exception {
        File out = new File(System.getProperty("user.home"), "PDF");
        int before = pdfs(out);
        SecurePrinterJob job = SecurePrinterJob.getSecurePrinterJob();
        // A one-element array lets the print thread hand back its failure. A lambda cannot assign
        // to a local variable.
        Exception[] failure = new Exception[1];
        Thread printing = new Thread(() -> {
            try {
                job.print((Printable) (g, format, page) -> {
                    // Only page 0 exists, so the job prints a single page.
                    if (page > 0)
                        return Printable.NO_SUCH_PAGE;
                    g.drawString("printed through SecurePrinterJob", 100, 100);
                    return Printable.PAGE_EXISTS;
                });
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        printing.start();
        // the print dialog, confirmed as a user does
        Swing.click("Print");
        printing.join();
        assertNull(failure[0]);
        // Polls every 200 ms for up to twenty seconds, because the file appears some time after
        // print returns.
        for (int i = 0; i < 100 && pdfs(out) == before; i++)
            Thread.sleep(200);
        assertEquals(before + 1, pdfs(out));
    }
}
