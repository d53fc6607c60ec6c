package eagle.net.amazon;

import eagle.util.EagleUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An item of the Amazon shop, read from its search-results page and its item page.
 */
public class Commodity {
	/**
	 * Gets each item page as it is read; returning false drops the item from the result.
	 */
	public static interface OnCommodityLoadListener {
		public boolean onLoadComplete(String html, Commodity item);
	}

	final static String eShopUrl = "https://www.amazon.co.jp";
	/**
	 * The shop's search index for each section name.
	 */
	final static Map<String, String> eSections = Map.of("BOOK", "stripbooks");

	/**
	 * Group 1 is a path of "/dp/" plus ten digits or capitals, later appended to eShopUrl.
	 */
	final static Pattern eItemLink = Pattern.compile("href=\"(/dp/[0-9A-Z]{10})\"");
	/**
	 * Only the first link text inside each author span is taken.
	 */
	final static Pattern eAuthor = Pattern.compile("<span class=\"author\"><a[^>]*>([^<]*)</a>");

	String imageUrl = null;
	String ISBN10 = null;
	String ASIN = null;
	Integer price = null;
	String name = null;
	List<String> authors = new ArrayList<String>();
	String publisher = null;
	String releaseDate = null;

	/**
	 * Turns a file's base name into search words: brackets and underscores become spaces and runs
	 * of spaces collapse, so "[Author] Title_01" gives "Author Title 01".
	 */
	public static String collectSearchKeyword(String name) {
		return name.replaceAll("[\\[\\]()（）［］【】「」『』_＿]", " ").replaceAll("[\\s\u3000]+", " ").trim();
	}

	/**
	 * Reads the search results for the keyword in the section, then up to max item pages. A
	 * failure is logged and the items read so far are returned.
	 */
	public static List<Commodity> searchKeyword(String keyword, String section, int max,
			OnCommodityLoadListener listener) {
		List<Commodity> items = new ArrayList<Commodity>();
		try {
			String html = read(eShopUrl + "/s?i=" + eSections.get(section) + "&k="
					+ URLEncoder.encode(keyword, "UTF-8"));
			// A result links its item page more than once; each page is read once, in list order.
			Set<String> pages = new LinkedHashSet<String>();
			Matcher links = eItemLink.matcher(html);
			while( links.find()){
				pages.add(links.group(1));
			}
			for( String page : pages){
				// max counts accepted items, so pages the listener rejects do not use it up; a max
				// of 0 or less reads no item page.
				if( items.size() >= max){
					break;
				}
				// An IOException on any page ends the loop; items accepted before it are still
				// returned.
				String itemHtml = read(eShopUrl + page);
				Commodity item = parse(itemHtml);
				if( listener.onLoadComplete(itemHtml, item)){
					items.add(item);
				}
			}
		} catch (IOException e) {
			EagleUtil.log(e);
		}
		return items;
	}

	static String read(String url) throws IOException {
		// The body is decoded as UTF-8 whatever charset the server declares.
		return new String(EagleUtil.getURLData(url), StandardCharsets.UTF_8);
	}

	static Commodity parse(String html) {
		Commodity item = new Commodity();
		item.name = find(html, "<span id=\"productTitle\">([^<]*)</span>");
		Matcher authors = eAuthor.matcher(html);
		while( authors.find()){
			item.authors.add(unescape(authors.group(1)));
		}
		// "￥1,280" gives 1280.
		String price = find(html, "<span class=\"a-price\">([^<]*)</span>");
		// Without a digit the price stays null; otherwise every non-digit is removed.
		if( price != null && price.matches(".*\\d.*")){
			item.price = Integer.valueOf(price.replaceAll("\\D", ""));
		}
		item.publisher = find(html, "<li><b>出版社:</b>\\s*([^<]*)</li>");
		item.releaseDate = find(html, "<li><b>発売日:</b>\\s*([^<]*)</li>");
		item.ISBN10 = find(html, "<li><b>ISBN-10:</b>\\s*([^<]*)</li>");
		item.ASIN = find(html, "<li><b>ASIN:</b>\\s*([^<]*)</li>");
		item.imageUrl = find(html, "<img id=\"landingImage\" src=\"([^\"]*)\"");
		return item;
	}

	/**
	 * The first group of the first match, trimmed and unescaped, or null.
	 */
	static String find(String html, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html);
		return m.find() ? unescape(m.group(1).trim()) : null;
	}

	static String unescape(String text) {
		// "&amp;" is replaced last, so "&amp;lt;" gives "&lt;" and not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	public void printInfomation() {
		EagleUtil.log("ISBN-10 : " + ISBN10);
		EagleUtil.log("ASIN : " + ASIN);
		EagleUtil.log("Name : " + name);
		EagleUtil.log("Authors : " + authors);
		EagleUtil.log("Price : " + price);
		EagleUtil.log("Publisher : " + publisher);
		EagleUtil.log("Release date : " + releaseDate);
		EagleUtil.log("Image : " + imageUrl);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getISBN10() {
		return ISBN10;
	}

	public String getASIN() {
		return ASIN;
	}

	public Integer getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public List<String> getAuthors() {
		// The list itself is returned, so changes made by the caller show in this item.
		return authors;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getReleaseDate() {
		return releaseDate;
	}
}
