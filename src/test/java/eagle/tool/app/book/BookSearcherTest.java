/*
 * Runs the book lookup end to end: a zip of drawn pages is built into a header file, and the item
 * stored in that header is checked. Other cases cover a name that finds nothing and how a file
 * name becomes search words.
 */
package eagle.tool.app.book;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import eagle.net.amazon.Commodity;
import eagle.tool.app.ecb.BookBuilder;
import eagle.tool.app.ecb.BookBuilderListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jp.co.alsarel.android.appli.jisui.BookHeaderFile;
import jp.co.alsarel.android.appli.jisui.BookInfomation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Looks books up in the stand-in shop (stubs/catalog.tsv): "Harbor Lights" finds volumes 1, 2 and 3
 * by Mika Tanaka, in that order.
 */
public class BookSearcherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A page drawn like a catalog cover: one colour with a band of another across the middle. */
    static BufferedImage cover(String color, String band) {
        // The page is 600x900 pixels, and the band fills rows 300 to 599, the middle third.
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, 600, 900);
        g.setColor(Color.decode(band));
        g.fillRect(0, 300, 600, 300);
        g.dispose();
        return image;
    }

    @Test
    public void buildTakesTheItemWithTheClosestCover() throws IOException {
        // The zip's base name, brackets and underscore included, becomes the search words. Page 1
        // carries the banded cover and page 2 is one flat colour.
        File zip = folder.newFile("[Mika Tanaka] Harbor_Lights.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("1.png"));
            ImageIO.write(cover("#1E8449", "#F4D03F"), "png", zos);
            zos.putNextEntry(new ZipEntry("2.png"));
            ImageIO.write(cover("#FFFFFF", "#FFFFFF"), "png", zos);
        }
        // The header and content files go to the temp folder, and the header takes the zip's base
        // name with .jdh.
        new BookBuilder(zip, folder.getRoot(), folder.getRoot(), BookBuilderListener.DEFAULT).build();

        BookHeaderFile header = new BookHeaderFile(new File(folder.getRoot(), "[Mika Tanaka] Harbor_Lights.jdh"));
        header.loadInfomation();
        BookInfomation infomation = header.getInfomation();
        assertThat(infomation.amazonASIN, is("4000000021"));
        assertThat(infomation.ISBN, is("4000000021"));
        assertThat(infomation.amazonName, is("Harbor Lights 2"));
    }

    @Test
    public void nameThatFindsNothingGivesNull() {
        // search(5) is expected to give null when the search words find no item.
        BookSearcher searcher = new BookSearcher(new File(".temp"), "No Such Book.zip", cover("#1E8449", "#F4D03F"));
        Commodity item = searcher.search(5);
        assertThat(item, is(nullValue()));
    }

    @Test
    public void searchWordsFromFileName() {
        // Brackets, parentheses and the underscore become spaces, giving " Mika Tanaka   Harbor
        // Lights  2 "; the runs of spaces collapse and the ends are trimmed.
        assertThat(Commodity.collectSearchKeyword("[Mika Tanaka]  Harbor_Lights (2)"), is("Mika Tanaka Harbor Lights 2"));
    }
}
