/*
 * Builds the main window, where dropped zip files are checked, queued for building in the shared
 * Context singleton, and reported back through progress bars and a log. initializeUI registers a
 * ContextListener that redraws the queue list and the two progress bars as Context reports events,
 * and that collects error messages into a list. ZipTransferHandler handles drops: it makes sure
 * settings are complete, tries the stored credentials, then pushes each zip onto the queue and
 * starts the context. OutputTextArea sends System.out and System.err into a TextAreaOutputStream.
 * Every write to that stream schedules a flush that moves the buffered text into the area on the
 * event thread.
 */
package eagle.tool.app.ui;

import com.google.api.client.http.HttpResponseException;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;
import eagle.tool.app.google.Uploader;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class MainFrame extends JFrame {
    /**
     * Built in initializeUI; creating it redirects standard output and error for the whole
     * process.
     */
    OutputTextArea logArea;
    /**
     * Registered with the Context singleton in initializeUI to keep the header widgets in step
     * with the queue.
     */
    Context.ContextListener contextListener;
    /**
     * Receives each message passed to the listener's errorOccurred, in the order the messages
     * arrive.
     */
    final List<String> errors = new ArrayList<String>(1);

    /**
     * Closing the window exits the JVM. All widgets exist when the constructor returns, but the
     * frame is not made visible here.
     */
    public MainFrame() throws HeadlessException {
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        initializeUI();
    }

    /**
     * The header panel holds the drop label, the queue list and two hidden progress bars in rows 0
     * to 3, above a scrolling log. The header has weighty 0 in the main grid, so all extra height
     * goes to the log row, which has weighty 1.
     */
    void initializeUI() {
        final GridBagLayout mainLayout = new GridBagLayout();
        final GridBagLayout headerLayout = new GridBagLayout();
        final JPanel headerPanel = new JPanel();
        headerPanel.setLayout(headerLayout);

        // One handler serves both the drop label and the queue list, so files dropped on either
        // are handled the same way.
        ZipTransferHandler zipTransferHandler = new ZipTransferHandler(this);
        final JLabel dropArea = new JLabel(Messages.getString("MainFrame.DropArea"), SwingConstants.CENTER);
        dropArea.setTransferHandler(zipTransferHandler);
        addComponent(headerPanel, headerLayout, dropArea, 0, 0, 1, 1, 1, 0);

        final JLabel fileList = new JLabel();
        fileList.setTransferHandler(zipTransferHandler);
        // Inside the header, only the queue list has weighty 1, so it takes the header's spare
        // height.
        addComponent(headerPanel, headerLayout, fileList, 0, 1, 1, 1, 1, 1);

        final JProgressBar buildingProgress = new JProgressBar();
        // Both bars stay hidden until Context reports started and are hidden again on
        // completedAll.
        buildingProgress.setVisible(false);
        buildingProgress.setStringPainted(true);
        addComponent(headerPanel, headerLayout, buildingProgress, 0, 2, 1, 1, 1, 0);

        final JProgressBar uploadingProgress = new JProgressBar();
        uploadingProgress.setVisible(false);
        uploadingProgress.setStringPainted(true);
        addComponent(headerPanel, headerLayout, uploadingProgress, 0, 3, 1, 1, 1, 0);

        addComponent(getContentPane(), mainLayout, headerPanel, 0, 0, 1, 1, 1, 0);

        contextListener = new Context.ContextListener() {
            @Override
            public void uploadingChanged(File uploading) {
                // A null file means nothing is uploading, which shows as an empty bar label.
                if (uploading == null) {
                    uploadingProgress.setString("");
                } else {
                    uploadingProgress.setString(uploading.getAbsolutePath());
                }
            }

            @Override
            public void uploadProgressChanged(int percentage) {
                uploadingProgress.setValue(percentage);
            }

            @Override
            public void published(String message) {
                // Published messages go to System.out, which OutputTextArea has redirected into
                // the log area.
                System.out.println(message);
            }

            @Override
            public void buildingChanged(File building) {
                // The list is rebuilt from the whole queue on each change. HTML lets the JLabel
                // show one numbered line per file; two queued zips give "1:/a.zip<br />2:/b.zip".
                Queue<File> zipForBuildQueue = Context.getInstance().getZipForBuildQueue();
                StringBuilder b = new StringBuilder("<html><body>");
                int index = 0;
                for (Iterator<File> i = zipForBuildQueue.iterator(); i.hasNext();) {
                    File zip = i.next();
                    index++;
                    b.append(index).append(":").append(zip.getAbsolutePath()).append("<br />");
                }
                b.append("</body></html>");
                fileList.setText(b.toString());

                if (building == null) {
                    buildingProgress.setString("");
                } else {
                    buildingProgress.setString(building.getAbsolutePath());
                }
            }

            @Override
            public void buildProgressChanged(int percentage) {
                buildingProgress.setValue(percentage);
            }

            @Override
            public void completedAll() {
                buildingProgress.setVisible(false);
                uploadingProgress.setVisible(false);
            }

            @Override
            public void started() {
                buildingProgress.setVisible(true);
                uploadingProgress.setVisible(true);
            }

            @Override
            public void errorOccurred(String message) {
                errors.add(message);
            }
        };
        // Registered only after every widget the listener touches has been created.
        Context.getInstance().addContextListener(contextListener);

        final JScrollPane scroll = new JScrollPane();
        logArea = new OutputTextArea();
        // The text area sits in the viewport, so it scrolls as the log grows.
        scroll.getViewport().add(logArea);
        addComponent(getContentPane(), mainLayout, scroll, 0, 1, 1, 1, 1, 1);

        final JMenu menu = new JMenu(Messages.getString("MainFrame.Menu.File"));

        menu.add(new JMenuItem(new AbstractAction(Messages.getString("MainFrame.Menu.File.Settings")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // While Context reports busy, a message is shown and the settings dialog does not
                // open.
                if (Context.getInstance().isBusy()) {
                    JOptionPane.showMessageDialog(MainFrame.this, Messages.getString("MainFrame.Menu.File.Settings.Busy"));
                    return;
                }
                SettingFrame settingFrame = new SettingFrame();
                settingFrame.setLocationRelativeTo(MainFrame.this);
                // Modal, so setVisible blocks until the dialog is disposed.
                settingFrame.setModal(true);
                settingFrame.setVisible(true);
            }
        }));

        setJMenuBar(new JMenuBar());
        getJMenuBar().add(menu);
        // The content pane takes mainLayout here, after components were added with constraints
        // already stored in that same layout object.
        getContentPane().setLayout(mainLayout);
        setSize(new Dimension(600, 400));
        setTitle(Messages.getString("MainFrame.Title"));
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Stores the constraints in the given layout and then adds the component to the container;
     * they apply only if the container uses that same layout. Every cell gets 6-pixel insets and
     * fills both ways. For example, (0, 1, 1, 1, 1, 1) puts a component in column 0, row 1,
     * growing in both width and height.
     */
    void addComponent(Container panel, GridBagLayout layout, JComponent component, int x, int y, int w, int h, double weightx, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.set(6, 6, 6, 6);
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = GridBagConstraints.BOTH;
        layout.setConstraints(component, c);
        panel.add(component);
    }

    /**
     * Accepts drops of file lists and turns each zip among them into a build job.
     */
    static class ZipTransferHandler extends TransferHandler {
        final MainFrame mainFrame;

        public ZipTransferHandler(MainFrame mainFrame) {
            this.mainFrame = mainFrame;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            for (DataFlavor flavor : support.getDataFlavors()) {
                if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                    return true;
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
		@Override
        public boolean importData(TransferSupport support) {
            // importData can be reached without a prior canImport call, so the flavor is checked
            // again.
            if (!canImport(support)) {
                return false;
            }

            // If settings are incomplete, a modal settings dialog opens first. The drop goes on
            // only if the settings are complete once it closes; otherwise it is rejected.
            if (!Settings.isCompleted()) {
                SettingFrame settingFrame = new SettingFrame();
                settingFrame.setLocationRelativeTo(mainFrame);
                settingFrame.setModal(true);
                settingFrame.setVisible(true);
                if (!Settings.isCompleted()) {
                    return false;
                }
            }
            try {
                // The Uploader instance is not kept. Only whether constructing it throws decides
                // if the drop goes on.
                new Uploader(Settings.getSetting(SettingKey.EMAIL), Settings.getSetting(SettingKey.PASSWORD));
            } catch (HttpResponseException e) {
                // Only a 403 clears the stored credentials; any other HTTP error rejects the drop
                // and keeps them. The error is printed to the log area.
                if (e.response.statusCode == 403) {
                    JOptionPane.showMessageDialog(mainFrame, Messages.getString("MainFrame.FailureToAuth"));
                    Settings.setSetting(SettingKey.EMAIL, "");
                    Settings.setSetting(SettingKey.PASSWORD, "");
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                // Any other I/O failure is also reported as an authentication failure and clears
                // both stored credentials.
                JOptionPane.showMessageDialog(mainFrame, Messages.getString("MainFrame.FailureToAuth"));
                Settings.setSetting(SettingKey.EMAIL, "");
                Settings.setSetting(SettingKey.PASSWORD, "");
                return false;
            }

            boolean queued = false;
            try {
                List<File> fileList = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                for (File file : fileList) {
                    String filePath = file.getAbsolutePath();
                    // The suffix test is case sensitive, so a file named x.ZIP is skipped.
                    if (!filePath.endsWith(".zip")) {
                        // zip file only
                        System.err.println(Messages.getString("MainFrame.NotZipFile") + filePath);
                        continue;
                    }
                    System.out.println(Messages.getString("MainFrame.AcceptedFile") + filePath);
                    // Each accepted file is queued first and start is called after it, once for
                    // every accepted file.
                    Context.getInstance().pushForBuild(file);
                    queued = true;
                    Context.getInstance().start();
                }
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
                throw e;
            }

            // The drop succeeds when at least one file was queued; a failure to read the files
            // leaves it failed.
            return queued;
        }
    }

    /**
     * A read-only text area that shows process output. Its constructor replaces System.out and
     * System.err, so the most recently built instance receives all later output.
     */
    static class OutputTextArea extends JTextArea {
        TextAreaOutputStream out;
        public OutputTextArea() throws HeadlessException {
            super();
            setEditable(false);
            setAutoscrolls(true);
            out = new TextAreaOutputStream(this);
            // Both streams write into the same buffer, so output and error text appear in the
            // order they were written.
            System.setOut(new PrintStream(out));
            System.setErr(new PrintStream(out));
        }

        public void flush() {
            // The buffer is read and reset together under the stream's lock on the event thread, so
            // text written before this run is appended with it and text written after waits for the next.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String message;
                    synchronized (out) {
                        message = out.toString();
                        out.reset();
                    }
                    append(message);
                    // Moving the caret and selection to the end keeps the newest log text in view.
                    int length = getText().length();
                    setSelectionStart(length);
                    setSelectionEnd(length);
                    setCaretPosition(length);
                }
            });
        }
    }

    /**
     * A byte buffer in which each write schedules a flush of the owning text area. The area reads
     * and empties the buffer under this object's lock, which the synchronized writes also take.
     */
    static class TextAreaOutputStream extends ByteArrayOutputStream {
        private OutputTextArea textArea;
        public TextAreaOutputStream(OutputTextArea textArea) {
            super();
            this.textArea = textArea;
        }
        @Override
        public synchronized void write(byte b[], int off, int len) {
            super.write(b, off, len);
            textArea.flush();
        }

        @Override
        public synchronized void write(int b) {
            super.write(b);
            textArea.flush();
        }

        @Override
        public void write(byte[] b) throws IOException {
          super.write(b);
          textArea.flush();
        }
    }
}
