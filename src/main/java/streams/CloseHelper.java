package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public final class CloseHelper {

    private CloseHelper() {
    }

    /**
     * All the text left in the reader.
     */
    public static String readText(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Closes c. With a cause, a failure to close is added to it as suppressed; with none, it is
     * thrown.
     */
    public static void closeFinally(Closeable c, Throwable cause) throws IOException {
        if (cause == null) {
            c.close();
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
