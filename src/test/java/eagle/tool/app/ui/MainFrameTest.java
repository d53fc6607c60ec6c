/*
 * Drives the main window as a user would: it drops files on the drop area through its transfer
 * handler, waits for the shared Context to finish building and uploading, then checks the log area
 * and the stored settings. One case checks that a wrong password refuses the drop and clears the
 * account. Another checks that the log area keeps lines in order when one is written while another
 * is being appended.
 */
package eagle.tool.app.ui;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyArray;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.google.api.client.http.HttpTransport;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;
import eagle.tool.app.google.DocsListUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window under a display, against the stand-in with the account of the email and password
 * system properties.
 */
public class MainFrameTest {
    static String EMAIL = System.getProperty("email");
    static String PASSWORD = System.getProperty("password");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test opens its own frame, and tearDown
     * disposes it.
     */
    MainFrame frame = new MainFrame();

    @After
    public void tearDown() {
        frame.dispose();
    }

    /** The first component of the type in the container whose text is the given one. */
    static <T extends JComponent> T find(Container container, Class<T> type, String text) {
        // The search is depth-first and checks a component before its children, so the first match
        // in that order wins. Only labels and buttons are compared by text; any other component of
        // the type compares the text with itself and so matches on type alone.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text.equals(component instanceof JLabel ? ((JLabel) component).getText()
                    : component instanceof AbstractButton ? ((AbstractButton) component).getText() : text))) {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drops the files on the drop area, as a file manager does. */
    boolean drop(File... files) {
        // The drop area is the label whose text is the ui bundle's MainFrame.DropArea.
        JLabel dropArea = find(frame.getContentPane(), JLabel.class, Messages.getString("MainFrame.DropArea"));
        // The transferable offers only the file list flavor and returns the files for whatever
        // flavor is asked for, as a file manager's drop would.
        Transferable transferable = new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            @Override public Object getTransferData(DataFlavor flavor) { return Arrays.asList(files); }
        };
        // The handler is called directly, so no real drag is needed; the result is whether the
        // handler accepted the drop.
        return dropArea.getTransferHandler().importData(new TransferSupport(dropArea, transferable));
    }

    void settings(String email, String password, String outputDirectory) {
        Settings.setSetting(SettingKey.EMAIL, email);
        Settings.setSetting(SettingKey.PASSWORD, password);
        Settings.setSetting(SettingKey.OUTPUT_DIRECTORY, outputDirectory);
    }

    @Test
    public void dropQueuesZipAndSkipsOtherFiles() throws Exception {
        // The start is set one second early, so an upload in the same second still counts as after
        // it.
        Instant start = Instant.now().minusSeconds(1);
        String name = "window" + System.nanoTime();
        File zip = new File(folder.getRoot(), name + ".zip");
        Files.copy(new File("testfile/test2.zip").toPath(), zip.toPath());
        File text = folder.newFile("notes.txt");
        settings(EMAIL, PASSWORD, folder.getRoot().getAbsolutePath());

        // The text file comes first, so it must be logged as skipped while the zip is still
        // queued.
        drop(text, zip);
        Context context = Context.getInstance();
        // Waits at most about a minute for the context to stop being busy.
        for (int i = 0; i < 60 && context.isBusy(); i++) {
            Thread.sleep(1000);
        }

        HttpTransport transport = DocsListUtil.createHttpTransport(DocsListUtil.createClientLogin("test", EMAIL, PASSWORD));
        // The header is expected to reach the document list, which shows the upload happened.
        assertThat(DocsListUtil.waitForDocument(transport, name + ".jdh", start), is(true));
        // Uploaded files are deleted.
        assertThat(folder.getRoot().list((dir, file) -> file.endsWith(".jdh") || file.endsWith(".jdc")), is(emptyArray()));
        // Running an empty task on the event thread and waiting for it lets log appends posted
        // earlier be applied before the text is read.
        SwingUtilities.invokeAndWait(() -> { });
        // The log line is the bundle's NotZipFile text followed by the skipped file's absolute
        // path.
        assertThat(frame.logArea.getText(), containsString(Messages.getString("MainFrame.NotZipFile") + text.getAbsolutePath()));
    }

    @Test
    public void wrongPasswordRefusesDropAndClearsAccount() throws Exception {
        settings(EMAIL, "wrong", folder.getRoot().getAbsolutePath());
        // Closes the message that the login failed.
        Timer closer = new Timer(200, e -> {
            // This runs on the event thread every 200 ms until stopped, and it disposes any dialog
            // that is showing.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
        closer.start();
        boolean accepted = drop(new File("testfile/test3.zip"));
        closer.stop();

        // A refused login must refuse the drop, queue nothing and clear both stored account
        // fields.
        assertThat(accepted, is(false));
        assertThat(Context.getInstance().getZipForBuildQueue().isEmpty(), is(true));
        assertThat(Settings.getSetting(SettingKey.EMAIL), is(""));
        assertThat(Settings.getSetting(SettingKey.PASSWORD), is(""));
    }

    @Test
    public void logKeepsTextWrittenWhileItAppends() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Creating the area redirects standard output and error to it, so both are put back at
        // once.
        MainFrame.OutputTextArea logArea = new MainFrame.OutputTextArea();
        System.setOut(out);
        System.setErr(err);
        // Writes a second line at the moment the first one is appended to the area.
        logArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) {
                // Only the first insert, at offset 0, writes again. The second line lands at
                // offset 6, so the listener does not loop.
                if (e.getOffset() == 0) {
                    logArea.out.write("second\n".getBytes(), 0, 7);
                }
            }
            @Override public void removeUpdate(DocumentEvent e) { }
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        logArea.out.write("first\n".getBytes(), 0, 6);
        // The event queue is emptied twice, so a write made while the first append runs is also
        // applied before the check.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });

        // Both lines must appear in the order they were written, with neither lost.
        assertThat(logArea.getText(), is("first\nsecond\n"));
    }
}
