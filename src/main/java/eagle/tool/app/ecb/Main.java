/*
 * Entry point that turns zip files into book files and uploads them. With no arguments, or only
 * the clean option, main opens MainFrame. Any other argument switches to console mode: missing
 * settings are asked for, an Uploader is created from the stored email and password, and each
 * argument is built into the configured output directory. Each book's two files are uploaded on a
 * new thread, so uploads can overlap with building the next file.
 */
package eagle.tool.app.ecb;

import com.google.api.client.http.HttpResponseException;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;
import eagle.tool.app.google.Uploader;
import eagle.tool.app.google.Uploader.ResumableUploaderListener;
import eagle.tool.app.ui.MainFrame;
import eagle.util.EagleUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main {

    public static void main(String[] args) throws Exception {

        boolean cui = false;
        for (String arg : args) {
            if (Messages.getString("Main.OPT_CLEAN").equals(arg)) {
                Settings.clearSettings();
            } else {
                cui = true;
            }
        }

        if (cui) {
            cui(args);
        } else {
            new MainFrame().setVisible(true);
        }
    }

    static void cui(String[] args) throws IOException {
        if (!Settings.isCompleted()) {
            doSettingByCui();
        }

        Uploader uploader = null;
        try {
            uploader = new Uploader(Settings.getSetting(SettingKey.EMAIL),
                    Settings.getSetting(SettingKey.PASSWORD));
        } catch (HttpResponseException e) {
            // もし403ならば、パスワードが間違ってるということだからやり直し
            if (e.response.statusCode == 403) {
                doSettingByCui();
            }
            e.printStackTrace();
            // The process exits even after new settings were taken on a 403, so those settings
            // apply from the next run.
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        final File outputDirectory = new File(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY));

        // Files are built one after another; a failure on one is logged and the next is still
        // tried.
        for (String fileName : args) {
            try {
                buildAndUpload(uploader, new File(fileName), outputDirectory);
            } catch (Exception e) {
                EagleUtil.log(e);
            }
        }
    }

    /**
     * 構築及びアップロードを行います。
     * 
     * @param uploader
     *            アップローダー
     * @param input
     *            Zipファイル
     * @param outputDirectory
     *            出力ディレクトリ
     * @throws IOException
     */
    public static void buildAndUpload(final Uploader uploader, final File input,
            final File outputDirectory)
            throws IOException {
        System.out.println();
        System.out.println(Messages.getString("Main.BuildStart") + input.getAbsolutePath());
        // Header and content both go to the same directory.
        final BookBuilder builder = new BookBuilder(input, outputDirectory, outputDirectory,
                BookBuilderListener.DEFAULT);
        // A failed build is only logged; the upload thread below still starts and logs any failure
        // it meets with the missing output.
        try {
            builder.build();
        } catch (Exception e) {
            EagleUtil.log(e);
        }
        // Runs on its own non-daemon thread, so the JVM stays alive until the upload finishes even
        // after cui returns. The header is uploaded before the content.
        new Thread() {

            @Override
            public void run() {

                try {
                    final ResumableUploaderListener listener = new ResumableUploaderListener() {
                        @Override
                        public void doProgress(int uploaded, int total, int lastStatusCode) {
                            System.out.println(lastStatusCode + ":" + (uploaded * 100 / total)
                                    + "%" + " uploaded=" + uploaded + "/" + total);
                        }
                    };
                    System.out.println(Messages.getString("Main.UploadStart")
                            + builder.getOutHeaderFile().getAbsolutePath());
                    uploader.uploadResumable(builder.getOutHeaderFile(), "application/octet-stream",
                            listener);
                    System.out.println(Messages.getString("Main.UploadStart")
                            + builder.getOutContentFile());
                    uploader.uploadResumable(builder.getOutContentFile(), "application/octet-stream",
                            listener);
                    System.out.println(Messages.getString("Main.UploadCompleted"));
                    System.out.println(Messages.getString("Main.Completed") + input.getAbsolutePath());
                } catch (Exception e) {
                    EagleUtil.log(e);
                }
            };

        }.start();
    }

    /**
     * Email and password are asked for with no default, so blank answers repeat the prompt. The
     * directory defaults to the current working directory and is asked for again until it names an
     * existing path.
     */
    static void doSettingByCui() throws IOException {
        Settings.setSetting(SettingKey.EMAIL, readUserInput(Messages.getString("Main.GuideForEmail"), null));
        Settings.setSetting(SettingKey.PASSWORD, readUserInput(Messages.getString("Main.GuideForPassword"), null));

        File outputDirectory;
        String path = null;
        do {
            path = readUserInput(Messages.getString("Main.GuideForDirectory"),
                    new File(".").getAbsolutePath());
            outputDirectory = new File(path);

        } while (!outputDirectory.exists());
        Settings.setSetting(SettingKey.OUTPUT_DIRECTORY, outputDirectory.getAbsolutePath());
    }

    /** One reader for every question, so lines it has read ahead wait for the next one. */
    static BufferedReader reader;

    /**
     * With no default, blank lines repeat the prompt and end of input throws EOFException. With a
     * default, a blank line or end of input returns it, so pressing Enter accepts the value shown
     * in brackets.
     */
    static String readUserInput(String message, String defaultValue) throws IOException {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        String line = null;
        do {
            System.out.println(message + (defaultValue == null ? "" : "[" + defaultValue + "]"));
            line = reader.readLine();
            if (line == null && defaultValue == null) {
                throw new EOFException(message);
            }

        } while ((line == null || "".equals(line)) && defaultValue == null);

        return line != null && !"".equals(line) ? line : defaultValue;
    }
}
