package text;

public final class FileNames {

    private FileNames() {
    }

    /**
     * True for an empty string or one of whitespace only.
     */
    public static boolean isBlank(String s) {
        return s.trim().isEmpty();
    }

    /**
     * The first n characters of s, or all of s when it is shorter.
     */
    public static String truncate(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }
}
