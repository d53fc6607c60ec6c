/*
 * Logs in to Google Docs with ClientLogin, builds an HTTP transport that carries the token and
 * parses Atom, and polls the document list feed until a given title shows up. createClientLogin
 * and then createHttpTransport must run before executeGetFeed or waitForDocument, which only use
 * the transport they are given. The nested classes are the Atom shapes the parser fills: a feed of
 * entries, each with a title, an update time and links.
 */
package eagle.tool.app.google;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.javanet.NetHttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.Atom;
import com.google.api.client.xml.atom.AtomParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: reads the Google Docs document list feed through the Atom parser.
 */
public class DocsListUtil {
	public static class Link {
		/**
		 * The @ prefix maps the field to an XML attribute rather than to a child element.
		 */
		@Key("@rel") public String rel;
		@Key("@href") public String href;

		/**
		 * Returns the href of the first link whose rel equals the given one, or null when none
		 * does. A link without a rel never matches.
		 */
		public static String find(List<Link> links, String rel) {
			for (Link link : links) {
				if (rel.equals(link.rel)) {
					return link.href;
				}
			}
			return null;
		}
	}

	public static class DocumentListEntry {
		@Key public String title;
		@Key public String updated;
		@Key("link") public List<Link> links = new ArrayList<Link>();
	}

	public static class DocumentListFeed {
		@Key("entry") public List<DocumentListEntry> docs = new ArrayList<DocumentListEntry>();
	}

	public static ClientLogin createClientLogin(String applicationName, String email, String password) {
		ClientLogin authenticator = new ClientLogin();
		authenticator.applicationName = applicationName;
		authenticator.authTokenType = "writely";
		authenticator.username = email;
		authenticator.password = password;
		return authenticator;
	}

	/**
	 * Logs in and returns a transport that sends the token and parses Atom.
	 */
	public static HttpTransport createHttpTransport(ClientLogin authenticator) throws IOException {
		// This sets the low-level transport for the whole JVM, not only for the transport built
		// here.
		HttpTransport.setLowLevelHttpTransport(new NetHttpTransport());
		HttpTransport transport = GoogleTransport.create();
		GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
		headers.setApplicationName(authenticator.applicationName);
		// Every request asks for version 3 of the data API.
		headers.gdataVersion = "3";
		AtomParser parser = new AtomParser();
		parser.namespaceDictionary = new XmlNamespaceDictionary();
		// With Atom as the default namespace, the @Key names above match elements without a
		// prefix.
		parser.namespaceDictionary.addNamespace("", Atom.ATOM_NAMESPACE);
		transport.addParser(parser);
		// This performs the login over the network, so a refused login throws here.
		authenticator.authenticate().setAuthorizationHeader(transport);
		return transport;
	}

	public static DocumentListFeed executeGetFeed(HttpTransport transport, GenericUrl url) throws IOException {
		HttpRequest request = transport.buildGetRequest();
		request.url = url;
		return request.execute().parseAs(DocumentListFeed.class);
	}

	/**
	 * Waits, at most a minute, for a document with the title updated after since.
	 */
	public static boolean waitForDocument(HttpTransport transport, String title, Instant since) throws IOException, InterruptedException {
		GenericUrl url = new GenericUrl("https://docs.google.com/feeds/default/private/full/?q="
				+ URLEncoder.encode("title:" + title, "utf-8"));
		// The feed is polled up to 60 times, one second apart, so the wait is about a minute plus
		// request time before it gives false.
		for (int i = 0; i < 60; i++) {
			for (DocumentListEntry entry : executeGetFeed(transport, url).docs) {
				// The title must match exactly, and the update time must be strictly after since;
				// an older document with the same title does not count.
				if (entry.title.equals(title) && Instant.parse(entry.updated).isAfter(since)) {
					return true;
				}
			}
			Thread.sleep(1000);
		}
		return false;
	}
}
