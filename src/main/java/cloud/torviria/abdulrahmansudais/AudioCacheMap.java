/*
 * Keeps each audio URI's status, file flag, paths and play position in an access-ordered
 * LinkedHashMap capped at a set capacity, evicting the least recently used entry and deleting its
 * file. Setters create entries on demand through entry, with a file path derived from the key.
 * Getters use find and fall back to a shared default item without adding anything. Status changes
 * notify statusListener after the lock is released, and evictions notify deleteListener. write,
 * read and mergeFrom work through snapshot copies.
 */
package cloud.torviria.abdulrahmansudais;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries keyed by audio URI, least recently used first. The service reads it on
 * the main thread while a saver writes it on another, so every access holds the lock of items.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean result);
    }

    /** Holds nothing: an entry put into it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Returned by find for absent keys and only ever read or copied, never stored, so its defaults
     * (NONE, no file, position 0) answer for any unknown key.
     */
    private static final CacheItem NO_ITEM = CacheItem.empty();

    /**
     * Set by clients after construction; setStatus reads it once into a local, so a reset to null
     * between the check and the call cannot throw.
     */
    public AudioCacheController.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75 are the usual HashMap defaults; true makes iteration follow access order, so
        // a get in find or entry counts as a use and moves the key to the end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            /**
             * Past capacity the least recently used entry goes, and its file with it.
             */
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put: with capacity 3, a fourth distinct key makes size 4 and
                // evicts the eldest; with capacity 0, as in EMPTY, each new entry is removed at
                // once.
                if (size() <= capacity) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                final FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only an entry marked as having a file has one to delete, and the listener hears
                // the delete result, true or false.
                if (item.hasFile) {
                    final boolean deleted = new File(item.filePath).delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    public String getCacheDirectory() {
        // The public podcasts directory on shared storage, so every map puts its files in the same
        // folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * The file name is a hash of the key, so a key always gives the same name.
     */
    private String pathFor(String key) {
        // nameUUIDFromBytes builds a type-3 UUID from an MD5 hash of the UTF-8 bytes, so the file
        // name contains no characters of the URI itself.
        return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Callers hold the lock. */
    private CacheItem find(String key) {
        final CacheItem item = items.get(key);
        // Never adds a key, so reading an unknown key leaves the map's contents and its eviction
        // order untouched.
        return item != null ? item : NO_ITEM;
    }

    /** Callers hold the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = pathFor(key);
            // This put may evict the eldest entry, and delete its file, while the lock is still
            // held.
            items.put(key, item);
        }
        return item;
    }

    public int getPosition(String key) {
        synchronized (items) {
            return find(key).position;
        }
    }

    public void setPosition(String key, int position) {
        synchronized (items) {
            entry(key).position = position;
        }
    }

    public void setPositionStatus(String key, int position, CacheItem.Status status) {
        setPosition(key, position);
        setStatus(key, status);
    }

    public CacheItem.Status getStatus(String key) {
        synchronized (items) {
            return find(key).status;
        }
    }

    /**
     * A status that differs from the stored one goes to statusListener, outside the lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        final CacheItem.Status old;
        synchronized (items) {
            // entry creates the key if needed, so setting a status on an unknown key adds it with
            // a fresh file path.
            final CacheItem item = entry(key);
            old = item.status;
            item.status = status;
        }
        final AudioCacheController.StatusListener listener = statusListener;
        // Reference comparison is enough for enum constants; setting DOWNLOADED twice in a row
        // notifies only once.
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setFlag(String key, boolean flag) {
        synchronized (items) {
            entry(key).hasFile = flag;
        }
    }

    public boolean hasFile(String key) {
        synchronized (items) {
            return find(key).hasFile;
        }
    }

    /**
     * Unlike hasFile, this is true for any recorded key, even one with no file; containsKey
     * doesn't count as access, so the order stays the same.
     */
    public boolean isCached(String key) {
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    /**
     * A copy, so the caller reads it without the lock.
     */
    public CacheItem getItem(String key) {
        synchronized (items) {
            return new CacheItem(find(key));
        }
    }

    public String getFilePath(String key) {
        synchronized (items) {
            final CacheItem item = items.get(key);
            // Asking for a path never adds the key; an unknown key still gets the path entry would
            // give it.
            return item != null ? item.filePath : pathFor(key);
        }
    }

    /**
     * The recorded temp path, else one beside the file path.
     */
    public String getTempPath(String key) {
        synchronized (items) {
            final CacheItem item = items.get(key);
            // An empty recorded path counts as none; for file path P the fallback is P.part, the
            // suffix FileDownloader also uses. getFilePath takes the same lock again, which Java's
            // reentrant monitors allow.
            return item != null && item.tempPath.length() > 0 ? item.tempPath : getFilePath(key) + ".part";
        }
    }

    public void setTempPath(String key, String tempPath) {
        synchronized (items) {
            entry(key).tempPath = tempPath;
        }
    }

    /**
     * The key whose file path is the given path, or "" when none is.
     */
    public String getFileKey(String path) {
        synchronized (items) {
            // A linear scan in least recently used order; iterating entrySet doesn't count as
            // access, so the order is unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().filePath.equals(path)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Copies of the entries in least recently used order.
     */
    private Map<String, CacheItem> snapshot() {
        // Copies are made under the lock and used outside it, so writing to a slow stream doesn't
        // hold up other threads' lookups.
        final Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        return copy;
    }

    /**
     * Puts the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken before this map's lock is held, so the two maps' locks are never
        // held together.
        final Map<String, CacheItem> theirs = other.snapshot();
        synchronized (items) {
            // putAll goes through put, so merged keys become most recent in the other map's order,
            // and this map's older entries past capacity may be evicted and their files deleted.
            items.putAll(theirs);
        }
    }

    /**
     * Writes the entry count, then each entry's key, status, file flag, paths and position.
     */
    public void write(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        final Map<String, CacheItem> entries = snapshot();
        // The count comes first so read knows how many entries follow; writeUTF throws if a string
        // encodes to more than 65535 bytes.
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            // The status is stored by its enum name, so renaming or removing a constant makes
            // files written earlier fail to read.
            data.writeUTF(item.status.name());
            data.writeBoolean(item.hasFile);
            data.writeUTF(item.filePath);
            data.writeUTF(item.tempPath);
            data.writeInt(item.position);
        }
        // Flushes the buffer without closing it, leaving the caller's stream to the caller.
        data.flush();
    }

    /**
     * Reads what write wrote into this map.
     */
    public void read(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        synchronized (items) {
            // Entries are added to whatever the map already holds, and a count of 0 or less reads
            // nothing.
            for (int count = data.readInt(); count > 0; count--) {
                final String key = data.readUTF();
                final CacheItem item = new CacheItem();
                try {
                    // An unknown status name becomes an IOException, so callers handle it like any
                    // other bad file.
                    item.status = CacheItem.Status.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.hasFile = data.readBoolean();
                item.filePath = data.readUTF();
                item.tempPath = data.readUTF();
                item.position = data.readInt();
                // Keys are put in the written order, so the least recently used stays first and
                // capacity eviction applies as entries arrive.
                items.put(key, item);
            }
        }
    }
}
