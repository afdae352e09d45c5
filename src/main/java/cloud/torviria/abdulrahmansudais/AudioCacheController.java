/*
 * Lets a client read one key's saved play position and download status, and defines the callback
 * that hears when a status changes.
 */
package cloud.torviria.abdulrahmansudais;

/**
 * What a client may ask of the audio cache.
 */
public interface AudioCacheController {

    int getPosition(String key);

    CacheItem.Status getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
