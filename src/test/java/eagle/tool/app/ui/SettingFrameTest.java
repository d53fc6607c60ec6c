/*
 * Fills the settings dialog's three fields, presses OK and checks what is stored and whether the
 * dialog closes. An empty field keeps the dialog open and leaves the field after it unstored,
 * while a full set completes the settings and disposes the dialog.
 */
package eagle.tool.app.ui;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;

import java.util.prefs.BackingStoreException;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The settings dialog under a display. The fields are, in order: email, password, output directory.
 */
public class SettingFrameTest {

    /**
     * Sets the fields in order, then clicks the button whose text is the bundle's okButton text,
     * found with MainFrameTest.find.
     */
    void fillAndPressOk(SettingFrame dialog, String email, String password, String outputDirectory) {
        find(dialog, 0).setText(email);
        find(dialog, 1).setText(password);
        find(dialog, 2).setText(outputDirectory);
        MainFrameTest.find(dialog.getContentPane(), JButton.class, Messages.getString("SettingFrame.okButton")).doClick();
    }

    static JTextField find(SettingFrame dialog, int index) {
        // Field indexes 0, 1 and 2 map to content-pane positions 1, 3 and 5, so a change in the
        // dialog's layout breaks this mapping.
        return (JTextField) dialog.getContentPane().getComponent(new int[] { 1, 3, 5 }[index]);
    }

    @Test
    public void okStoresFilledFieldsAndStopsAtEmptyOne() throws BackingStoreException {
        // Starts from no stored settings, so earlier runs do not affect what OK stores.
        Settings.clearSettings();
        Settings.setSetting(SettingKey.PASSWORD, "");
        SettingFrame dialog = new SettingFrame();
        dialog.setVisible(true);
        assertThat(find(dialog, 1) instanceof JPasswordField, is(true));

        fillAndPressOk(dialog, "reader@example.com", "", "testfile");
        assertThat(Settings.getSetting(SettingKey.EMAIL), is("reader@example.com"));
        // The password is empty, so the output directory after it is not stored and the dialog
        // stays open.
        assertThat(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY), is(""));
        assertThat(dialog.isDisplayable(), is(true));

        fillAndPressOk(dialog, "reader@example.com", "bookshelf", "testfile");
        assertThat(Settings.isCompleted(), is(true));
        assertThat(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY), is("testfile"));
        assertThat(dialog.isDisplayable(), is(false));
        // Cleared again so the stored account does not reach other tests.
        Settings.clearSettings();
    }
}
