/*
 * Integration tests that drive the Context singleton against the live Google document list feed;
 * they run only when the email and password system properties are set. setUp stores the
 * credentials and a testfile output directory in Settings, clears local jdh and jdc files, and
 * builds an authenticated HTTP transport. The main test deletes remote jdh and jdc documents,
 * queues five zips with pauses between them, and waits until Context is no longer busy. It then
 * expects no such files locally and five of each remotely. searchByTitleSuffix queries the feed by
 * title and keeps only the entries that end in the given extension.
 */
package eagle.tool.app.ui;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;

import eagle.tool.app.Settings;
import eagle.tool.app.Settings.SettingKey;
import eagle.tool.app.google.DocsListUtil;
import eagle.tool.app.google.DocsListUtil.DocumentListEntry;
import eagle.tool.app.google.DocsListUtil.DocumentListFeed;
import eagle.tool.app.google.DocsListUtil.Link;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.BackingStoreException;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ContextTest {
    /**
     * The pushes come one second apart after start, so later files can arrive while earlier ones
     * are still being processed.
     */
    @Test
    public void test() throws InterruptedException, HttpResponseException, IOException {
        deleteAllJdhAndJdc(transport);
        Assert.assertThat(searchByTitleSuffix(transport, "jdh").size(), Matchers.is(0));
        Assert.assertThat(searchByTitleSuffix(transport, "jdc").size(), Matchers.is(0));

        final Context context = Context.getInstance();
        context.start();
        context.pushForBuild(new File("testfile/test0.zip"));
        Thread.sleep(1000);
        context.pushForBuild(new File("testfile/test1.zip"));
        Thread.sleep(1000);
        context.pushForBuild(new File("testfile/test2.zip"));
        Thread.sleep(1000);
        context.pushForBuild(new File("testfile/test3.zip"));
        Thread.sleep(1000);
        context.pushForBuild(new File("testfile/testbook.zip"));

        // Polls once per second until Context is idle, with no time limit.
        while (context.isBusy()) {
            Thread.sleep(1000);
        }
        // Once Context is idle, the output directory must hold no jdh or jdc files. The remote
        // service must hold five of each, to match the five zips pushed.
        Assert.assertThat(outputDirectory.listFiles(FILTER_OF_JDH).length, Matchers.is(0));
        Assert.assertThat(outputDirectory.listFiles(FILTER_OF_JDC).length, Matchers.is(0));
        Assert.assertThat(searchByTitleSuffix(transport, "jdh").size(), Matchers.is(5));
        Assert.assertThat(searchByTitleSuffix(transport, "jdc").size(), Matchers.is(5));
    }

    @Test
    public void showJdhAndJdc() throws HttpResponseException, IOException {
        List<DocumentListEntry> entries = searchByTitleSuffix(transport, "jdh");
        for (DocumentListEntry entry : entries) {
            System.out.println(entry.title + ", updated=" + entry.updated + ", selflink=" + Link.find(entry.links, "self"));
        }
        entries = searchByTitleSuffix(transport, "jdc");
        for (DocumentListEntry entry : entries) {
            System.out.println(entry.title + ", updated=" + entry.updated + ", selflink=" + Link.find(entry.links, "self"));
        }
    }

    @Before
    public void setUp() throws BackingStoreException, HttpResponseException, IOException {
        // Assume skips every test, instead of failing it, when the credentials are missing.
        Assume.assumeTrue(isProvidedAccountInformation());
        // Clearing first keeps any earlier stored value out of this run.
        Settings.clearSettings();
        Settings.setSetting(SettingKey.EMAIL, EMAIL);
        Settings.setSetting(SettingKey.PASSWORD, PASSWORD);
        Settings.setSetting(SettingKey.OUTPUT_DIRECTORY, "testfile");
        cleanUpOutputDirectory();

        final ClientLogin authenticator = DocsListUtil.createClientLogin("com.example-sample-app-v1", EMAIL, PASSWORD);
        transport = DocsListUtil.createHttpTransport(authenticator);
    }

    /**
     * Deletes every file in the output directory whose name ends in jdh or jdc, then asserts that
     * none remain.
     */
    void cleanUpOutputDirectory() {
        outputDirectory = new File(Settings.getSetting(SettingKey.OUTPUT_DIRECTORY));
        File[] files = outputDirectory.listFiles(FILTER_OF_JDH);
        for (File file : files) {
            file.delete();
        }
        files = outputDirectory.listFiles(FILTER_OF_JDC);
        for (File file : files) {
            file.delete();
        }
        Assert.assertThat(outputDirectory.listFiles(FILTER_OF_JDH).length, Matchers.is(0));
        Assert.assertThat(outputDirectory.listFiles(FILTER_OF_JDC).length, Matchers.is(0));
    }

    static final FilenameFilter FILTER_OF_JDH = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Matches the bare suffix with no dot, so a name like abcjdh also matches.
            if (name != null && name.endsWith("jdh")) {
                return true;
            } else {
                return false;
            }
        }
    };
    static final FilenameFilter FILTER_OF_JDC = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if (name != null && name.endsWith("jdc")) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * The wildcard If-Match header matches any current version of a document, so each delete goes
     * ahead whatever that version is. The header stays in the transport's defaults for later
     * requests.
     */
    void deleteAllJdhAndJdc(HttpTransport transport) throws HttpResponseException, IOException {
        ((GoogleHeaders)transport.defaultHeaders).set("If-Match", "*");
        List<DocumentListEntry> entries = searchByTitleSuffix(transport, "jdh");
        for (DocumentListEntry entry : entries) {
            final HttpRequest delete = transport.buildDeleteRequest();
            // Each document is deleted through its self link.
            delete.url = new GenericUrl(Link.find(entry.links, "self"));
            delete.execute();
        }
        entries = searchByTitleSuffix(transport, "jdc");
        for (DocumentListEntry entry : entries) {
            final HttpRequest delete = transport.buildDeleteRequest();
            delete.url = new GenericUrl(Link.find(entry.links, "self"));
            delete.execute();
        }
    }

    /**
     * Sends title:<type> as a URL-encoded query, then keeps only entries whose title ends in a dot
     * plus the given suffix. For "jdh", book.jdh is kept and jdh-notes is not.
     */
    static List<DocumentListEntry> searchByTitleSuffix(HttpTransport transport, String type) throws HttpResponseException, IOException {
        final DocumentListFeed feed = DocsListUtil
                .executeGetFeed(transport,
                        new GenericUrl("https://docs.google.com/feeds/default/private/full/?q="
                                + URLEncoder.encode("title:" + type, "utf-8")));
        final List<DocumentListEntry> result = new ArrayList<DocumentListEntry>(feed.docs.size());
        for (ListIterator<DocumentListEntry> i = feed.docs.listIterator(); i.hasNext();) {
            DocumentListEntry entry = i.next();
            if (!entry.title.endsWith("." + type)) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * Read once when the class loads; null when the property is absent.
     */
    static String EMAIL = System.getProperty("email");
    static String PASSWORD = System.getProperty("password");

    private File outputDirectory;
    private HttpTransport transport;

    /**
     * Prints a usage hint to standard error and returns false if either property is missing.
     */
    boolean isProvidedAccountInformation() {
        if (EMAIL == null || PASSWORD == null) {
            System.err.println("Usage: Please set system property. \"email\" and \"password\" are required.");
            return false;
        }
        return true;
    }
}
