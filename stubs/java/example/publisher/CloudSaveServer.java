package example.publisher;

import java.util.HashMap;
import java.util.Map;

/**
 * Small replacement for the publisher's cloud-save server: it keeps each uploaded archive per user
 * and file name, in memory, and gives it back on download.
 */
public class CloudSaveServer {
    private static final Map<String, byte[]> sArchives = new HashMap<String, byte[]>();

    public static synchronized void upload(String userId, String fileName, byte[] archive) {
        sArchives.put(userId + "/" + fileName, archive.clone());
    }

    /** Returns null when the user has no archive under that name. */
    public static synchronized byte[] download(String userId, String fileName) {
        byte[] archive = sArchives.get(userId + "/" + fileName);
        return archive == null ? null : archive.clone();
    }
}
