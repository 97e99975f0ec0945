/*
 * Holds a PrinterJob obtained under privilege and runs the print dialog and printing inside
 * doPrivileged, so the permission check rests on this class rather than its caller. The factory
 * returns null when no job could be obtained. Otherwise one instance serves both page setup and
 * printing of either a Pageable or a Printable; each print call sets the job's content, shows the
 * print dialog and prints only if the user confirms. Failures inside the privileged block come
 * back to the caller as PrinterException.
 */
package com.cyrario.netstart.client.service;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class SecurePrinterJob {

    private PrinterJob  printerJob_;
    
    public static SecurePrinterJob getSecurePrinterJob() {
        SecurePrinterJob job = new SecurePrinterJob();
        
        // A null job from PrinterJob.getPrinterJob yields null here rather than an unusable
        // wrapper.
        if (job.printerJob_ == null) {
                return null;
        }

        return job;
    }
    
    private SecurePrinterJob() {
        printerJob_ = (PrinterJob ) AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                return PrinterJob.getPrinterJob();
            }
        });
    }

    public PageFormat getDefaultPage() {
        // Runs without doPrivileged, so this and the page dialog are checked against the caller's
        // own permissions.
        return printerJob_.defaultPage();
    }
    
    public PageFormat showPageFormatDialog(PageFormat page) {
          // If the user cancels, PrinterJob returns the page passed in unchanged.
          return printerJob_.pageDialog( page );
    }

    public void print(Pageable pageable)
      throws PrinterException {
        try {
         PrintPageableAction pa = new PrintPageableAction(pageable);
         AccessController.doPrivileged( pa );
       }
       catch ( PrivilegedActionException e) {
            // A PrinterException from run is rethrown as is; any other cause is wrapped in a new
            // PrinterException that keeps the original as its cause.
            Throwable x = e.getCause();

            if ( x instanceof PrinterException) {
                throw (PrinterException ) x;
            }
            
            PrinterException  pe = new PrinterException();
            pe.initCause( e );
            
            throw pe;
       }
    }
    
    public void print(Printable painter)
      throws PrinterException {
        try {
           PrintPrintableAction pa = new PrintPrintableAction(painter);
           AccessController.doPrivileged( pa );
       }
       catch ( PrivilegedActionException e) {
            Throwable x = e.getCause();

            if ( x instanceof PrinterException) {
                throw (PrinterException ) x;
            }
            
            PrinterException  pe = new PrinterException();
            pe.initCause( e );
            
            throw pe;
       }
    }
    
    private class PrintPageableAction implements PrivilegedExceptionAction {
        
        private Pageable pageable_;

        PrintPageableAction(Pageable pageable) {
            pageable_ = pageable;
        }

        /* (non-Javadoc)
         * @see java.security.PrivilegedExceptionAction#run()
         */
        public Object run() throws PrinterException {
            // The job is shared across calls, so this replaces any content set by an earlier
            // print. If the dialog is cancelled, nothing prints and no exception is raised.
            printerJob_.setPageable( pageable_ );
            
            if (printerJob_.printDialog()) {
                printerJob_.print();
            }

            return null;
        }
    }

    private class PrintPrintableAction implements PrivilegedExceptionAction {
        
        private Printable painter_;

        PrintPrintableAction(Printable painter) {
            painter_ = painter;
        }
        
        /* (non-Javadoc)
         * @see java.security.PrivilegedExceptionAction#run()
         */
        public Object run() throws PrinterException {
            // Same flow as the Pageable case, with a Printable as the job's content.
            printerJob_.setPrintable( painter_ );
        
            if (printerJob_.printDialog()) {
                printerJob_.print();
            }
            
            return null;
        }
    }    
    
}
