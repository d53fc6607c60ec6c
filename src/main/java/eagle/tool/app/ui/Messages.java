package eagle.tool.app.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from messages.properties in this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "eagle.tool.app.ui.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key comes back as !key!.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
