/*
 * Reads images and MP4 videos from the MediaStore external content tables and groups them into
 * BucketInfo albums keyed by bucket id, plus one all-items bucket tagged with
 * GalleryDataServer.ALL_PHOTO_BUCKET_ID. getPhotos fills a caller-supplied map and total bucket,
 * and getVideos can then add videos into the same map and total bucket. Calling them in the other
 * order loses the videos from the total bucket, because getPhotos replaces its item list. Other
 * helpers look up or delete single images, compare timestamps by local day, and interleave extra
 * typed items into a photo list by span position.
 */
package com.melnetor.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melnetor.gallery.data.PhotoInfo;
import com.melnetor.gallery.data.VideoInfo;
import com.melnetor.gallery.version2.AbstractTypeItem;
import com.cydelor.gallery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GalleryUtil {

    /**
     * Column order matters: getPhotos reads these by index, so DATA is 0, DATE_ADDED 1, _ID 2,
     * BUCKET_ID 3, BUCKET_DISPLAY_NAME 4, DISPLAY_NAME 5, WIDTH 6 and HEIGHT 7; getVideos instead
     * looks its columns up by name through VIDEOS[n].
     */
    private static final String[] IMAGES = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};

    private static final String[] VIDEOS = {MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE, MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_ADDED,MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.LATITUDE,MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION,MediaStore.Video.Media._ID
    };
    private static final String[] VIDEO_SELECTION_ARGS = {"video/mp4"};

    /**
     * Matches rows with a positive size whose MIME type equals the single argument exactly, so
     * only video/mp4 rows come back.
     */
    private static final String VIDEO_SELECTIONS = "_size>0"
            + " and " + MediaStore.Video.Media.MIME_TYPE + "=?";

    private static final String[] IMAGES_SELECTION_ARGS = {"image/%"};

    /**
     * Uses LIKE with image/% so any image MIME type matches, as long as the stored size is
     * positive.
     */
    private static final String IMAGES_SELECTIONS = "_size>0"
            + " and " + MediaStore.Images.Media.MIME_TYPE + " like ?";

    /**
     * Holds the instance created by getInstance; being public, it can also be read or replaced
     * directly.
     */
    public static GalleryUtil mGalleryUtil;
    private Context mContext;

    public static final long MILLIS_IN_DAY = 86400000L;
    public static final int SECONDS_IN_DAY = 86400;

    /**
     * The raw difference must be strictly under MILLIS_IN_DAY in either direction, and both
     * values, multiplied by 1000 before toDay, must land on the same local day; the scaling means
     * the arguments are read as seconds for the day comparison.
     */
    public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        final long interval = ms1 - ms2;
        return interval < MILLIS_IN_DAY && interval > -MILLIS_IN_DAY && toDay(ms1 * 1000) == toDay(ms2 * 1000);
    }

    /**
     * Shifts UTC milliseconds by the default zone's offset at that instant, then integer-divides
     * by a day. Example: with a +8 h offset (28800000) and millis 57600000, (57600000 + 28800000)
     * / 86400000 = 1, the second local day since the epoch.
     */
    private static long toDay(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis)) / MILLIS_IN_DAY;
    }

    /**
     * With spanPosition -1 every extra item is added; with behind set, only the items whose position
     * is past spanPosition are added; otherwise the items at spanPosition.
     */
    private static void addExtraTypeItem(ArrayList<PhotoInfo> containerList, Property property
                                        , int spanPosition, boolean behind) {
        // A null property adds nothing; items come out in typeItemList order, and any item whose
        // createPhotoInfo returns null is skipped.
        if (null != property) {
            for (AbstractTypeItem abstractTypeItem : property.typeItemList) {
                if ((!behind && spanPosition == abstractTypeItem.getPosition()) || spanPosition == -1) {
                    PhotoInfo photoInfo = abstractTypeItem.createPhotoInfo();
                    if (null != photoInfo) {
                        containerList.add(photoInfo);
                    }
                }
                if (behind && spanPosition < abstractTypeItem.getPosition()) {
                    PhotoInfo photoInfo = abstractTypeItem.createPhotoInfo();
                    if (null != photoInfo) {
                        containerList.add(photoInfo);
                    }
                }
            }
        }
    }

    /**
     * Interleaves extra type items into the photo list by cumulative span position: position 0
     * before the first photo, each other position once, after the photo that ends there. An empty
     * list inserts every extra item once.
     */
    public static ArrayList<PhotoInfo> collectPhotoInfos(Property property, List<PhotoInfo> data){
        ArrayList<PhotoInfo> addPhotoInfos = new ArrayList<>();

        if (data.isEmpty()) {
            addExtraTypeItem(addPhotoInfos, property, -1, false);
        } else {
            // Example: span sizes 1 and 2 with extra items at positions 0, 1, 2, 3 and 5 give
            // item0, photoA, item1, photoB, item3, item5; position 2 lies inside photoB's span and
            // is never inserted.
            int spanPosition = 0;
            for (PhotoInfo item : data) {
                if (spanPosition == 0) {
                    addExtraTypeItem(addPhotoInfos, property, spanPosition, false);
                }
                addPhotoInfos.add(item);
                // spanPosition now marks where the next photo starts, so the call below adds the
                // items whose position equals that boundary.
                spanPosition += item.getSpanSize();
                addExtraTypeItem(addPhotoInfos, property, spanPosition, false);
            }
            // The final pass with behind true adds the items positioned beyond the last photo.
            addExtraTypeItem(addPhotoInfos, property, spanPosition, true);
        }

        return addPhotoInfos;
    }

    /**
     * Lazily creates one shared instance; the context from the first call is kept and the argument
     * of later calls is ignored.
     */
    public static GalleryUtil getInstance(Context context) {
        if (mGalleryUtil == null) {
            mGalleryUtil = new GalleryUtil(context);
        }
        return mGalleryUtil;
    }

    private GalleryUtil(Context context) {
        mContext = context;
    }

    public static PhotoInfo getPhotoInfoFromUri(Uri uri, ContentResolver cr) {
        String projection[] = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID};
        // The projection order fixes the indexes read below: 0 is DATA, 1 DATE_ADDED, 2 _ID.
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor == null) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            return null;
        }
        // An empty result, for example a deleted image, gives null like a failed query.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        PhotoInfo photo = new PhotoInfo();
        photo._data = cursor.getString(0);
        photo.date_added = cursor.getLong(1);
        photo._id = cursor.getInt(2);
        // uriStr is rebuilt from the images table and the row id, so it has that content-URI form
        // whatever uri was passed in.
        Uri u = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                photo._id);
        photo.uriStr = u.toString();

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return photo;
    }

    public static void getVideos(Context ctx, ContentResolver cr, Map<Integer, BucketInfo> localMap
                                , BucketInfo totalBucketInfo) {
        // A null bucket or map is replaced by a fresh local object, so the results then stay
        // inside this method; callers pass their own objects to receive them.
        if (null == totalBucketInfo) {
            totalBucketInfo = new BucketInfo();
        }
        if (null == localMap) {
            localMap = new HashMap<>();
        }

        //获取视频
        Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                      VIDEOS, VIDEO_SELECTIONS, VIDEO_SELECTION_ARGS, MediaStore.Video.Media.DATE_ADDED);
        // Rows arrive oldest first because the sort is DATE_ADDED ascending. The row count is
        // added here, but each addPhotoInfoIfAbsent below resets count to innerItem.size(), so the
        // added figure only survives when no video gets added.
        if (null != videoCursor) {
            totalBucketInfo.bucket_display_name = ctx.getResources().getString(R.string.gallery_string_allphoto_bucketname);
            totalBucketInfo.bucket_id = GalleryDataServer.ALL_PHOTO_BUCKET_ID;
            totalBucketInfo.count += videoCursor.getCount();
        }

        if (null == totalBucketInfo.innerItem) {
            totalBucketInfo.innerItem = new ArrayList<PhotoInfo>();
        }
        if ((null != videoCursor) && videoCursor.moveToFirst()) {
            do {
                String videoPath = videoCursor.getString(videoCursor.getColumnIndex(VIDEOS[0]));
                // Besides the MIME filter in the query, the file path must end in mp4 in any
                // letter case; other rows are skipped entirely.
                if (null!=videoPath && videoPath.toLowerCase().endsWith("mp4")) {
                    // 扫描视频
                    String videoName = videoCursor
                            .getString(videoCursor.getColumnIndex(VIDEOS[1]));
                    videoCursor.getString(videoCursor.getColumnIndex(VIDEOS[2]));
                    int bucketId = videoCursor.getInt(videoCursor.getColumnIndex(VIDEOS[3]));
                    String bucketDisplayName = videoCursor.getString(videoCursor.getColumnIndex(VIDEOS[4]));
                    videoCursor.getString(videoCursor.getColumnIndex(VIDEOS[5]));
                    long dateAdded = videoCursor.getLong(videoCursor.getColumnIndex(VIDEOS[6]));
                    videoCursor.getLong(videoCursor.getColumnIndex(VIDEOS[7]));
                    videoCursor.getFloat(videoCursor.getColumnIndex(VIDEOS[8]));
                    videoCursor.getFloat(videoCursor.getColumnIndex(VIDEOS[9]));
                    long size=videoCursor.getLong(videoCursor.getColumnIndex(VIDEOS[10]));
                    long duration=videoCursor.getLong(videoCursor.getColumnIndex(VIDEOS[11]));
                    String resolution=videoCursor.getString(videoCursor.getColumnIndex(VIDEOS[12]));
                    int id = videoCursor.getInt(videoCursor.getColumnIndex(VIDEOS[13]));

                    Uri uri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            id);
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo._data=videoPath;
                    videoInfo.mName=videoName;
                    videoInfo._bucket_id=bucketId;
                    videoInfo.date_added=dateAdded;
                    videoInfo.setSize(size);
                    videoInfo.setDuration(duration);
                    videoInfo._id=id;
                    videoInfo.uriStr=uri.toString();
                    try {
                        int videoWidth = 0;
                        int videoHeight= 0;
                        // Resolution is parsed as WIDTHxHEIGHT, e.g. 1920x1080 gives 1920 and
                        // 1080; a value without x leaves both at 0. A non-numeric part or a
                        // missing second part throws and is caught below, so neither setter runs
                        // for that video.
                        if (!TextUtils.isEmpty(resolution) && resolution.contains("x")) {
                            String[] resolutionArray = resolution.split("x");
                            videoWidth = Integer.valueOf(resolutionArray[0]);
                            videoHeight = Integer.valueOf(resolutionArray[1]);

                        }
                        // The public width and height fields are only overwritten when at least
                        // one dimension is non-zero, while the setters below always receive the
                        // parsed values.
                        if (!(videoWidth == 0 && videoHeight == 0)) {
                            videoInfo.width = videoWidth;
                            videoInfo.height = videoHeight;
                        }
                        videoInfo.setWidth(videoWidth);
                        videoInfo.setHeight(videoHeight);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    // addPhotoInfoIfAbsent skips duplicates according to PhotoInfo equals, so rescanning
                    // into the same buckets does not double entries.
                    totalBucketInfo.addPhotoInfoIfAbsent(videoInfo);

                    // The first video seen for a bucket id creates its BucketInfo and becomes its
                    // thumbnail; with the ascending sort that is the oldest video, unless the map
                    // already held the bucket from an earlier scan.
                    BucketInfo bucketInfo=null;
                    if (localMap != null)
                        bucketInfo=localMap.get(bucketId);
                    if (bucketInfo != null)
                        bucketInfo.addPhotoInfoIfAbsent(videoInfo);
                    else{
                        bucketInfo = new BucketInfo();
                        bucketInfo.bucket_display_name = bucketDisplayName;
                        bucketInfo.bucket_id = bucketId;
                        bucketInfo.thumb_data = videoPath;
                        bucketInfo.thumb_uri = uri;
                        bucketInfo.innerItem = new ArrayList<PhotoInfo>();
                        bucketInfo.addPhotoInfoIfAbsent(videoInfo);
                        if (localMap != null)
                            localMap.put(bucketId, bucketInfo);
                    }
                }
            } while (videoCursor.moveToNext());
            videoCursor.close();
        }
    }

    /**
     * Looks up the MediaStore row whose DATA column equals path exactly, deletes only the first
     * match through its content URI, then deletes the file itself if it still exists.
     */
    public static void DeleteImage(String path, ContentResolver cr) {
        String[] projection={"_id"};
        String[] selectArgs={path};
        String selection=MediaStore.Images.ImageColumns.DATA+"=?";
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectArgs,
                null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            long id = cursor.getLong(columnIndex);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            cr.delete(uri, null, null);
        }
        cursor.close();

        File file=new File(path);
        if(file.exists())
            file.delete();
    }

    public static List<BucketInfo> getPhotos(Context ctx, Map<Integer, BucketInfo> localMap
                                            , BucketInfo totalBucketInfo) {

        ContentResolver cr = ctx.getContentResolver();
        List<BucketInfo> bucketInfoLs = new ArrayList<>();
        Cursor cursor = null;
        try{
            // Newest images come first (DATE_ADDED DESC); a SQLiteException from the query yields
            // the empty list without touching localMap or totalBucketInfo.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGES, IMAGES_SELECTIONS, IMAGES_SELECTION_ARGS,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
        }catch(SQLiteException e){
            e.printStackTrace();
            return bucketInfoLs;
        }
        if (cursor == null) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            return bucketInfoLs;
        }

        // count is taken once here and drives the loop below, so rows are read by stepping the
        // cursor exactly count times.
        int count = cursor.getCount();

        if (localMap == null) {
            localMap = new HashMap<Integer, GalleryUtil.BucketInfo>();
        }

        int looperCount = 0;

        // Retries moveToFirst on the same cursor without querying again: each failure sleeps 50
        // ms, and after the fourth failure looperCount reaches 4 and the loop gives up, about 200
        // ms in all. An interrupt during the sleep is swallowed and counts as one attempt.
        while (true) {
            if (cursor.moveToFirst()) {
                break; // ok
            }
            // 结果为空，但实则有数据，再次查询
            try{
                Thread.sleep(50);
            }catch(InterruptedException e){}
            looperCount++;
            if (looperCount > 3) {
                break;
            }
        }

        if (totalBucketInfo == null) {
            totalBucketInfo = new BucketInfo();
        }
        totalBucketInfo.bucket_display_name = ctx.getResources()
                .getString(R.string.gallery_string_allphoto_bucketname);
        totalBucketInfo.bucket_id = GalleryDataServer.ALL_PHOTO_BUCKET_ID;
        // The total bucket's item list is replaced, not appended to, so items put there earlier,
        // for example by getVideos, are dropped; count is then set to the image row count.
        totalBucketInfo.innerItem = new ArrayList<PhotoInfo>();

        totalBucketInfo.count = count;

        for (int i = 0; i < count; i++) {
            PhotoInfo photo = new PhotoInfo();
            // Columns are read by position, so this block depends on the order of IMAGES.
            String data = cursor.getString(0);
            photo._data = data;
            photo.date_added = cursor.getLong(1);
            photo._id = cursor.getInt(2);
            Uri u = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    photo._id);
            photo.uriStr = u.toString();

            int bucket_id = cursor.getInt(3);
            photo._bucket_id = bucket_id;
            String bucket_display_name = cursor.getString(4);
            photo.mName = cursor.getString(5);
            photo.width = cursor.getInt(6);
            photo.height = cursor.getInt(7);

            // A bucket id not yet in the map gets a new BucketInfo whose thumbnail is this row,
            // the newest image of that bucket given the descending sort, and is appended to the
            // result list.
            if (!localMap.containsKey(bucket_id)) {
                BucketInfo bucket = new BucketInfo();
                bucket.bucket_display_name = bucket_display_name;
                bucket.bucket_id = bucket_id;
                bucket.thumb_data = data;
                bucket.thumb_uri = u;
                bucket.innerItem = new ArrayList<PhotoInfo>();
                bucket.innerItem.add(photo);
                bucket.count = bucket.innerItem.size();
                localMap.put(bucket_id, bucket);
                bucketInfoLs.add(bucket);
            } else {
                // An existing bucket is taken out of both map and list and put back at the same
                // list index. contains and indexOf use identity because BucketInfo does not
                // override equals, so a bucket that came only from the caller's map is not found
                // and lands at index 0.
                BucketInfo bucket = localMap.remove(bucket_id);
                int index = 0;
                if (bucketInfoLs.contains(bucket)) {
                    index = bucketInfoLs.indexOf(bucket);
                    bucketInfoLs.remove(index);
                }
                bucket.bucket_display_name = bucket_display_name;
                bucket.bucket_id = bucket_id;
                bucket.innerItem.add(photo);
                bucket.count = bucket.innerItem.size();
                localMap.put(bucket_id, bucket);
                bucketInfoLs.add(index, bucket);
            }

            // Only fills the total thumbnail while it is still empty, which with the constructor's
            // default "" means the first, newest image.
            if( TextUtils.isEmpty(totalBucketInfo.thumb_data) ){
                totalBucketInfo.thumb_data = data;
            }
            totalBucketInfo.innerItem.add(photo);
            cursor.moveToNext();
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        // The all-items bucket is placed first, ahead of the per-bucket entries.
        bucketInfoLs.add(0, totalBucketInfo);
        return bucketInfoLs;
    }

    /**
     * Groups the items of one album with its id, name, thumbnail path and URI, and an item count
     * that the add and delete methods below adjust with each change. It can travel through a
     * Parcel, which does not carry cover.
     */
    public static class BucketInfo implements Parcelable {
        public int bucket_id;
        public String bucket_display_name;
        public String thumb_data;
        public int count;
        public Uri thumb_uri;
        public List<PhotoInfo> innerItem;

        public PhotoInfo cover;

        /**
         * Defaults: id -1, empty name and thumbnail path, no items; thumb_uri and cover stay null.
         */
        public BucketInfo() {
            bucket_id = -1;
            bucket_display_name = "";
            thumb_data = "";
            count = 0;
            innerItem = new ArrayList<PhotoInfo>();
        }

        /**
         * Inserts before the first item with an older date_added, keeping a newest-first list in
         * order. Example: dates 30, 20, 10 and a new 25 give index 1; a photo whose date_added is
         * not greater than any item's, or any photo into an empty list, is not added and false is
         * returned.
         */
        public Boolean addPhotoInfo(PhotoInfo photo) {
            boolean isInserted = false;
            for (int i = 0; i < innerItem.size(); i++) {
                PhotoInfo p = innerItem.get(i);
                if (photo.date_added > p.date_added) {
                    innerItem.add(i, photo);
                    count++;
                    isInserted = true;
                    break;
                }
            }
            return isInserted;
        }

        public void addPhotoInfoIfAbsent(PhotoInfo photo) {
            if (null == innerItem) {
                innerItem = new ArrayList<PhotoInfo>();
            }
            // contains relies on PhotoInfo.equals, and count is resynchronized to the list size
            // even when nothing is added.
            if (!innerItem.contains(photo))
                innerItem.add(photo);
            count = innerItem.size();
        }

        public Boolean deletePhotoInfo(PhotoInfo photo) {
            boolean isDeleted = false;
            // Leaving the loop right after remove avoids iterating further over a list that was
            // just modified, which could throw ConcurrentModificationException; only the first
            // equal item is removed.
            for (PhotoInfo p : innerItem) {
                if (p.equals(photo)) {
                    innerItem.remove(p);
                    isDeleted = true;
                    count--;
                    break;
                }
            }
            return isDeleted;
        }

        /**
         * Matches on the _data path string rather than equals and returns the first matching
         * index, or -1 when none matches.
         */
        public int getPosition(PhotoInfo photo) {
            int position = -1;
            boolean isFound = false;
            position = 0;
            for (int i = 0; i < innerItem.size(); i++) {
                PhotoInfo p = innerItem.get(i);
                if (p._data.equals(photo._data)) {
                    isFound = true;
                    position = i;
                    break;
                }
            }
            if (isFound) {
                return position;
            } else
                return -1;
        }

        /**
         * Builds instances through the Parcel constructor below; the raw Creator types its methods
         * with Object.
         */
        public static final Creator<BucketInfo> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new BucketInfo(parcel);
            }

            @Override
            public Object[] newArray(int i) {
                return new BucketInfo[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            // Write order is the contract with BucketInfo(Parcel): id, count, name, thumbnail
            // path, thumbnail URI, then the item list; cover is not written.
            out.writeInt(bucket_id);
            out.writeInt(count);
            out.writeString(bucket_display_name);
            out.writeString(thumb_data);
            out.writeParcelable(thumb_uri, 0);
            out.writeList(innerItem);
        }


        /**
         * Reads fields in exactly the order writeToParcel wrote them; the item list is rebuilt
         * with the PhotoInfo class loader so its elements can be recreated.
         */
        public BucketInfo( Parcel source ){
            bucket_id = source.readInt();
            count = source.readInt();
            bucket_display_name = source.readString();
            thumb_data = source.readString();
            thumb_uri = source.readParcelable(Uri.class.getClassLoader());

            innerItem = new ArrayList<PhotoInfo>();
            source.readList( innerItem, PhotoInfo.class.getClassLoader() );
        }
    }
}
