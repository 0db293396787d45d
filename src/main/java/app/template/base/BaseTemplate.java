package app.template.base;

import android.content.Context;

import com.cydelor.mediabridgelib.util.BZFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A template: a folder, either an asset path or an absolute path on disk, that holds its files.
 * A downloaded template's files are read through BZFileUtil.openInputStream (which decrypts them);
 * any other template's files are read as they are.
 */
public class BaseTemplate {
    protected Context mContext;
    protected String mRoot;
    protected boolean mIsDownloaded;

    public BaseTemplate(Context context, String root) {
        this(context, root, false);
    }

    public BaseTemplate(Context context, String root, boolean isDownloaded) {
        mContext = context;
        mRoot = root;
        mIsDownloaded = isDownloaded;
    }

    /** The whole file at this path, or null when it is missing or unreadable. */
    public InputStream openFileInputStream(String path) {
        // The path is used as given and is not joined to mRoot.
        return mIsDownloaded ? BZFileUtil.openInputStream(path, mContext)
                : BZFileUtil.openInputStreamWithoutDecrypt(path, mContext);
    }

    /** The UTF-8 text of a file under the root, or null when it is missing. */
    public String loadStringFile(String name) {
        // The name is joined to the root with a slash: root "a/b" and "config.json" give
        // "a/b/config.json".
        InputStream in = openFileInputStream(mRoot + "/" + name);
        if (in == null) {
            return null;
        }
        // Both streams close here, including the one from openFileInputStream. A read error
        // returns null, the same as a missing file.
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // The text is decoded only after all bytes are read, so a multi-byte character split
            // across buffers stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    /** The thumbnail's file name under the root. */
    public String getThumbFile() {
        return "thumb.png";
    }

    /** Templates are equal when they are of the same class and share a root. */
    @Override
    public boolean equals(Object o) {
        // mIsDownloaded and the context play no part, so one root read in two ways counts as
        // equal.
        return o != null && getClass() == o.getClass() && Objects.equals(mRoot, ((BaseTemplate) o).mRoot);
    }

    @Override
    public int hashCode() {
        // Hashes the root only, to match equals; a null root hashes to 0.
        return Objects.hashCode(mRoot);
    }
}
