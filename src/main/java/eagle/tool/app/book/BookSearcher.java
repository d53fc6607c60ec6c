/*
 * Finds the store book whose cover looks most like a given image. search asks Commodity for items
 * by a keyword taken from the file name and saves each item's cover into the amazon folder as
 * "<list index>.jpg". buildIndices then indexes those files with LIRE into the indices folder, and
 * seek compares originImage against that index. seek parses the number in the best hit's file name
 * back into the list index of the item to return. The constructor must run first, because it
 * empties the working directory and creates both folders that the later steps read and write.
 */
package eagle.tool.app.book;

import eagle.io.Directory;
import eagle.net.amazon.Commodity;
import eagle.util.EagleUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import net.semanticmetadata.lire.DocumentBuilder;
import net.semanticmetadata.lire.DocumentBuilderFactory;
import net.semanticmetadata.lire.ImageSearchHits;
import net.semanticmetadata.lire.ImageSearcher;
import net.semanticmetadata.lire.ImageSearcherFactory;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class BookSearcher {

    /** Amazonの画像をこのディレクトリに保存します。 */
    File imageDirectory = null;

    /** LIREで作るインデックスをここに作ります。 */
    File indicesDirectory = null;

    /**
     * Source of the search keyword; search reduces it with Directory.getFileName before collecting
     * the keyword.
     */
    String fileName = null;

    /** 検索元となる画像 */
    BufferedImage originImage = null;

    /**
     * 書籍検索
     * 
     * @param tempDirectory
     *            一時的な作業を行うために使用するディレクトリ
     * @param fileName
     *            ファイル名
     * @param image
     *            画像
     */
    public BookSearcher(File tempDirectory, String fileName, BufferedImage image) {
        this.fileName = fileName;

        // ディレクトリーを初期化
        tempDirectory.mkdir();
        // Clears everything inside the directory, so covers and index files from an earlier search
        // cannot be matched again; the directory itself is kept.
        cleanDirectory(tempDirectory);
        // 画像コレクションディレクトリーを作る
        imageDirectory = new File(tempDirectory, "amazon");
        imageDirectory.mkdir();
        // 索引コレクションディレクトリーを作る
        indicesDirectory = new File(tempDirectory, "indices");
        indicesDirectory.mkdir();

        originImage = image;
    }

    /**
     * Deletes every file and subdirectory below root, depth first so that each directory is
     * already empty when it is deleted, but leaves root itself. When root cannot be listed, as
     * when it is not a directory, listFiles gives null and nothing happens.
     */
    public static void cleanDirectory(File root) {
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    cleanDirectory(file);
                    file.delete();
                }
            }
        } else {
            return;
        }
    }

    /**
     * インデックスを作る
     */
    void buildIndices() {

        // Any failure to open or write the index is ignored here; seek then has no usable index
        // and falls back to 0.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.getExtensiveDocumentBuilder();

            // インデックス作成時にインデックスライターを開く
            IndexWriter iw = null;

            // OpenMode.CREATE creates a new index, replacing any index already in the directory.
            iw = new IndexWriter(FSDirectory.open(indicesDirectory), new IndexWriterConfig(
                    Version.LUCENE_46, new SimpleAnalyzer(Version.LUCENE_46))
                    .setOpenMode(OpenMode.CREATE));

            // Each cover file becomes one document whose identifier is its file name, such as
            // 2.jpg, which seek later turns back into an index.
            File files[] = imageDirectory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                Document doc = null;
                // A file that cannot be read or described is printed and skipped, so the index can
                // hold fewer documents than there are files.
                try {
                    FileInputStream is = new FileInputStream(file);
                    try {
                        doc = builder.createDocument(is, file.getName());
                    } finally {
                        is.close();
                    }
                    iw.addDocument(doc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Merges the index into a single segment; close then commits it for seek to open.
            iw.forceMerge(1);
            iw.close();

        } catch (Exception e) {
        }
    }

    /**
     * Returns the list index of the item whose cover is closest to originImage, read from the top
     * hit's identifier: a hit on 2.jpg gives 2. Any exception returns 0, so the first item is
     * chosen.
     */
    int seek() {
        try {

            IndexReader reader = DirectoryReader.open(FSDirectory.open(indicesDirectory));

            // The extensive builder indexes ColorLayout, which the simple searcher compares.
            ImageSearcher searcher = ImageSearcherFactory
                    .createSimpleSearcher(ImageSearcherFactory.NUM_MAX_HITS);
            ImageSearchHits hits = searcher.search(originImage, reader);
            // The hits hold their documents already, so the reader is closed before they are read.
            reader.close();

            for (int i = 0; i < hits.length(); i++) {
            }

            String hitFileName = hits.doc(0).getField("descriptorImageIdentifier").stringValue();

            return Integer.parseInt(Directory.getFileName(hitFileName));
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * アマゾンから最大n件の同じ名前の本を検索し、一番画像が近いものを返します。
     * 
     * @param searchMax
     *            最大検索件数
     * @return 構築された本。アイテムが一件も無い場合は必ずnullを返します。
     */
    public Commodity search(int searchMax) {

        List<Commodity> items = Commodity.searchKeyword(
                Commodity.collectSearchKeyword(Directory.getFileName(fileName)), "BOOK",
                searchMax, new Commodity.OnCommodityLoadListener() {

                    @Override
                    public boolean onLoadComplete(String html, Commodity item) {

                        item.getImageUrl();

                        return true;
                    }

                });

        if (items.size() == 0) {
            return null;
        }

        // A single result is returned without downloading its cover, since there is nothing to
        // compare it with.
        if (items.size() == 1) {
            return items.get(0);
        }

        // index follows the list position of every item, including those without a cover URL, so
        // file names line up with items: if item 1 has no URL, the files are 0.jpg and 2.jpg, and
        // a hit on 2.jpg returns items.get(2).
        int index = 0;
        int images = 0;
        for (Commodity item : items) {

            if (item.getImageUrl() != null) {
                File file = new File(imageDirectory, index + ".jpg");
                try {
                    // The image is fetched before the file is opened, so a failed download leaves
                    // no file behind.
                    byte[] data = EagleUtil.getURLData(item.getImageUrl());
                    FileOutputStream os = new FileOutputStream(file);
                    os.write(data);
                    os.close();
                    // Counts only covers that were actually written to disk.
                    images++;
                } catch (Exception e) {
                    EagleUtil.log(e);
                }
            }
            index++;
        }

        // 画像が一件も取れなかった場合は、最初のものを返す。
        if (images == 0) {
            return items.get(0);
        }

        // Indexing must finish before seek, which reads the folder this step writes.
        buildIndices();
        // 近いアイコンを選択。
        return items.get(seek());
    }
}
