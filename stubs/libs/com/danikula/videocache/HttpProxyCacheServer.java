/* Stand-in for AndroidVideoCache (com.danikula:videocache, not served here): only the members this app calls. */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.danikula.videocache.sourcestorage.SourceInfoStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP proxy on 127.0.0.1. The player asks it for a URL; the first request starts one download
 * of the origin into the URL's cache file (a ".download" file until complete), every request is answered
 * from that file as the bytes arrive, and the URL's listeners hear the progress. A complete cache file is
 * handed out as a file Uri, so a later play does not reach the origin.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final Pattern RANGE = Pattern.compile("^Range:\\s*bytes=(\\d+)-", Pattern.CASE_INSENSITIVE);

    private final CacheConfig config;
    private final ServerSocket serverSocket;
    private final ExecutorService executor;
    private final Map<String, Download> downloads = new HashMap<>();
    private final Map<String, Set<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpProxyCacheServer(CacheConfig config) {
        this.config = config;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        executor = Executors.newCachedThreadPool(new ProxyThreadFactory(this));
        executor.submit(this::acceptRequests);
    }

    /** The URL to give the player: the complete cache file, else this proxy, else (shut down) the origin. */
    public String getProxyUrl(String url) {
        File cacheFile = getCacheFile(url);
        if (cacheFile.exists()) {
            touch(cacheFile);
            return Uri.fromFile(cacheFile).toString();
        }
        // This stub treats the proxy as alive exactly when its socket is open; AndroidVideoCache
        // pings its own proxy before handing out a proxy URL, and falls back to the origin URL
        // when the ping fails.
        if (serverSocket.isClosed()) {
            return url;
        }
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public File getCacheFile(String url) {
        return new File(config.cacheRoot, config.fileNameGenerator.generate(url));
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    /**
     * No null checks happen here, so a null listener or URL is simply stored; AndroidVideoCache
     * rejects a null listener or URL with a NullPointerException.
     */
    public void registerCacheListener(CacheListener listener, String url) {
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArraySet<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener, String url) {
        Set<CacheListener> set = listeners.get(url);
        if (set != null) {
            set.remove(listener);
        }
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (Set<CacheListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
        config.sourceInfoStorage.release();
    }

    private void acceptRequests() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.submit(() -> serve(socket));
            } catch (Exception e) {
                Log.d(TAG, "stopped accepting: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            long offset = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                Matcher range = RANGE.matcher(line);
                if (range.find()) {
                    offset = Long.parseLong(range.group(1));
                }
            }
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), StandardCharsets.UTF_8);
            download(url).sendTo(s.getOutputStream(), offset);
        } catch (Exception e) {
            Log.d(TAG, "request ended: " + e);
        }
    }

    /** The URL's download, started now unless one is under way or finished with its file still there. */
    private synchronized Download download(String url) {
        Download download = downloads.get(url);
        if (download == null || download.error != null || (download.done && !download.cacheFile.exists())) {
            download = new Download(url);
            downloads.put(url, download);
            executor.submit(download);
        }
        return download;
    }

    private void touch(File file) {
        try {
            config.diskUsage.touch(file);
        } catch (IOException e) {
            Log.w(TAG, "cannot touch " + file, e);
        }
    }

    private void onCacheAvailable(File file, String url, int percent) {
        mainHandler.post(() -> {
            Set<CacheListener> set = listeners.get(url);
            if (set != null) {
                for (CacheListener listener : set) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }

    private final class Download implements Runnable {
        final String url;
        final File cacheFile;
        final File partFile;
        long length = -1;
        long available;
        String mime = "application/octet-stream";
        boolean started;
        boolean done;
        IOException error;

        Download(String url) {
            this.url = url;
            cacheFile = getCacheFile(url);
            partFile = new File(cacheFile.getPath() + ".download");
        }

        @Override
        public void run() {
            try {
                cacheFile.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> header : config.headerInjector.addHeaders(url).entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    synchronized (this) {
                        length = connection.getContentLengthLong();
                        mime = connection.getContentType() != null ? connection.getContentType() : mime;
                        started = true;
                        notifyAll();
                    }
                    config.sourceInfoStorage.put(url, new SourceInfo(url, length, mime));
                    byte[] buffer = new byte[8192];
                    int percent = 0;
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        if (serverSocket.isClosed()) {
                            throw new IOException("proxy shut down");
                        }
                        out.write(buffer, 0, n);
                        synchronized (this) {
                            available += n;
                            notifyAll();
                        }
                        int now = length > 0 ? (int) (available * 100 / length) : 0;
                        if (now != percent && now < 100) {
                            percent = now;
                            onCacheAvailable(partFile, url, percent);
                        }
                    }
                }
                synchronized (this) {
                    if (!partFile.renameTo(cacheFile)) {
                        throw new IOException("cannot rename " + partFile);
                    }
                    done = true;
                    notifyAll();
                }
                touch(cacheFile);
                onCacheAvailable(cacheFile, url, 100);
            } catch (IOException e) {
                Log.w(TAG, "download of " + url + " failed", e);
                partFile.delete();
                synchronized (this) {
                    error = e;
                    notifyAll();
                }
            }
        }

        /** Answers one request from the cache file, from offset on, waiting for the bytes still on their way. */
        void sendTo(OutputStream out, long offset) throws IOException, InterruptedException {
            File source;
            long total;
            synchronized (this) {
                while (!started && !done && error == null) {
                    wait();
                }
                if (error != null) {
                    throw error;
                }
                source = done ? cacheFile : partFile;
                total = done ? available : length;
            }
            StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Accept-Ranges: bytes\r\nConnection: close\r\n");
            if (total >= 0) {
                head.append("Content-Length: ").append(total - offset).append("\r\n");
                if (offset > 0) {
                    head.append("Content-Range: bytes ").append(offset).append('-').append(total - 1).append('/').append(total).append("\r\n");
                }
            }
            out.write(head.append("Content-Type: ").append(mime).append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
                byte[] buffer = new byte[8192];
                for (long position = offset; ; ) {
                    long end;
                    synchronized (this) {
                        while (position >= available && !done && error == null) {
                            wait();
                        }
                        if (error != null) {
                            throw error;
                        }
                        end = available;
                    }
                    if (position >= end) {
                        break;
                    }
                    file.seek(position);
                    int n = file.read(buffer, 0, (int) Math.min(buffer.length, end - position));
                    out.write(buffer, 0, n);
                    position += n;
                }
            }
            out.flush();
        }
    }

    public static final class Builder {
        private static final long MAX_CACHE_SIZE = 512L * 1024 * 1024;

        private File cacheRoot;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public HttpProxyCacheServer build() {
            Map<String, SourceInfo> infos = new ConcurrentHashMap<>();
            // Source info is kept only in this in-memory map, so it is lost when the process ends
            // and is cleared on shutdown; AndroidVideoCache's own builder uses a database-backed
            // storage that keeps it across restarts.
            SourceInfoStorage storage = new SourceInfoStorage() {
                @Override
                public SourceInfo get(String url) {
                    return infos.get(url);
                }

                @Override
                public void put(String url, SourceInfo sourceInfo) {
                    infos.put(url, sourceInfo);
                }

                @Override
                public void release() {
                    infos.clear();
                }
            };
            return new HttpProxyCacheServer(new CacheConfig(cacheRoot, Builder::md5Name, Builder::touchAndTrim, storage,
                    url -> Collections.emptyMap()));
        }

        /** The MD5 of the URL, with the URL's file extension. */
        private static String md5Name(String url) {
            try {
                StringBuilder name = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                    name.append(String.format("%02x", b));
                }
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                return extension.isEmpty() ? name.toString() : name + "." + extension;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Marks the file as just used and drops the least recently used complete files past 512 MB. */
        private static void touchAndTrim(File file) {
            // The file's timestamp is updated and the cache is trimmed right here, on the caller's
            // thread, which is also the thread that calls getProxyUrl; AndroidVideoCache's LRU
            // disk usage does this work on its own single background thread.
            file.setLastModified(System.currentTimeMillis());
            File[] files = file.getParentFile().listFiles((dir, name) -> !name.endsWith(".download"));
            if (files == null) {
                return;
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            for (int i = 0; i < files.length && total > MAX_CACHE_SIZE; i++) {
                if (!files[i].equals(file)) {
                    total -= files[i].length();
                    files[i].delete();
                }
            }
        }
    }
}
