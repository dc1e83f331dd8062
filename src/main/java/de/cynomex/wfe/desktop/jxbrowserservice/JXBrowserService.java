/*
 * Owns one JxBrowser engine shared by the whole application and hands out browsers created from
 * it. The engine registers the custom wfe scheme, and on answers every request made on that
 * scheme. It maps the URL to a classpath resource under /protocol/, reads the resource whole and
 * replies with status 200 and a content type chosen from the file extension. Callers reach the
 * service through get, whose first call creates the single instance and starts the engine with it.
 */
package de.cynomex.wfe.desktop.jxbrowserservice;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import de.cynomex.wfe.desktop.ui.protocol.JxBrowserHtmlJarLoader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class should be used to handle all actions about JXBrowser<br>
 * It is a singleton class which should be used to get instance of the browser (but it will be more
 * browser instances possible -> see Javadoc of getBrowser)
 */
public class JXBrowserService {

	private static final Logger logger = LoggerFactory.getLogger(JXBrowserService.class);

	/**
	 * Static reference
	 */
	private static JXBrowserService instance;

	/**
	 * reference to the option object -> needed for loading resource requests via callback
	 */
	private EngineOptions options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
			.addScheme(Scheme.of("wfe"), this::on).build();

	/**
	 * Engine object which will be used everytime the JXBrowser is used
	 */
	private Engine engine = Engine.newInstance(options);

	/**
	 * Returns the instance of this singleton class
	 * 
	 * @return the instance
	 */
	public static synchronized JXBrowserService get() {
		// Because get is synchronized, concurrent first calls still create only one instance.
		// Construction runs the field initializers in declaration order, so the options exist
		// before the engine that needs them is started.
		if (instance == null) {
			instance = new JXBrowserService();
		}
		return instance;
	}

	/**
	 * private constructor because of singleton
	 */
	private JXBrowserService() {
	}

	/* *************************************************************************
	* callback methods to secify how urls which were requeste over "wfe://" should be read 
	**************************************************************************/

	/**
	 * Callback to read request urls from Resource
	 * 
	 * @param params params containing request url
	 * @return response containing read content from given resource to request url
	 */
	private InterceptUrlRequestCallback.Response on(InterceptUrlRequestCallback.Params params) {

	    // Convert URL [wfe://index.js] -> classpath resource [/protocol/index.js]
	    URL url = convertUrl(params.urlRequest().url());

	    // A resource that cannot be found leaves url null; the failure in this resource header is
	    // caught below, logged and rethrown as a RuntimeException.
	    try (InputStream urlStream = url.openStream();
	    	DataInputStream dataInputStream = new DataInputStream(urlStream)) {
	      // The buffer is sized from available() and filled with readFully, so the whole resource
	      // goes out in a single write.
	      byte[] data = new byte[dataInputStream.available()];
	      dataInputStream.readFully(data);
	      String mimeType = getMimeType(params.urlRequest().url());
	      UrlRequestJob urlRequestJob = params.newUrlRequestJob(
	              UrlRequestJob.Options.newBuilder(HttpStatus.OK)
	                      .addHttpHeader(HttpHeader.of("Content-Type", mimeType))
	                      .addHttpHeader(HttpHeader.of("Cache-Control", "no-cache"))
	                      .addHttpHeader(HttpHeader.of("Access-Control-Allow-Origin", "*"))
	                      .build()
	      );
	      // The job is written and completed before it is returned, so the response is fully
	      // prepared when the engine takes it over.
	      urlRequestJob.write(data);                         
	      urlRequestJob.complete();

	      return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
	    } catch (Exception e) {
	      logger.warn("Could not load url: " + params.urlRequest().url(), e);
	      throw new RuntimeException(e);
	    }
	  }
	
	/**
	 * Being static, the map is filled when the class loads, before any instance can handle a
	 * request. Keys include the leading dot because getMimeType cuts at the last dot.
	 */
	private static final Map<String, String> MIME_TYPE_MAP = new HashMap<>();

	static {
	    MIME_TYPE_MAP.put(".html", "text/html");
	    MIME_TYPE_MAP.put(".js", "text/javascript");
	    MIME_TYPE_MAP.put(".css", "text/css");
	    MIME_TYPE_MAP.put(".woff", "font/opentype");
	    MIME_TYPE_MAP.put(".woff2", "font/opentype");
	    MIME_TYPE_MAP.put(".ttf", "font/opentype");
	    MIME_TYPE_MAP.put(".eot", "font/opentype");
	  }

	private static String getMimeType(String path) {
	    String pathWithoutSearch = getPathWithoutSearch(path);
	    String extension = pathWithoutSearch.substring(pathWithoutSearch.lastIndexOf('.'));
	    if (MIME_TYPE_MAP.containsKey(extension)) {
	      return MIME_TYPE_MAP.get(extension);
	    }
	    // An extension that is not in the map, such as .png, gets an empty Content-Type value.
	    return "";
	  }

	  private static URL convertUrl(String urlString) {
	    String resourceUrl = urlString.replaceAll("(?i)wfe://", "/protocol/");
	    // The leading slash makes getResource search from the classpath root instead of the
	    // package of JxBrowserHtmlJarLoader; it returns null when nothing matches.
	    return JxBrowserHtmlJarLoader.class.getResource(getPathWithoutSearch(resourceUrl));
	  }

	  private static String getPathWithoutSearch(String path) {
	    // Everything from the first question mark onward is dropped; a path without one comes back
	    // unchanged.
	    return path.split("\\?")[0];
	  }

	/**
	 * 
	 * @return new Browser instance. Most times normal Browser is enough, but if we see problems with
	 * sequenced loads of the html -> complete (important: full complete) we need other instances like:
	 * private Browser browserWireStatus;
	 * beside of our normal browser. It seems there is a dede full browser instance needed.
	 */
	public Browser getBrowser() {
		// Each call creates a separate browser on the shared engine; the caller owns it and
		// releases it through closeBrowser.
		return engine.newBrowser();
	}
	
	/** 
	 * Remove the browser from memory
	 * @param browser the browser to close, may be null
	 */
	public void closeBrowser(Browser browser) {
		if (browser!=null) {
			browser.close();
		}
	}
}
