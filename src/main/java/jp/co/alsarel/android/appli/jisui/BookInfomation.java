/*
 * Book metadata stored as the header's info.json. set copies catalogue fields from a Commodity and
 * leaves bookhash, contentType, pageDivision and contentSize unchanged.
 */
package jp.co.alsarel.android.appli.jisui;

import eagle.net.amazon.Commodity;

import java.util.List;

public class BookInfomation {
	
	public String ISBN = null;
	public String contentType	= "application/jdheader";
	public String bookhash = null;
	
	public String amazonASIN = null;
	public Integer price = null;
	public String amazonName = null;
	public List<String> authors = null;
	public String publisher = null;
	public String releaseDate = null;
	
	/**
	 * Image parts per page, the divisor used for page counts and part numbering in
	 * BookHeaderFileBase.
	 */
	public Integer pageDivision = null;
	public Long contentSize = null;
	
	public void set(Commodity commodity){
		ISBN 		= commodity.getISBN10();
		amazonASIN 	= commodity.getASIN();
		price 		= commodity.getPrice();
		amazonName 	= commodity.getName();
		authors 	= commodity.getAuthors();
		publisher 	= commodity.getPublisher();
		releaseDate = commodity.getReleaseDate();
	}
}
