/*
 * Converts a zip of page images into two output files: a content file of JPEG strips, and a header
 * file holding book metadata, a PNG thumbnail and the strip index. build drives a fixed order.
 * enumComicPages fills the sorted page list that initThumbnail and initDivisions read. The
 * division count taken from the middle page then decides how outImage cuts every page. The index
 * bytes collected in that loop yield the bookhash, which names the content file. A cover search on
 * the scaled first page may fill in book details before the header is saved. getOutContentFile and
 * getOutHeaderFile stay null until build sets them.
 */
package eagle.tool.app.ecb;

import eagle.io.DataOutputStream;
import eagle.io.Directory;
import eagle.net.amazon.Commodity;
import eagle.tool.app.book.BookSearcher;
import eagle.util.EagleUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.alsarel.android.appli.jisui.BookHeaderFileBase;
import jp.co.alsarel.android.appli.jisui.BookInfomation;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class BookBuilder {

    /**
     * 100×100 centre crop of the first page, stored in the header as PNG.
     */
    BufferedImage thumbnail = null;

    /**
     * First page scaled to 160 pixels high, handed to BookSearcher for cover matching.
     */
    BufferedImage seekTitleImage = null;

    int thumbnailSize = 100;

    /**
     * Zip entry names of the pages in sorted order; index i is page i in the content file.
     */
    List<String> pages = new ArrayList<String>();

    File zipFile = null;

    File contentDirectory = null;

    File headerDirectory = null;

    File outHeaderFile = null;

    File outContentFile = null;

    /**
     * May be null; build then reports no progress.
     */
    BookBuilderListener listener;

    BookInfomation bookInfomation = new BookInfomation();

    /**
     * Matches by extension only and ignores case, so PAGE.JPG counts while a .gif entry is left
     * out of the book.
     */
    boolean isImageFile(String fileName) {
        fileName = fileName.toLowerCase();

        if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects every non-directory image entry and sorts the names in plain string order, so
     * 10.png comes before 2.png; names of unequal width therefore sort out of reading order.
     * Failures are logged and rethrown.
     */
    void enumComicPages() throws IOException {
        try {
            ZipFile zip = new ZipFile(zipFile);

            zip.getEntries();
            Enumeration<ZipEntry> e = zip.getEntries();
            ZipEntry ze = null;

            while (e.hasMoreElements()) {
                ze = e.nextElement();

                if (!ze.isDirectory() && isImageFile(ze.getName())) {
                    pages.add(ze.getName());
                }
            }

            zip.close();

            Collections.sort(pages, new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {

                    int comp = o1.compareTo(o2);

                    if (comp < 0)
                        return -1;

                    if (comp > 0)
                        return 1;

                    return 0;
                }
            });

        } catch (Exception e) {
            EagleUtil.log(e);
            throw e;
        }
    }

    /**
     * Reads one entry as an image. ImageIO.read gives null when no reader recognises the bytes,
     * and callers then fail as soon as they touch the result.
     */
    BufferedImage decodeImage(ZipFile zip, String name) throws IOException {
        BufferedImage result = null;

        ZipEntry entry = zip.getEntry(name);

        InputStream is = zip.getInputStream(entry);
        try {
            result = ImageIO.read(is);
        } finally {
            is.close();
        }

        return result;
    }

    /**
     * Needs a non-empty pages list: with none, pages.get(0) throws.
     */
    void initThumbnail() throws IOException {
        ZipFile zip = new ZipFile(zipFile);

        BufferedImage image;
        try {
            image = decodeImage(zip, pages.get(0));
        } finally {
            zip.close();
        }
        thumbnail = new BufferedImage(thumbnailSize, thumbnailSize, BufferedImage.TYPE_INT_RGB);
        Graphics g = thumbnail.getGraphics();

        // Crops the largest centred square: for a 600×900 page, size is 600, so source rows 150 to
        // 750 across the full width are drawn into 100×100.
        int size = Math.min(image.getHeight(null), image.getWidth());

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
                (image.getWidth() - size) / 2, (image.getHeight() - size) / 2,
                (image.getWidth() + size) / 2, (image.getHeight() + size) / 2, null);

        seekTitleImage = image;
        // Scales to a height of 160 and keeps the aspect ratio: a 600×900 page becomes 106×160,
        // with the width truncated by the int cast.
        float scale = 160f / seekTitleImage.getHeight();
        BufferedImage scaled = new BufferedImage(
                (int) (seekTitleImage.getWidth() * scale), (int) (seekTitleImage.getHeight() * scale),
                BufferedImage.TYPE_INT_RGB);
        g = scaled.getGraphics();
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(seekTitleImage, 0, 0, scaled.getWidth(), scaled.getHeight(), 0, 0,
                seekTitleImage.getWidth(), seekTitleImage.getHeight(), null);
        seekTitleImage = scaled;
    }

    /**
     * Target strip height in pixels used to cut each page.
     */
    final int ePageDivisionPaddingPixel = 192;

    void initDivisions() throws IOException {

        ZipFile zip = new ZipFile(zipFile);

        BufferedImage image;
        try {
            image = decodeImage(zip, pages.get(pages.size() / 2));
        } finally {
            zip.close();
        }

        // The strip count is the middle page's height divided by 192, rounded up: 1000 pixels
        // gives (1000 + 191) / 192 = 6. Every page is cut into this many strips, whatever its own
        // height.
        bookInfomation.pageDivision = (image.getHeight() + ePageDivisionPaddingPixel - 1)
                / ePageDivisionPaddingPixel;
    }

    /**
     * Cuts one page into pageDivision strips, JPEG-encodes each one into imageStream, writes an
     * index record for it, and returns the offset after the last strip. Strips are 192 high when
     * the page is taller than 192 × (pageDivision − 1); otherwise they are height / pageDivision
     * high. The last strip takes all the rows that are left: a 500-high page with 3 divisions
     * gives 192, 192 and 116, and a 300-high page gives 100, 100 and 100.
     */
    int outImage(int page, ZipFile zip, int currentPosition, DataOutputStream imageStream,
            DataOutputStream indicesStream) throws IOException {
        BufferedImage image = decodeImage(zip, pages.get(page));
        int imageHeight = image.getHeight();

        for (int k = 0; k < bookInfomation.pageDivision; k++) {

            int tempHeight = image.getHeight() / bookInfomation.pageDivision;

            if (ePageDivisionPaddingPixel * (bookInfomation.pageDivision - 1) < image.getHeight()) {
                tempHeight = ePageDivisionPaddingPixel;
            }

            if (k == bookInfomation.pageDivision - 1)
                tempHeight = imageHeight;

            BufferedImage exp = new BufferedImage(image.getWidth(), tempHeight,
                    BufferedImage.TYPE_INT_RGB);
            Graphics graphics = exp.createGraphics();
            // Draws the page shifted up by the rows already written, so this strip shows the next
            // rows: the second 192-high strip is drawn at y = −192.
            graphics.drawImage(image, 0, (imageHeight - image.getHeight()), null);

            imageHeight -= tempHeight;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(exp, "jpeg", baos);
            byte[] jpeg = baos.toByteArray();
            baos.close();

            // 図を保存
            imageStream.writeBuffer(jpeg, 0, jpeg.length);

            // 図情報を保存
            indicesStream.writeS32(currentPosition);
            // After the offset, the record gives the strip's byte length, then the whole page's
            // width and height rather than the strip's; both are cast to short.
            indicesStream.writeS32(jpeg.length);
            indicesStream.writeS16((short) image.getWidth());
            indicesStream.writeS16((short) image.getHeight());

            // Offsets count from the start of the content file, header included, so the first
            // strip of the first page sits at 15.
            currentPosition += jpeg.length;
        }

        return currentPosition;
    }

    /**
     * Builds a name from the index bytes, in two parts. The first is a long that sums the signed
     * bytes, sets bit 0, then multiplies by each byte with bit 0 set. The second is a short that
     * subtracts the bytes, sets bit 0, then multiplies by each byte with bit 1 set. Both wrap on
     * overflow. The two decimals are joined and every minus sign becomes 0: bytes {1, 2} give 9
     * and −18, so 9-18 becomes 9018, and an empty array gives 11.
     */
    public static String calcBookhash(byte[] indices) {
        String hash = "";

        long longResult = 0;
        for (byte b : indices)
            longResult += b;
        longResult |= 0x01L;
        for (byte b : indices)
            longResult *= b | 1L;
        hash += longResult;

        short shortResult = 0;
        for (byte b : indices)
            shortResult -= b;
        shortResult |= 1;
        for (byte b : indices)
            shortResult *= b | 2;
        hash += shortResult;

        hash = hash.replace('-', '0');

        return hash;
    }

    /**
     * 指定されたzipから漫画ファイルを作成する。
     * 
     * @param zipFile
     *            入力に用いるzipファイル
     * @param headerDirectory
     *            出力ヘッダーの保存先ディレクトリ
     * @param contentDirectory
     *            出力コンテントの保存先ディレクトリ
     */
    public BookBuilder(File zipFile, File headerDirectory, File contentDirectory,
            BookBuilderListener listener) {
        this.zipFile = zipFile;
        this.contentDirectory = contentDirectory;
        this.headerDirectory = headerDirectory;
        this.listener = listener;
    }

    /**
     * Version number written into the content file header.
     */
    final int eFileVersion = 1;

    public void build() throws IOException {

        // All three paths must exist beforehand; build creates no directories.
        if (!zipFile.exists() || !headerDirectory.exists() || !contentDirectory.exists()) {
            throw new FileNotFoundException();
        }

        // 漫画のページを列挙
        enumComicPages();

        // サムネイルを作成
        initThumbnail();

        // ページ分割数の取得
        initDivisions();

        // Content is written under a temporary name, because its final name, the bookhash, is
        // known only after every index record exists.
        File tempImageFile = new File(contentDirectory, "__TEMP_CONTENT__"
                + System.currentTimeMillis() + ".bin");

        // Index records stay in memory; they feed the bookhash and go into the header file, not
        // the content file.
        ByteArrayOutputStream indicesOs = new ByteArrayOutputStream();
        FileOutputStream imageOs = new FileOutputStream(tempImageFile);

        DataOutputStream imageStream = new DataOutputStream(imageOs);
        DataOutputStream indicesStream = new DataOutputStream(indicesOs);

        // 現在のファイル位置
        int currentPosition = 0;

        // The content header is the three bytes JDC, then the version, page count and division
        // count: 15 bytes in all. currentPosition tracks them so that strip offsets are absolute.
        byte[] header = new byte[] {
                'J', 'D', 'C'
        };
        imageStream.writeBuffer(header, 0, header.length);
        currentPosition += header.length;

        imageStream.writeS32(eFileVersion);
        currentPosition += 4;
        imageStream.writeS32(pages.size());
        currentPosition += 4;
        imageStream.writeS32(bookInfomation.pageDivision);
        currentPosition += 4;

        ZipFile zip = new ZipFile(zipFile);

        for (int i = 0; i < pages.size(); i++) {
            try {

                // A page that fails ends the build, as the content file's header already counts
                // every page; the caller reports it.
                currentPosition = outImage(i, zip, currentPosition, imageStream, indicesStream);

                if (listener != null) {
                    listener.progressChanged(i, pages.size());
                }
            } catch (Exception e) {
                zip.close();
                imageStream.dispose();
                tempImageFile.delete();
                throw e;
            }
        }

        zip.close();

        byte[] indicesBuffer = indicesOs.toByteArray();

        // Bookhashを生成
        bookInfomation.bookhash = calcBookhash(indicesBuffer);

        // ストリームを閉じる
        imageStream.dispose();
        indicesStream.dispose();

        bookInfomation.contentSize = tempImageFile.length();

        // 出力ファイルの名前を決定。
        File rename = new File(contentDirectory, bookInfomation.bookhash + ".jdc");
        // An earlier build of the same pages leaves a file with this name, so it is removed to let
        // the rename take its place. If the rename still fails, outContentFile stays null and the
        // temporary file remains.
        if (rename.exists()) {
            rename.delete();
        }

        if (tempImageFile.renameTo(rename)) {
            outContentFile = rename;
        }

        // The cover search is best effort: any failure leaves the metadata unset, and the header
        // is still written.
        Commodity commodity = null;
        try {
            File tempDirectory = new File(".temp");
            // Works in .temp under the current working directory, which BookSearcher empties
            // first.
            BookSearcher seacher = new BookSearcher(tempDirectory, zipFile.getName(), seekTitleImage);
            commodity = seacher.search(5);
            if (commodity != null) {
                bookInfomation.set(commodity);
            }
        } catch (Exception e) {
        }

        // The header takes the zip's name, while the content file takes the bookhash.
        File headerFile = new File(headerDirectory,
                Directory.getFileName(zipFile.getName()) + ".jdh");

        byte[] thumbnailFile = null;

        ByteArrayOutputStream thumbnailOs = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "png", thumbnailOs);
        thumbnailFile = thumbnailOs.toByteArray();

        BookHeaderFileBase.save(bookInfomation, thumbnailFile, indicesBuffer, headerFile);
        outHeaderFile = headerFile;

        EagleUtil.log(bookInfomation.pageDivision + "分割");
        EagleUtil.log("Bookhash : " + bookInfomation.bookhash);
        if (commodity != null)
            commodity.printInfomation();
        EagleUtil.log("Build Complete!");
    }

    /**
     * @return 出力されたコンテントファイル
     */
    public File getOutContentFile() {
        return outContentFile;
    }

    /**
     * @return 出力されたヘッダーファイル
     */
    public File getOutHeaderFile() {
        return outHeaderFile;
    }

}
