/*
 * Callback for build progress and messages; DEFAULT prints messages and errors to the console and
 * progress as a percentage.
 */
package eagle.tool.app.ecb;

public interface BookBuilderListener {
    public static BookBuilderListener DEFAULT = new BookBuilderListener() {

        @Override
        public void publishError(String message) {
            System.err.println(message);
        }

        @Override
        public void progressChanged(int now, int max) {
            // build passes a zero-based page index, so four pages print 0, 25, 50 and 75%.
            System.out.println(String.format("progress: %d%%", now * 100 / max));
        }

        @Override
        public void publish(String message) {
            System.out.println(message);
        }
    };

    public void publish(String message);

    public void progressChanged(int now, int max);

    public void publishError(String message);
}
