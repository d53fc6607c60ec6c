package eagle.io;

import eagle.util.Disposable;
import eagle.util.EagleUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Big-endian writer; DataInputStream reads back what it writes.
 */
public class DataOutputStream extends java.io.DataOutputStream implements Disposable {

	public DataOutputStream(OutputStream os) {
		super(os);
	}

	public void writeBuffer(byte[] buffer, int offset, int length) throws IOException {
		write(buffer, offset, length);
	}

	public void writeS16(int value) throws IOException {
		// Only the low 16 bits are written: 70000 is stored as 4464 and reads back as 4464.
		writeShort(value);
	}

	public void writeS32(int value) throws IOException {
		writeInt(value);
	}

	/**
	 * Writes a 32-bit length, then the bytes, so DataInputStream.readFile gets the block back.
	 */
	public void writeFile(byte[] buffer) throws IOException {
		writeS32(buffer.length);
		writeBuffer(buffer, 0, buffer.length);
	}

	@Override
	public void dispose() {
		try {
			// Close errors are logged, not thrown, so dispose can be called where no IOException
			// is handled.
			close();
		} catch (IOException e) {
			EagleUtil.log(e);
		}
	}
}
