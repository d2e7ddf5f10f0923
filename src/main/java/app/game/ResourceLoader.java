package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the jar's resources and orders the high score table.
 */
public class ResourceLoader {

    /**
     * Returns the bytes of a resource of the jar, or null when it is missing or cannot be read.
     */
    public static byte[] readBytes(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
    }

    /**
     * Orders the scores highest first, in place.
     */
    public static void sortScores(int[] scores) {
        for (int i = 1; i < scores.length; i++) {
            int score = scores[i];
            int j = i;
            for (; j > 0 && scores[j - 1] < score; j--) {
                scores[j] = scores[j - 1];
            }
            scores[j] = score;
        }
    }
}
