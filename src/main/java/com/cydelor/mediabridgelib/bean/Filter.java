/*
 * Represents a filter template that is either loaded from a resource root or built directly from
 * vertex and fragment shader source. It adds a category name chosen by locale and a strength read
 * from the template's parameters. It also adds a type that is read from type.json on first use and
 * then cached. Equality and hashing use the root path when there is one.
 */
package com.cydelor.mediabridgelib.bean;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.mediabridgelib.bean.template.GlBaseTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter extends GlBaseTemplate {
  public static final float DEF_STRENGTH = 0.7f;
  public static final int FILTER_TYPE_NORMAL = 0;
  public static final int FILTER_TYPE_SHARE_TO_UNLOCK = 1;
  public static final int FILTER_LOCK_TYPE_SHARE = 2;
  private int mType = -1;
  protected String mCategoryNameZh = "";

  public Filter(Context c, String root) {
    super(c, root);
  }

  public Filter(Context c, String root, boolean tryDecrypt) {
    super(c, root, tryDecrypt);
  }

  public Filter(Context c, String vs, String fs) {
    super(c, null);
    mVertexShader = vs;
    mFragmentShader = fs;
  }

  /**
   * Two filters are equal when they share a root path; filters built from shader strings (no root)
   * are compared by their shaders.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof Filter)) {
      return false;
    }
    Filter f = (Filter) o;
    // Filters with a root compare by root path alone, and filters without one defer to the
    // superclass. hashCode below follows the same split.
    return mRoot != null ? mRoot.equals(f.mRoot) : super.equals(o);
  }

  @Override
  public int hashCode() {
    return mRoot != null ? mRoot.hashCode() : super.hashCode();
  }

  public String getCategoryName(Locale lang) {
    // Any locale equal to one of these gets the Chinese name.
    if (Locale.CHINA.equals(lang) || Locale.CHINESE.equals(lang) || Locale.SIMPLIFIED_CHINESE.equals(lang)
            || Locale.TRADITIONAL_CHINESE.equals(lang)) {
      return mCategoryNameZh;
    }
    return mParentName;
  }

  public float getPercent() {
    // Scans the params for ones named "percent". The first value that differs from 0.7 wins;
    // otherwise the default stays. Values 0.7 then 0.4 give 0.4, and params that fail to parse are
    // skipped.
    float res = DEF_STRENGTH;
    final int N = getParamsCount();
    for (int i = 0; i < N; ++i) {
      JSONObject param = getParam(i);
      try {
        String name = param.getString("name");
        if (TextUtils.isEmpty(name)) {
          continue;
        }
        if (name.equals("percent")) {
          res = (float) param.getDouble("value");
          if (res != DEF_STRENGTH) {
            break;
          }
        }
      } catch (JSONException e) {

      }
    }
    return res;
  }

  public int getType() {
    // -1 means not read yet. The type is set to normal first, so a missing file or an unparsable
    // type caches the normal type and the file is not read again.
    if (mType == -1) {
      mType = FILTER_TYPE_NORMAL;
      InputStream is = openFileInputStream(mRoot + "/type.json");
      if (is == null) {
        return mType;
      }

      InputStreamReader isr = new InputStreamReader(is);
      String jsonstr = "";
      try {
        StringBuilder strBuilder = new StringBuilder();
        char[] tmp = new char[512];
        int l;
        // Reads in 512-char chunks until read returns -1. Closing the reader in finally also
        // closes the underlying stream.
        while ((l = isr.read(tmp)) > 0) {
          strBuilder.append(tmp, 0, l);
        }
        jsonstr = strBuilder.toString();
        try {
          JSONObject jsonObject = new JSONObject(jsonstr);
          mType = jsonObject.getInt("type");
        } catch (JSONException e) {
          mType = FILTER_TYPE_NORMAL;
        }

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          isr.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return mType;
  }

  @Override
  protected synchronized void loadConfig() {
    super.loadConfig();
  }

  public void setName(String name, String parentName, String categoryNameZh) {
    super.setName(name, parentName);
    mCategoryNameZh = categoryNameZh;
  }

  @Override
  public String toString() {
    // Without a parent name, the root path is returned instead of "parent/name".
    if (mParentName == null) {
      return mRoot;
    }
    return mParentName + "/" + mName;
  }
}
