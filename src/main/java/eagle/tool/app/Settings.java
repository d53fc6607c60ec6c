/*
 * Routes each setting to a per-user Java preferences node for this package or, for the password,
 * to a static field; isCompleted is true only when all three read non-empty.
 */
package eagle.tool.app;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Settings {
	public static enum SettingKey {
		EMAIL, PASSWORD, OUTPUT_DIRECTORY
	}

	static Preferences preferences = Preferences.userNodeForPackage(Settings.class);
	// The password is kept in memory only and never written to the preferences.
	static String password = "";

	public static void setSetting(SettingKey key, String value) {
		if (key == SettingKey.PASSWORD) {
			password = value;
		} else {
			preferences.put(key.name(), value);
		}
	}

	public static String getSetting(SettingKey key) {
		if (key == SettingKey.PASSWORD) {
			return password;
		}
		// A missing key reads as empty, the value isCompleted treats as unset.
		return preferences.get(key.name(), "");
	}

	public static boolean isCompleted() {
		if ("".equals(getSetting(SettingKey.EMAIL)) || "".equals(getSetting(SettingKey.PASSWORD))
				|| "".equals(getSetting(SettingKey.OUTPUT_DIRECTORY))) {
			return false;
		} else {
			return true;
		}
	}

	public static void clearSettings() throws BackingStoreException {
		// Only the preferences node is cleared, so a stored password keeps its value.
		preferences.clear();
	}
}
