package androidx.fragment.app;

import java.io.IOException;

public final class s_2 {

    private s_2() {
    }

    /**
     * The failure of an HTTP answer of 400 or more; it always throws.
     */
    public static void b(int code, String body) throws IOException {
        throw new IOException("HTTP " + code + ": " + body);
    }
}
