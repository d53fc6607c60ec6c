/*
 * Declares logging tagged by an integer type, plus a platform-version query.
 */
package eagle.util;

public interface IEagleUtilBridge {
	public final static int eLogTypeInfo = 0;
	public final static int eLogTypeDebug = 1;
	
	public void log(int type,String text);
	
	public int getPlatformVersion();
}
