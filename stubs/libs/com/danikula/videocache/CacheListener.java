/* Stand-in for AndroidVideoCache (com.danikula:videocache, not served here): only the members this app calls. */
package com.danikula.videocache;

import java.io.File;

/** Hears how much of a URL's cache file is written; called on the main thread. */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
