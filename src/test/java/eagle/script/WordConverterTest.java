/*
 * Checks that WordConverter reads a word table from a DataInputStream and turns each known word
 * into its number as text.
 */
package eagle.script;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import eagle.io.DataInputStream;
import eagle.io.DataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class WordConverterTest {
	@Test
	public void convertsWordsReadFromStream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		// The table is a 16-bit count, then that many pairs of a modified UTF-8 word and a 32-bit
		// value. "hp" comes twice, and the test expects the later value, 20.
		dos.writeS16(3);
		dos.writeUTF("hp");
		dos.writeS32(10);
		dos.writeUTF("mp");
		dos.writeS32(-5);
		dos.writeUTF("hp");
		dos.writeS32(20);
		// Dispose flushes and closes the stream. Closing a ByteArrayOutputStream keeps its bytes,
		// so toByteArray still returns all of them.
		dos.dispose();

		WordConverter converter = new WordConverter();
		converter.add(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertThat(converter.convert("hp"), is("20"));
		assertThat(converter.convert("mp"), is("-5"));
		// A word that is not in the table is expected to come back unchanged.
		assertThat(converter.convert("sp"), is("sp"));
	}
}
