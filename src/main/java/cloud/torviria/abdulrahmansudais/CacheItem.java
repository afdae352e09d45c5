/*
 * A mutable record with package-private constructors, so only package code such as AudioCacheMap
 * creates items; the copy constructor lets that map hand out snapshots.
 */
package cloud.torviria.abdulrahmansudais;

/**
 * One entry of an {@link AudioCacheMap}: the state of one audio URI.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean hasFile;
    /**
     * Empty rather than null from the start, so write's writeUTF and getTempPath's length check
     * work on a fresh item.
     */
    public String filePath = "";
    public String tempPath = "";
    /** Play position in milliseconds. */
    public int position;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        hasFile = other.hasFile;
        filePath = other.filePath;
        tempPath = other.tempPath;
        position = other.position;
    }

    /**
     * The item for a key the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
