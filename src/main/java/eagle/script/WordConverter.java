/*
 * Builds a word-to-number lookup from a stream and translates keys through it, returning the key
 * unchanged when it has no entry.
 */
package eagle.script;

import eagle.io.DataInputStream;
import eagle.util.EagleUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class WordConverter {
	private Map<String, String> wordMap;

	public WordConverter() {
		wordMap = new HashMap<>();
	}

	public void add(DataInputStream dis) {
		try {
			// The stream holds a signed 16-bit count, then that many string and 32-bit integer
			// pairs; later duplicates overwrite earlier ones, and a read failure keeps pairs
			// already added.
			int length = dis.readS16();
			for (int i = 0; i < length; i++) {
				String word = dis.readString();
				int value = dis.readS32();
				this.wordMap.put(word, "" + value);
			}
		} catch (IOException e) {
			EagleUtil.log(e);
		}
	}

	public String convert(String key) {
		String result = this.wordMap.get(key);
		if (result == null) {
			return key;
		}
		return result;
	}
}
