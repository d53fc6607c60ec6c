/*
 * Reads and writes a book header file, which holds a fixed header, a 32-bit version, and a zip
 * blob with info.json, thumbnail.png and indices.bin. The zip bytes are read once by readZip and
 * kept until compact clears them; each load method then scans a fresh zip stream for its entry.
 * loadInfomation and loadIndices must succeed before getMaxPage, getImageStream or the part-size
 * getters, which read infomation and indices directly. Subclasses decide where image bytes come
 * from through getImageStreamAt and what happens with the thumbnail through onThumbnailFileLoad.
 */
package jp.co.alsarel.android.appli.jisui;

import eagle.io.DataInputStream;
import eagle.io.DataOutputStream;
import eagle.io.Directory;
import eagle.util.EagleUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.arnx.jsonic.JSON;

public abstract class BookHeaderFileBase {
	
	File file = null;
	/**
	 * Whole zip blob from the file, or null before readZip or after compact.
	 */
	byte[] zipFile = null;
	BookInfomation infomation = null;
	/**
	 * Contents of indices.bin, one ePagePartsIndexSize record per page part, ordered page by page.
	 */
	byte[] indices = null;
	
	public final static int eFileVersion = 1;
	
	public final static String eThumbnailFileName = "thumbnail.png";
	public final static String eBookInfomationFileName = "info.json";
	public final static String eIndicesFileName = "indices.bin";
	
	public final static String eHeaderFileExt = ".jdh";
	public final static String eContentFileExt = ".jdc";
	
	/**
	 * Each record is a 32-bit start, a 32-bit size, then 16-bit width at offset 8 and 16-bit
	 * height at offset 10.
	 */
	public final static int ePagePartsIndexSize = (4+4+2+2);
	
	protected BookHeaderFileBase(File file) {
		this.file = file;
	}
	
	public String getBookName(){
		return Directory.getFileName(file.getName());
	}
	
	public int getMaxPage(){
		// For example 1200 bytes of indices with pageDivision 2 gives 1200/12 = 100 parts, so 50
		// pages.
		return indices.length/ePagePartsIndexSize/infomation.pageDivision;
	}
	
	public int getPageDivision(){
		return infomation.pageDivision;
	}
	
	public boolean isInfomationReaded(){
		if( infomation != null){
			return true;
		}
		return false;
	}
	
	public long getContentFileLength(){
		return infomation.contentSize;
	}
	
	public void compact(){
		zipFile = null;	
	}
	
	/**
	 * The header bytes and version word are skipped without checking; the rest of the file is read
	 * as one block.
	 */
	private void readZip() throws IOException{
		if( zipFile != null){
			return;
		}
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		dis.readBuffer(eHeader.length);
		dis.readS32();
		zipFile = dis.readFile();
		dis.dispose();
	}
	public String getContentFileName(){
		return infomation.bookhash + eContentFileExt;
	}
	public String getSaveFileName(){
		return infomation.bookhash + ".save";
	}
	
