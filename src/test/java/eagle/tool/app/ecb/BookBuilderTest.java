/*
 * Checks BookBuilder against testfile/testbook.zip. A normal build must leave exactly one header
 * file and one content file in the testfile directory. A zip whose page 2.png holds non-image
 * bytes must make build throw and leave its output folder empty. setUp removes earlier output so
 * that the counts start at zero.
 */
package eagle.tool.app.ecb;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookBuilderTest {
    /**
     * Holds the input zip as well as the output; setUp clears files ending in jdh or jdc before
     * each test.
     */
    File outputDirectory = new File("testfile");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convert() throws IOException {
        final BookBuilder bookBuilder = new BookBuilder(new File("testfile/testbook.zip"), outputDirectory, outputDirectory, BookBuilderListener.DEFAULT);
        bookBuilder.build();

        assertThat(outputDirectory.listFiles(FILTER_OF_JDH).length, is(1));
        assertThat(outputDirectory.listFiles(FILTER_OF_JDC).length, is(1));

        assertThat(bookBuilder.getOutContentFile().getParentFile(), is(outputDirectory));
        assertThat(bookBuilder.getOutHeaderFile().getParentFile(), is(outputDirectory));

        assertThat(bookBuilder.getOutContentFile().exists(), is(true));
        assertThat(bookBuilder.getOutHeaderFile().exists(), is(true));
    }

    @Test
    public void pageThatFailsEndsTheBuild() throws IOException {
        // testbook.zip with its second page replaced by bytes that are no image
        File zip = folder.newFile("badpage.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("testfile/testbook.zip"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Copies every entry under its own name and swaps only the bytes of 2.png, so page
                // order and the other pages stay as in testbook.zip.
                out.write(entry.getName().equals("2.png") ? "not an image".getBytes() : in.readAllBytes());
            }
        }
        File output = folder.newFolder();
        try {
            // ImageIO.read finds no reader for the text, so decoding that page yields null.
            // Wherever that page falls, build fails before any header is written, and the page
            // loop deletes its temporary content file, so the folder must stay empty.
            new BookBuilder(zip, output, output, BookBuilderListener.DEFAULT).build();
            fail("a book without its second page was built");
        } catch (Exception expected) {
        }
        assertThat(output.list().length, is(0));
    }

    @Before
    public void setUp() {
        for (File file: outputDirectory.listFiles(FILTER_OF_JDH)) {
            file.delete();
        }
        for (File file: outputDirectory.listFiles(FILTER_OF_JDC)) {
            file.delete();
        }
        assertThat(outputDirectory.listFiles(FILTER_OF_JDH).length, is(0));
        assertThat(outputDirectory.listFiles(FILTER_OF_JDC).length, is(0));
    }

    static final FilenameFilter FILTER_OF_JDH = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Matches on the end of the name only, without the dot.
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
}
