/*
 * Shows HTML pages in a browser tab and turns clicks on jns links into hosted application
 * launches. load picks a tab through WebManager, places a read-only JEditorPane in it and loads
 * the page. The hyperlink listener sends http links back into the same pane and jns links to
 * SwingLauncher on the dispatch thread. A document listener copies each page's title into the tab.
 */
package com.cyrario.netstart.browser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class WebLoader {

    private static final String HOSTNAME = "hostname";
    private static final String UNTITLED = "untitled";

    /**
     * Last page that loaded without error; its host replaces the placeholder host in jns links.
     */
    private URL httpURL_;
    private JEditorPane html_;
    private int componentId_;

    public void load(URL url) {
        if (url.getFile().length() == 0) {
            try {
                url = new URL(url, "/jns.html");
            } catch (Exception e) {
            }
        }

        WebManager manager = WebManager.instance();
        componentId_ = manager.getActiveWebComponent(url.toString());

        ClientAreaManager clientAreaManager = ClientAreaManager.instance();
        clientAreaManager.setComponent(componentId_, new JList());


        html_ = new JEditorPane();
        HTMLEditorKit editorKit = new HTMLEditorKit();
        // With automatic submission off, form submits reach the hyperlink listener as
        // FormSubmitEvent instead of being posted by the kit.
        editorKit.setAutoFormSubmission(false);
        html_.setEditorKit(editorKit);
        html_.setEditable(false);
        html_.addHyperlinkListener(createHyperLinkListener());
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(html_);

        clientAreaManager.setComponent(componentId_, sp);
        setPageURL(url, UNTITLED);
    }

    /**
     * On failure the tab shows the error and httpURL_ keeps the previous page. On success a title
     * listener is added to the current document, and the tab reads untitledString until a title
     * arrives; a null untitledString leaves the title alone.
     */
    private void setPageURL(URL url, String untitledString) {
        ClientAreaManager clientAreaManager = ClientAreaManager.instance();

        try {
            html_.setPage(url);
        } catch (MalformedURLException e) {
            clientAreaManager.setLoadingError(componentId_, "Unable to parse location address.");
            return;
        } catch (IOException e) {
            clientAreaManager.setLoadingError(componentId_, "Page not found.");
            return;
        }

        httpURL_ = url;
        html_.getDocument().addDocumentListener(new TitleUpdaterListener(componentId_, url.toString()));
        if (untitledString != null)
            clientAreaManager.setTitle(componentId_, untitledString, null, url.toString());
    }

    public HyperlinkListener createHyperLinkListener() {
        return new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                // Only activated links are acted on; entering and leaving a link are ignored.
                if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if (hle instanceof HTMLFrameHyperlinkEvent) {
                        // FormSubmitEvent is a subtype of HTMLFrameHyperlinkEvent, so it is tested
                        // inside this branch; its form data become the launch parameters.
                        if (hle instanceof FormSubmitEvent) {
                            FormSubmitEvent fse = (FormSubmitEvent) hle;
                            processLink(fse.getURL(), fse.getData());
                        } else {
                            HTMLDocument htmlDoc = (HTMLDocument) html_.getDocument();
                            // Other frame links are loaded by the document into their target
                            // frame.
                            htmlDoc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) hle);
                        }
                    } else {
                        URL url = hle.getURL();
                        // no URL where no handler knows the link's protocol
                        if (url != null) {
                            processLink(url, url.getQuery());
                        }
                    }
                }
            }

            private void processLink(URL url, String params) {
                String protocol = url.getProtocol();
                // Only http and jns are acted on; any other protocol, https included, is ignored.
                if (protocol.equals("http")) {
                    setPageURL(url, UNTITLED);
                } else if (protocol.equals("jns")) {
                    if (url.getHost().equals(HOSTNAME)) {
                        String host = httpURL_.getHost();
                        int port = url.getPort();
                        String file = url.getFile();
                        try {
                            url = new URL("jns", host, port, file);
                        } catch (MalformedURLException e) {
                        }
                    }

                    JNSLauncher launcher = new JNSLauncher(url, params);
                    // The launch runs later on the dispatch thread, where its dialogs and tab
                    // registration happen.
                    SwingUtilities.invokeLater(launcher);
                }
            }
        };
    }

    private static class JNSLauncher implements Runnable {
        private URL url_;
        private String query_;

        JNSLauncher(URL url, String query) {
            url_ = url;
            query_ = query;
        }

        public void run() {
            SwingLauncher launcher = new SwingLauncher();
            launcher.launch(url_, query_);
        }
    }

    private class UpdateTitle implements Runnable {
        private int componentId_;
        private String title_;
        private String url_;

        UpdateTitle(int componentId, String title, String url) {
            componentId_ = componentId;
            title_ = title;
            url_ = url;
        }

        public void run() {
            ClientAreaManager manager = ClientAreaManager.instance();
            manager.setTitle(componentId_, title_, null, url_);
        }
    }

    private class TitleUpdaterListener implements DocumentListener {
        private int componentId_;
        private String url_;

        public TitleUpdaterListener(int componentId, String url) {
            componentId_ = componentId;
            url_ = url;
        }

        public void insertUpdate(DocumentEvent documentEvent) {
            updateTitle(documentEvent);
        }

        public void removeUpdate(DocumentEvent documentEvent) {
            updateTitle(documentEvent);
        }

        public void changedUpdate(DocumentEvent documentEvent) {
            updateTitle(documentEvent);
        }

        /**
         * Reads the title property, falling back to TITLE, on every document change. It posts the
         * title to the dispatch thread, because the HTML may be loaded on another thread.
         */
        private void updateTitle(DocumentEvent documentEvent) {
            Document doc = documentEvent.getDocument();
            String title = (String) doc.getProperty("title");
            if (title == null)
                title = (String) doc.getProperty("TITLE");
            if (title != null) {
                SwingUtilities.invokeLater(new UpdateTitle(componentId_, title, url_));
            }
        }
    }
}
