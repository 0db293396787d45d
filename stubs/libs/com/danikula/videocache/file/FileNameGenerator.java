/* Stand-in for AndroidVideoCache (com.danikula:videocache, not served here): only the members this app calls. */
package com.danikula.videocache.file;

/** The cache file name for a URL. */
public interface FileNameGenerator {
    String generate(String url);
}
