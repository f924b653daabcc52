package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import text.Encodings;

public final class FileUtils {

    private FileUtils() {
    }

    public static String readText(File file) throws IOException {
        return new String(readBytes(file), Encodings.CHARSET);
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Replaces the file with text in UTF-8.
     */
    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(Encodings.CHARSET));
    }

    /**
     * Arrays.copyOfRange pads with zeros past the end, so an end past length is refused here.
     */
    public static void checkRange(int end, int length) {
        if (end > length) {
            throw new IndexOutOfBoundsException("end " + end + " > length " + length);
        }
    }
}
