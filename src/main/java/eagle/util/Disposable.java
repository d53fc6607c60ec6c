/*
 * Declares one method, dispose, that implementers provide for release.
 */
package eagle.util;

public interface Disposable {
	public void dispose();
}
