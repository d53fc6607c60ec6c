/*
 * Checked exception carrying an integer status code read back through getStatus; the two constants
 * name unknown-version and unknown-type status values.
 */
package eagle.util;

public class EagleException extends Exception {
	public final static long serialVersionUID = 1L;
	
	private int status;
	
	public final static int eStatusUnknownFileVersion = 1;
	public final static int eStatusUnknownFileType = 2;
	
	public EagleException(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
}
