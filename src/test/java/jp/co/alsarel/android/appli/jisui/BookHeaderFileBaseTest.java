/*
 * Builds a header and content file from a four-page zip, then reads them back through
 * BookHeaderFile, checking the page count, content length, page slices and thumbnail. A second
 * case checks that testing a file that is not a header leaves no file handles open.
 */
package jp.co.alsarel.android.appli.jisui;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.junit.Assert.assertThat;

import eagle.tool.app.ecb.BookBuilder;
import eagle.tool.app.ecb.BookBuilderListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a header built from testfile/testbook.zip (four 600x900 pages) as the viewer does.
 */
public class BookHeaderFileBaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readBuiltBook() throws IOException {
		BookBuilder builder = new BookBuilder(new File("testfile/testbook.zip"), folder.getRoot(), folder.getRoot(), BookBuilderListener.DEFAULT);
		builder.build();
		File headerFile = builder.getOutHeaderFile();
		assertThat(BookHeaderFileBase.isBookHeaderFile(headerFile), is(true));
		assertThat(BookHeaderFileBase.isBookHeaderFile(new File("testfile/testbook.zip")), is(false));

		BookHeaderFile header = new BookHeaderFile(headerFile);
		// The information and indices are loaded before the page count and slices are read.
		header.loadInfomation();
		header.loadIndices();
		assertThat(header.getMaxPage(), is(4));
		assertThat(header.getContentFileLength(), is(builder.getOutContentFile().length()));

		// A 900 pixel page is cut into four 192 pixel slices and a last one of 132.
		BufferedImage part = ImageIO.read(header.getImageStream(3, 1));
		// Page 3, slice 1 has the full width and 192 rows. Since 4 x 192 = 768, slice 4 is left
		// with 132 rows, 900 in all.
		assertThat(part.getWidth(), is(header.getPagePartsWidth(3, 1)));
		assertThat(part.getHeight(), is(192));
		assertThat(ImageIO.read(header.getImageStream(3, 4)).getHeight(), is(132));

		header.loadThumbnail();
		assertThat(ImageIO.read(new ByteArrayInputStream(header.thumbnail)).getWidth(), is(100));
	}

	@Test
	public void checkingOtherFilesLeavesNoneOpen() throws IOException {
		// Lists this process's open file descriptors; this directory exists only on Linux.
		File openFiles = new File("/proc/self/fd");
		int before = openFiles.list().length;
		for (int i = 0; i < 100; i++) {
			assertThat(BookHeaderFileBase.isBookHeaderFile(new File("testfile/testbook.zip")), is(false));
		}
		// Allows fewer than 50 new descriptors over 100 checks. A leak of one per check would add
		// 100, while a few opened by the JVM in the meantime still pass.
		assertThat(openFiles.list().length, lessThan(before + 50));
	}
}
