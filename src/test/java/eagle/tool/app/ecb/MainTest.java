/*
 * Runs the console entry point in three ways: building and uploading one zip, clearing stored
 * settings with the clean option, and taking a default answer at a prompt. The upload check logs
 * in separately and polls the Google Docs document list for the new files.
 */
package eagle.tool.app.ecb;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;
import eagle.tool.app.google.DocsListUtil;

import com.google.api.client.http.HttpTransport;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Console mode against the stand-in, with the account of the email and password system properties.
 * The clean option opens the window afterwards, so it needs a display.
 */
public class MainTest {
    /**
     * These are null when the property is not given on the command line.
     */
    static String EMAIL = System.getProperty("email");
    static String PASSWORD = System.getProperty("password");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void buildsAndUploadsEachZip() throws Exception {
        // The start is set one second early, so a document stamped in the same second as the run
        // still counts as updated after start.
        Instant start = Instant.now().minusSeconds(1);
        // A unique base name keeps waitForDocument from matching an upload left over from an
        // earlier run.
        String name = "console" + System.nanoTime();
        File zip = new File(folder.getRoot(), name + ".zip");
        Files.copy(new File("testfile/test1.zip").toPath(), zip.toPath());
        Settings.setSetting(SettingKey.EMAIL, EMAIL);
        Settings.setSetting(SettingKey.PASSWORD, PASSWORD);
        // Output goes to the temp folder, where the .jdc name is looked up after the run.
        Settings.setSetting(SettingKey.OUTPUT_DIRECTORY, folder.getRoot().getAbsolutePath());

        Main.main(new String[] { zip.getPath() });

        HttpTransport transport = DocsListUtil.createHttpTransport(DocsListUtil.createClientLogin("test", EMAIL, PASSWORD));
        assertThat(DocsListUtil.waitForDocument(transport, name + ".jdh", start), is(true));
        // The content file's name is taken from the first .jdc left in the output folder.
        String content = folder.getRoot().list((dir, file) -> file.endsWith(".jdc"))[0];
        assertThat(DocsListUtil.waitForDocument(transport, content, start), is(true));
    }

    @Test
    public void cleanClearsStoredSettings() throws Exception {
        Settings.setSetting(SettingKey.EMAIL, EMAIL);
        Settings.setSetting(SettingKey.OUTPUT_DIRECTORY, "testfile");
        // Both streams are saved before main, because opening the window replaces them.
        PrintStream out = System.out;
        PrintStream err = System.err;

        Main.main(new String[] { Messages.getString("Main.OPT_CLEAN") });

        // The window takes over standard output.
        System.setOut(out);
        System.setErr(err);
        // Every frame is disposed, so the window opened by the clean option does not outlive the
        // test.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        assertThat(Settings.getSetting(SettingKey.EMAIL), is(""));
        assertThat(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY), is(""));
    }

    @Test
    public void emptyAnswerTakesTheDefault() throws Exception {
        InputStream in = System.in;
        // A lone newline is an empty answer. System.in is put back in finally, so later tests read
        // the real one.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        try {
            assertThat(Main.readUserInput("Output directory:", "default"), is("default"));
        } finally {
            System.setIn(in);
        }
    }
}
