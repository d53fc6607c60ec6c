/*
 * Dialog that edits the stored email, password and output directory through Settings. The
 * constructor builds the widgets and then fills them from Settings; bindData relies on
 * initializeUI having created the fields. OK saves the fields one at a time and closes only when
 * all three are non-empty, while Cancel closes without saving. The output directory cannot be
 * typed; it changes only through a directory chooser.
 */
package eagle.tool.app.ui;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Callers set modality and location themselves; the constructor does neither.
 */
public class SettingFrame extends JDialog {
    private JTextField emailInput;
    /**
     * Declared as JTextField but holds a JPasswordField, so getText still returns the typed
     * password as a String.
     */
    private JTextField passwordInput;
    private JTextField outputDiretoryDisplay;

    public SettingFrame() {
        // Closing the window disposes the dialog without saving anything.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initializeUI();
        bindData();
    }

    /**
     * Copies the three stored values into the fields. It must run after initializeUI, which
     * creates them.
     */
    void bindData() {
        emailInput.setText(Settings.getSetting(SettingKey.EMAIL));
        passwordInput.setText(Settings.getSetting(SettingKey.PASSWORD));
        outputDiretoryDisplay.setText(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY));
    }

    void initializeUI() {
        // email
        final JLabel emailLabel = new JLabel(Messages.getString("SettingFrame.emailLabel"));
        emailInput = new JTextField();

        // password
        final JLabel passwordLabel = new JLabel(Messages.getString("SettingFrame.passwordLabel"));
        passwordInput = new JPasswordField();

        // outputDirectory
        final JLabel outputDiretoryLabel = new JLabel(Messages.getString("SettingFrame.outputDirectoryLabel"));
        outputDiretoryDisplay = new JTextField("");
        // Not editable, so the path changes only through the chooser button.
        outputDiretoryDisplay.setEditable(false);

        // buttons
        AbstractAction cancelAction = new AbstractAction(Messages.getString("SettingFrame.cancelButton")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        AbstractAction okAction = new AbstractAction(Messages.getString("SettingFrame.okButton")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each field is checked and saved before the next one is checked. If the password
                // is empty, a new email is already saved while the dialog stays open.
                if (!checkAndPutSetting(emailInput, SettingKey.EMAIL)) {
                    return;
                }
                if (!checkAndPutSetting(passwordInput, SettingKey.PASSWORD)) {
                    return;
                }
                if (!checkAndPutSetting(outputDiretoryDisplay, SettingKey.OUTPUT_DIRECTORY)) {
                    return;
                }

                dispose();
            }

            // Null or empty text counts as missing: focus moves to that field and the method
            // returns false. Otherwise the text is saved under the key. Whitespace counts as
            // content, so " " is saved.
            boolean checkAndPutSetting(JTextField input, SettingKey settingKey) {
                String text = input.getText();
                if (text == null || text.length() == 0) {
                    input.requestFocusInWindow();
                    return false;
                }
                Settings.setSetting(settingKey, text);
                return true;
            }
        };
        final JButton okButton = new JButton(okAction);

        // directory select button
        AbstractAction selectDirectoryAction = new AbstractAction("...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String currentPath = outputDiretoryDisplay.getText();
                // The chooser starts at the path shown now and allows only directories to be
                // picked.
                final JFileChooser chooser = new JFileChooser(currentPath);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Cancelling the chooser leaves the shown path unchanged.
                if (chooser.showOpenDialog(SettingFrame.this) == JFileChooser.APPROVE_OPTION) {
                    outputDiretoryDisplay.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        };
        final JButton selectDirectoryButton = new JButton(selectDirectoryAction);

        // The grid has three columns. Labels go in column 0 and inputs span columns 1 and 2,
        // except in the directory row, where column 2 holds the chooser button. The button row
        // spans all three columns.
        final GridBagLayout layout = new GridBagLayout();
        // email
        addComponent(layout, emailLabel, 0, 0, 1, 1, 0, 0);
        addComponent(layout, emailInput, 1, 0, 2, 1, 1, 0);
        // password
        addComponent(layout, passwordLabel, 0, 1, 1, 1, 0, 0);
        addComponent(layout, passwordInput, 1, 1, 2, 1, 1, 0);
        // output
        addComponent(layout, outputDiretoryLabel, 0, 2, 1, 1, 0, 0);
        addComponent(layout, outputDiretoryDisplay, 1, 2, 1, 1, 1, 0);
        addComponent(layout, selectDirectoryButton, 2, 2, 1, 1, 0, 0);
        // buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        // The button panel is the only cell with weighty 1, so it takes the spare height.
        addComponent(layout, buttonPanel, 0, 3, 3, 1, 1, 1);

        setSize(new Dimension(400, 200));
        getContentPane().setLayout(layout);
        setTitle(Messages.getString("SettingFrame.title"));
    }

    /**
     * Like the helper in MainFrame, but it always adds to this dialog's content pane and fills
     * horizontally only. Fields stretch in width and keep their preferred height.
     */
    void addComponent(GridBagLayout layout, JComponent component, int x, int y, int w, int h, double weightx, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.set(6, 6, 6, 6);
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(component, c);
        getContentPane().add(component);
    }
}
