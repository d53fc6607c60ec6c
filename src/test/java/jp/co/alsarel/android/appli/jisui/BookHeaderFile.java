/*
 * Supplies a book's image bytes and thumbnail for the tests, taking the image data from the
 * content file that sits in the header's directory.
 */
package jp.co.alsarel.android.appli.jisui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The subclass a viewer hands in, as the tests have it: the content file lies beside the header.
 */
public class BookHeaderFile extends BookHeaderFileBase {
	byte[] thumbnail = null;

	public BookHeaderFile(File file) {
		super(file);
	}

	public BookInfomation getInfomation() {
		return infomation;
	}

	@Override
	protected InputStream getImageStreamAt(int start, int size) throws IOException {
		// Reads exactly size bytes from start, and readFully throws if the file is shorter. The
		// file is closed on return, so the bytes are copied into memory first.
		try (RandomAccessFile content = new RandomAccessFile(new File(file.getParentFile(), getContentFileName()), "r")) {
			byte[] buffer = new byte[size];
			content.seek(start);
			content.readFully(buffer);
			return new ByteArrayInputStream(buffer);
		}
	}

	@Override
	protected void onThumbnailFileLoad(InputStream thumbnailStream) throws IOException {
		// The bytes are kept so tests can decode the thumbnail after loadThumbnail.
		thumbnail = thumbnailStream.readAllBytes();
	}
}
