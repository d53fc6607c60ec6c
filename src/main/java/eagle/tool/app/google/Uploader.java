/*
 * Uploads a local file to Google Docs with the resumable protocol, after a ClientLogin sign-in
 * made in the constructor. The constructor leaves an authorized transport in the transport field.
 * uploadResumable asks getUrlForResumableUpload for a session URL through that transport, then
 * PUTs the file over plain HttpURLConnection in chunks of at most CHUNKSIZE bytes, reporting each
 * step to a ResumableUploaderListener. A 308 reply moves the offset past the server's reported
 * range, a 503 resends the same chunk after two seconds, 201 ends the upload and any other status
 * throws.
 */
package eagle.tool.app.google;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.javanet.NetHttpTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Uploader {
	public static final String APPLICATION_NAME = "example-SampleConverter-v1";
	static final int CHUNKSIZE = 512000;
	HttpTransport transport;

	public Uploader(String email, String password) throws HttpResponseException, IOException {
		ClientLogin authenticator = new ClientLogin();
		authenticator.applicationName = APPLICATION_NAME;
		authenticator.authTokenType = "writely";
		authenticator.username = email;
		authenticator.password = password;

		HttpTransport.setLowLevelHttpTransport(new NetHttpTransport());
        transport = GoogleTransport.create();
        transport.addParser(new JsonCParser());


        // The login request runs here, so constructing an Uploader needs the network and throws
        // HttpResponseException on refused credentials, as the tests expect; the token ends up in
        // the transport's default authorization header.
        authenticator.authenticate().setAuthorizationHeader(transport);
	}

	/**
	 * Uploads the specified file to the Google Docs.
	 */
	public void uploadResumable(File file, String contentType, ResumableUploaderListener listener) throws IOException {
		String uploadSessionUrl = null;
		int bytes_length = (int)file.length();
	    // These default headers go on the session POST only; the chunk PUTs below are built
	    // separately and carry just the three headers set on them.
	    GoogleHeaders headers = (GoogleHeaders) this.transport.defaultHeaders;
	    headers.setApplicationName(APPLICATION_NAME);
	    headers.gdataVersion = "3";
	    uploadSessionUrl = this.getUrlForResumableUpload(file, contentType);

	    // Status 0 marks the report made before any response.
	    listener.doProgress(0, bytes_length, 0);
	    int from = 0;
	    int to = 0;
	    // Ends once from passes the last byte, or on the 201 break; for a zero-length file the
	    // loop never runs, so after the session POST only the initial report is made.
	    while (from<bytes_length){

	        // Inclusive byte range of the next chunk, clipped at the end: a 1,200,000-byte file
	        // goes as 0-511999, 512000-1023999 and 1024000-1199999, the last chunk being 176000
	        // bytes, with Content-Range "bytes 0-511999/1200000" for the first.
	        to = from + CHUNKSIZE - 1;
	        if(to >= bytes_length) to = bytes_length - 1;

	        int length = to - from + 1;

	        byte[] partOfBytes = new byte[length];
	        // The file is reopened for every attempt and skipped to from, so a chunk resent after
	        // a 503 or a shorter Range is read from the current offset.
	        FileInputStream is = new FileInputStream(file);
	        is.skip(from);
	        is.read(partOfBytes);
	        is.close();

		    URL url = new URL(uploadSessionUrl);
		    HttpURLConnection c = (HttpURLConnection)url.openConnection();
		    c.setRequestMethod("PUT");
		    c.setDoOutput(true);
		    c.setDoInput(true);

		    c.addRequestProperty("Content-Length", String.valueOf(partOfBytes.length));
		    c.addRequestProperty("Content-Type", contentType);
		    c.addRequestProperty("Content-Range", String.format("bytes %d-%d/%d", from, to, bytes_length));

		    IOUtils.write(partOfBytes, c.getOutputStream());
		    c.getOutputStream().flush();
		    c.getOutputStream().close();

		    c.connect();

            int statusCode = c.getResponseCode();
            try{
                if(statusCode == 201)
                {
                    listener.doProgress(bytes_length, bytes_length, statusCode);
                    break;
                }else if(statusCode == 503){
                    // retry the same chunk after a short wait
                    try {
                        listener.doProgress(from-1, bytes_length, statusCode);
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause keeps its flag and ends the upload.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Upload interrupted - " + file.getName());
                    }
                }else if(statusCode != 308){
                    // Any other status than 308 means the chunk was refused, so the upload fails.
                    throw new IOException("Upload failed: " + statusCode + " " + c.getResponseMessage() + " - " + file.getName());
                }else{
                    // Default advance for a 308; its Range header below overrides it.
                    from = to + 1;
                    // The Range header gives the last byte the server stored, which may fall short
                    // of to; for "bytes=0-511999" the number after the dash plus one makes from
                    // 512000, so the next chunk starts where the server stopped.
                    Iterator<Map.Entry<String, List<String>>> i = c.getHeaderFields().entrySet().iterator();
                    while( i.hasNext() ){
                        Map.Entry<String, List<String>> next = i.next();
                        if(next.getKey() != null && next.getValue() != null && next.getKey().equals("Range"))
                        {
                            String rangeString = next.getValue().get(0);
                            int indexOf = rangeString.indexOf('-');
                            from = Integer.parseInt(rangeString.substring(indexOf+1)) +1;
                        }
                    }
                    listener.doProgress(from-1, bytes_length, statusCode);
                }
            }finally{
                // Runs even when the status check throws, so each attempt's connection is
                // released.
                c.disconnect();
            }
        }
	}

	/**
	 * Opens the upload session with an empty POST that declares the real type and byte length in
	 * X-Upload headers, and returns the reply's Location header, or null when there is none.
	 * Package-private so a test in this package can override it.
	 */
	String getUrlForResumableUpload(File file, String contentType) throws UnsupportedEncodingException, IOException {
		String uploadSessionUrl = null;
		final HttpRequest postRequest = transport.buildPostRequest();
	    postRequest.headers.set("Content-Type", contentType);
	    postRequest.headers.set("Content-Length",String.valueOf(0));
	    postRequest.headers.set("X-Upload-Content-Type", contentType);
	    postRequest.headers.set("X-Upload-Content-Length",String.valueOf(file.length()));

	    String fileName = file.getName();
	    // URLEncoder writes spaces as '+'; once one is found past the first character, the loop
	    // replaces every '+' with a space.
	    String slug = URLEncoder.encode(fileName, "UTF-8");
	    while(slug.indexOf("+")>0)
	    	slug = slug.replace("+", " ");

 	    postRequest.headers.set("Slug",slug);

	    postRequest.url = new GenericUrl("https://docs.google.com//feeds/upload/create-session/default/private/full?convert=false");
	    postRequest.content = createContent(new byte[0], contentType);


	    final HttpResponse response = postRequest.execute();
	    Iterator<Map.Entry<String, Object>> i = response.headers.entrySet().iterator();
	    while( i.hasNext() ){
	    	Map.Entry<String, Object> next = i.next();
	    	if(next.getKey() != null && next.getValue() != null && next.getKey().equals("Location"))
	    	{
	    		uploadSessionUrl = next.getValue().toString();
	    		break;
	    	}
	    }

		return uploadSessionUrl;
	}

	/**
	 * Wraps a byte array as request content; the length reported is the array's size, and
	 * getEncoding returns null, so no content encoding is declared.
	 */
	static HttpContent createContent(byte[] content, String contentType) {
		return new HttpContent(){
			@Override public void writeTo(OutputStream out) throws IOException{ IOUtils.write(content, out); }
			@Override public String getType(){ return contentType; }
			@Override public long getLength() throws IOException{ return content.length; }
			@Override public String getEncoding() { return null; }
		};
	}

	/**
	 * Receives the bytes confirmed so far, the file size and the status of the last chunk reply;
	 * uploadResumable calls it before the first chunk, after each 308 or 503 and on completion.
	 */
	public interface ResumableUploaderListener {
		public void doProgress(int uploaded, int total, int lastStatusCode);
	}
}
