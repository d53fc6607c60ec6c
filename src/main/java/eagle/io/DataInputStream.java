package eagle.io;

import eagle.util.Disposable;
import eagle.util.EagleUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reader for what DataOutputStream writes: S16, S32, strings and length-prefixed file
 * blocks.
 */
public class DataInputStream extends java.io.DataInputStream implements Disposable {
	/**
	 * seek origin: the offset counts from the start of the stream.
	 */
	public final static int eSeekSet = 1;

	/**
	 * A stream that supports mark is marked at its start, so seek can go back to it.
	 */
	public DataInputStream(InputStream is) {
		super(is);
		if( is.markSupported()){
			// The largest read limit keeps the mark valid however far the stream is read before a
			// seek.
			is.mark(Integer.MAX_VALUE);
		}
	}

	public DataInputStream getReader() {
		return this;
	}

	/**
	 * With eSeekSet the offset is an absolute byte position, otherwise it counts from the current
	 * one.
	 */
	public void seek(int origin, int offset) throws IOException {
		if( origin == eSeekSet){
			// Goes back to the mark set in the constructor; skipNBytes then throws EOFException
			// when fewer than offset bytes remain.
			in.reset();
		}
		skipNBytes(offset);
	}

	public byte[] readBuffer(int length) throws IOException {
		byte[] buffer = new byte[length];
		readFully(buffer);
		return buffer;
	}

	public int readS16() throws IOException {
		// Sign-extended: the bytes FF FE give -2.
		return readShort();
	}

	public int readS32() throws IOException {
		return readInt();
	}

	public String readString() throws IOException {
		return readUTF();
	}

	/**
	 * Reads a block written by DataOutputStream.writeFile: a 32-bit length, then the bytes.
	 */
	public byte[] readFile() throws IOException {
		return readBuffer(readS32());
	}

	@Override
	public void dispose() {
		try {
			close();
		} catch (IOException e) {
			EagleUtil.log(e);
		}
	}
}
