package eagle.io;

public class Directory {
	/**
	 * Returns the name without its extension: "3.jpg" gives "3"; a name without a dot is returned
	 * as it is.
	 */
	public static String getFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if( dot < 0){
			return fileName;
		}
		// ".profile" has its dot at index 0 and gives "".
		return fileName.substring(0, dot);
	}
}
