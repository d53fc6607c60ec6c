/*
 * Checks isCompleted as email, password and output directory are set one at a time, clearing the
 * shared preferences node before each test and after it.
 */
package eagle.tool.app;

import java.util.prefs.BackingStoreException;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class SettingsTest {

	@Test
	public void isCompleted1() throws BackingStoreException {
		Settings.preferences.clear();
		Assert.assertThat(Settings.isCompleted(), Matchers.is(false));
	}

	@Test
	public void isCompleted2() throws BackingStoreException {
		Settings.preferences.clear();
		Settings.setSetting(Settings.SettingKey.EMAIL, "dummy");
		Assert.assertThat(Settings.isCompleted(), Matchers.is(false));
	}

	@Test
	public void isCompleted3() throws BackingStoreException {
		Settings.preferences.clear();
		Settings.setSetting(Settings.SettingKey.EMAIL, "dummy");
		Settings.setSetting(Settings.SettingKey.PASSWORD, "dummy");
		// Still false because the output directory has no value yet.
		Assert.assertThat(Settings.isCompleted(), Matchers.is(false));
	}

	@Test
	public void isCompleted4() throws BackingStoreException {
		Settings.preferences.clear();
		Settings.setSetting(Settings.SettingKey.EMAIL, "dummy");
		Settings.setSetting(Settings.SettingKey.PASSWORD, "dummy");
		Settings.setSetting(Settings.SettingKey.OUTPUT_DIRECTORY, "dummy");
		Assert.assertThat(Settings.isCompleted(), Matchers.is(true));
	}

	@After
	public void tearDown() throws BackingStoreException {
		// Clearing preferences leaves the static password as an earlier test set it, so each false
		// case here rests on an unset preference rather than on the password.
		Settings.preferences.clear();
	}
}
