/* Stand-in for AndroidVideoCache (com.danikula:videocache, not served here): only the members this app calls. */
package com.danikula.videocache.headers;

import java.util.Map;

/** Extra request headers sent to the origin for a URL. */
public interface HeaderInjector {
    Map<String, String> addHeaders(String url);
}