	/**
	 * Reads entries forward until a name matches, leaving the stream at that entry's data; returns
	 * null when the zip ends first.
	 */
	private static ZipEntry getEntry(String fileName,ZipInputStream zis) throws IOException{
		ZipEntry entry = null;
		do{
			entry = zis.getNextEntry();
			if( entry == null){
				return null;
			}
		}while( ! entry.getName().equals(fileName));
		
		return entry;
	}
	/**
	 * The thumbnail is not kept here; the subclass reads it from the stream positioned at the
	 * entry, and nothing is called if the entry is absent.
	 */
	public void loadThumbnail() throws IOException{
		readZip();
		ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream(zipFile) );
		ZipEntry entry = getEntry(eThumbnailFileName,zis);
		if( entry != null){
			onThumbnailFileLoad(zis);
		}
		zis.close();
	}
	/**
	 * If indices.bin is missing, indices stays null, so a later call scans the zip again.
	 */
	public void loadIndices() throws IOException{
		if( indices != null){
			return;
		}
		readZip();
		ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream(zipFile) );
		ZipEntry entry = getEntry(eIndicesFileName,zis);
		if( entry != null){
			indices = EagleUtil.decodeStream(zis);
		}
		zis.close();
	}
	/**
	 * As with indices, a missing info.json leaves infomation null and isInfomationReaded false.
	 */
	public void loadInfomation() throws IOException{
		if( infomation != null){
			return;
		}
		readZip();
		ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream(zipFile) );
		ZipEntry entry = getEntry(eBookInfomationFileName,zis);
		if( entry != null){
			infomation = JSON.decode(zis,BookInfomation.class);
		}
		zis.close();
	}
	public InputStream getImageStream(int page,int division) throws IOException{
		DataInputStream indicesStream =new DataInputStream(new ByteArrayInputStream(indices));
		// Parts are numbered page by page: page 3, division 1 with pageDivision 2 gives part 7,
		// whose record starts at byte 84.
		int imageNum = (page * getPageDivision()) + division;
		indicesStream.getReader().seek(DataInputStream.eSeekSet,imageNum*ePagePartsIndexSize);
		int start = indicesStream.readS32();
		int size = indicesStream.readS32();
		return getImageStreamAt(start,size);
	}
	
	/**
	 * Returns only the start field of the record, without reading the size or opening the image.
	 */
	public int getImageStreamHeaderPosition(int page,int division) throws IOException{
		DataInputStream indicesStream =new DataInputStream(new ByteArrayInputStream(indices));
		int imageNum = (page * getPageDivision()) + division;
		indicesStream.getReader().seek(DataInputStream.eSeekSet,imageNum*ePagePartsIndexSize);
		return indicesStream.readS32();
	}
	
	public int getPagePartsWidth(int page,int division) throws IOException{
		DataInputStream indicesStream =new DataInputStream(new ByteArrayInputStream(indices));
		int imageNum = (page * getPageDivision()) + division;
		// Adding 8 skips the start and size fields to reach the width.
		indicesStream.getReader().seek(DataInputStream.eSeekSet,(imageNum*ePagePartsIndexSize) + 8);
		return indicesStream.readS16();
	}
	
	public int getPagePartsHeight(int page,int division) throws IOException{
		DataInputStream indicesStream =new DataInputStream(new ByteArrayInputStream(indices));
		int imageNum = (page * getPageDivision()) + division;
		// Adding 10 skips start, size and width to reach the height.
		indicesStream.getReader().seek(DataInputStream.eSeekSet,(imageNum*ePagePartsIndexSize) + 10);
		return indicesStream.readS16();
	}
	
	protected abstract InputStream getImageStreamAt(int start,int size) throws IOException;
	protected abstract void onThumbnailFileLoad(InputStream thumbnailStream) throws IOException;
	
	/**
	 * Returns true only for a regular file whose first bytes match eHeader and whose next 32-bit
	 * value equals eFileVersion.
	 */
	public static boolean isBookHeaderFile(File file) throws IOException{
		if(!file.isFile()){
			return false;
		}
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		byte[] header = dis.readBuffer(eHeader.length);
		for( int i=0; i<eHeader.length; ++i){
			if( header[i] != eHeader[i]){
				dis.dispose();
				return false;
			}
		}
		int version = dis.readS32();
		if( version != eFileVersion){
			dis.dispose();
			return false;
		}
		dis.dispose();
		return true;
	}
	private final static byte[] eHeader = {0x4A,0x44,0x48};
	
	/**
	 * Builds the zip in memory first so it can be written as one block after the header and
	 * version; readers find entries by name, so the entry order carries no meaning.
	 */
	public static void save(BookInfomation info,byte[] thumbnail,byte[] indices,File outFile) throws IOException{
		FileOutputStream fos = new FileOutputStream(outFile);
		DataOutputStream dos = new DataOutputStream(fos);
		dos.writeBuffer(eHeader,0,eHeader.length);
		dos.writeS32(eFileVersion);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		
		zos.putNextEntry(new ZipEntry(eBookInfomationFileName));
		JSON.encode(info,zos);
		zos.closeEntry();
				
		zos.putNextEntry(new ZipEntry(eThumbnailFileName));
		zos.write(thumbnail);
		zos.closeEntry();
		
		zos.putNextEntry(new ZipEntry(eIndicesFileName));
		zos.write(indices);
		zos.closeEntry();
		
		zos.close();
		
		dos.writeFile(baos.toByteArray());
		dos.dispose();
	}
}
