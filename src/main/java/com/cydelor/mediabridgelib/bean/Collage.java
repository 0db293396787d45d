/*
 * Describes a collage template stored under a resource root: its cell layout, optional per-cell
 * cover images, icons, thumbnail and lock type. The first config-dependent getter reads the layout
 * from config.json, and the fields that hold it are shared by all such getters. Cells are kept
 * twice, once with the x edges scaled by the aspect ratio and once unscaled. Bitmaps are built on
 * each call, except that createCovers reuses one bitmap for cells that share a cover file.
 */
package com.cydelor.mediabridgelib.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import media.resource.bean.ResourceTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collage extends ResourceTemplate {
  public static final int LOCK_TYPE_NONE = 0;
  public static final int LOCK_TYPE_FB = 1;
  protected static final String ICON_WHITE = "icon_white.png";
  protected static final String ICON_BLACK = "icon_black.png";
  private static final String CONFIG_FILE = "config.json";
  private static boolean isFacebookUnlock = false;
  private double mAspectRatio = 1.f;
  private RectF[] mCells = null;
  private RectF[] mCellsWithOutAspect = null; // without aspect
  private String[] mEmojis = null;
  private String[] mCovers = null;
  /**
   * Compared only against LOCK_TYPE_NONE, so any nonzero value makes isLock true.
   */
  public int lockType = LOCK_TYPE_NONE;

  public Collage(Context context, String asset) {
    super(context, asset);
  }

  /**
   * Synchronized and lazy. It returns early when there is no root, once mCells is set, or when the
   * config cannot be read, and in those cases the defaults stay: aspect 1 and null arrays.
   */
  private synchronized void loadConfig() {
    if (null == mRoot) {
      return;
    }

    if (null != mCells) {
      return;
    }

    String text = loadStringFile(CONFIG_FILE);
    if (null == text) {
      return;
    }

    try {
      JSONObject json = new JSONObject(text);
      // A missing aspect_ratio defaults to 1. A missing cells array throws JSONException, which is
      // caught below.
      mAspectRatio = json.optDouble("aspect_ratio", 1.f);
      JSONArray cells = json.getJSONArray("cells");
      final int N = cells.length();

      mCells = new RectF[N];
      mCellsWithOutAspect = new RectF[N];
      for (int i = 0; i < N; ++i) {
        JSONArray cell = cells.getJSONArray(i);
        mCells[i] = new RectF();
        // Only the x edges are scaled. With aspect_ratio 1.5 and cell [0, 0, 0.5, 1], the scaled
        // cell is (0, 0, 0.75, 1) and the unscaled one is (0, 0, 0.5, 1).
        mCells[i].left = (float) (cell.getDouble(0) * mAspectRatio);
        mCells[i].top = (float) cell.getDouble(1);
        mCells[i].right = (float) (cell.getDouble(2) * mAspectRatio);
        mCells[i].bottom = (float) cell.getDouble(3);

        mCellsWithOutAspect[i] = new RectF();
        mCellsWithOutAspect[i].left = (float) cell.getDouble(0);
        mCellsWithOutAspect[i].top = (float) cell.getDouble(1);
        mCellsWithOutAspect[i].right = (float) cell.getDouble(2);
        mCellsWithOutAspect[i].bottom = (float) cell.getDouble(3);
      }

      if (json.has("covers")) {
        JSONArray array = json.getJSONArray("covers");
        mCovers = new String[N];
        for (int i = 0; i < N; ++i) {
          mCovers[i] = array.getString(i);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  static void openFacebookLock() {
    isFacebookUnlock = true;
  }

  public Bitmap createCellCover(int index) {
    loadConfig();
    if (null == mCovers) {
      return null;
    }
    // An empty cover name marks a cell with no cover.
    if (mCovers[index].isEmpty()) {
      return null;
    }
    return createBitmap(mRoot + "/" + mCovers[index]);
  }

  public Bitmap createCellThumb(int index) {
    return createBitmapScaledByDPI("cell" + index + ".png");
  }

  /**
   * Returns null when the config has no covers.
   */
  public Bitmap[] createCovers() {
    loadConfig();
    if (null == mCovers) {
      return null;
    }
    Bitmap[] array = new Bitmap[mCovers.length];
    for (int i = 0; i < mCovers.length; ++i) {
      // Reuses the bitmap of an earlier cell that has the same cover name. With covers a, b, a,
      // only two bitmaps load and cell 2 shares the one for cell 0.
      for (int j = 0; j < i; ++j) {
        if (mCovers[i].equals(mCovers[j])) {
          array[i] = array[j];
        }
      }
      if (null == array[i]) {
        array[i] = createCellCover(i);
      }
    }
    return array;
  }

  public double getAspectRatio() {
    loadConfig();
    return mAspectRatio;
  }

  public RectF[] getCells() {
    loadConfig();
    return mCells;
  }

  public int getCellsCount() {
    loadConfig();
    // -1 means no layout could be loaded, which is distinct from a layout with zero cells.
    return null == mCells ? -1 : mCells.length;
  }

  public RectF[] getCellsWithOutAspect() {
    loadConfig();
    return mCellsWithOutAspect;
  }

  public String[] getEmojis() {
    loadConfig();
    return mEmojis;
  }

  public Bitmap getIcon(boolean white) {
    if (white) {
      return createBitmapScaledByDPI(ICON_WHITE);
    } else {
      return createBitmapScaledByDPI(ICON_BLACK);
    }
  }

  public int getLockType() {
    return lockType;
  }

  @Override
  public StateListDrawable getStateListThumbnail() {
    Bitmap thumbnail = createBitmapScaledByDPI("thumb.png");
    StateListDrawable sld = new StateListDrawable();
    // One bitmap backs the pressed, selected and default states. The empty state set goes last
    // because a state list uses the first entry that matches, and an empty set matches every
    // state.
    sld.addState(new int[]{android.R.attr.state_pressed},
            new BitmapDrawable(mContext.getResources(), thumbnail));
    sld.addState(new int[]{android.R.attr.state_selected},
            new BitmapDrawable(mContext.getResources(), thumbnail));
    sld.addState(new int[]{},
            new BitmapDrawable(mContext.getResources(), thumbnail));

    return sld;
  }

  public boolean hasMask() {
    loadConfig();
    return null != mCovers;
  }

  public boolean isLock() {
    loadConfig();
    return lockType != LOCK_TYPE_NONE;
  }

  public double getAspectRatio(int index) {
    loadConfig();
    if (null == mCells) {
      return -1;
    }
    if (index < 0 || index >= mCells.length) {
      return -1;
    }
    // Width over height of the scaled cell, so (0, 0, 0.75, 1) gives 0.75. An out-of-range index
    // or a missing layout returns -1.
    return mCells[index].width() / mCells[index].height();
  }
}
