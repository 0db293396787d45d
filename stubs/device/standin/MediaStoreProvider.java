/* Stand-in for the device's media store (Robolectric has none): a small provider that answers
   MediaStore inserts with a file under the public folder the values name, and queries of the
   pictures or videos collection with the files of one folder and of its direct subfolders
   (mediaFolder: the start's --media option, or a test), each in the bucket of the folder it is in,
   as a phone's albums, with the columns the gallery reads. */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    /** The folder whose pictures and videos (and its direct subfolders') the store lists; null lists none. */
    public static File mediaFolder;

    /** Rows by id - 1: the file each stands for. */
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        File file = relative != null
                ? new File(Environment.getExternalStoragePublicDirectory(relative), name)
                : new File(data);
        File parent = file.getParentFile();
        if (name == null || parent == null || !(parent.isDirectory() || parent.mkdirs())) {
            return null;
        }
        files.add(file);
        return ContentUris.withAppendedId(uri, files.size());
    }

    private synchronized File fileOf(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get((int) id - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(2).equals("media") && (path.get(1).equals("images") || path.get(1).equals("video"))) {
            return list(path.get(1).equals("images") ? "image/" : "video/", projection);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        try {
            cursor.addRow(new Object[]{ContentUris.parseId(uri), fileOf(uri).getAbsolutePath()});
        } catch (FileNotFoundException | NumberFormatException | UnsupportedOperationException e) {
            // not a row of this store
        }
        return cursor;
    }

    /** The folder's and its subfolders' files of that kind, newest first (selection and order are not read), as rows of the projection. */
    private Cursor list(String kind, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] top = mediaFolder == null ? null : mediaFolder.listFiles();
        if (top == null) {
            return cursor;
        }
        List<File> found = new ArrayList<>();
        for (File entry : top) {
            File[] inner = entry.isDirectory() ? entry.listFiles() : new File[]{entry};
            found.addAll(Arrays.asList(inner != null ? inner : new File[0]));
        }
        found.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : found) {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            if (mime == null || !mime.startsWith(kind) || !file.isFile() || file.length() == 0) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put(MediaStore.MediaColumns._ID, idOf(file));
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            row.put(MediaStore.MediaColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            if (kind.equals("image/")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                row.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                row.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    row.put(MediaStore.MediaColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    row.put(MediaStore.MediaColumns.RESOLUTION, width == null || height == null ? null : width + "x" + height);
                } catch (RuntimeException e) {
                    // not readable as a video: listed without duration and resolution
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The row id of a listed file: the same file keeps its id, so openFile finds it again. */
    private synchronized long idOf(File file) {
        int index = files.indexOf(file);
        if (index < 0) {
            files.add(file);
            index = files.size() - 1;
        }
        return index + 1;
    }

    /**
     * Always null here, where Android's media store gives the MIME type of an item.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and reports 0 rows, where Android's media store removes the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and reports 0 rows, where Android's media store updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
