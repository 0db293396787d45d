/* Stand-in for AndroidVideoCache (com.danikula:videocache, not served here): only the members this app calls. */
package com.danikula.videocache.file;

import java.io.File;
import java.io.IOException;

/** Told each time a cache file is used, so the cache can drop the least recently used files. */
public interface DiskUsage {
    void touch(File file) throws IOException;
}
