/*
 * Describes a GL filter template kept under mRoot. loadConfig reads the fragment and vertex shader
 * sources and the params.json array lazily, the first time a shader or the parameter count is
 * asked for. Display names come from string.json through one shared LocalizedString. A vertex
 * shader given to setVertexShader before loading takes the place of vertex.fs. equals and hashCode
 * extend the base class with the two shader texts and the parameter array.
 */
package com.cydelor.mediabridgelib.bean.template;

import android.content.Context;

import app.template.base.BaseTemplate;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlBaseTemplate extends BaseTemplate {

    /**
     * Fixed file name returned by getThumbFile; it is not joined with mRoot here.
     */
    protected static final String THUMB_FILE = "thumb.jpg";

    /**
     * Name of the parameter list that loadConfig parses into mParamJsonArray.
     */
    protected static final String PARAM_FILE = "params.json";

    protected String mVertexShader = null;

    protected String mFragmentShader = null;

    /**
     * Doubles as the loaded flag for loadConfig. While it stays null, as after a missing or
     * unparsable params.json, each shader or count getter reads the files again.
     */
    protected JSONArray mParamJsonArray = null;

    protected String mName = null;
    /**
     * Starts as an empty string, so getParentName returns non-null until setName supplies another
     * value.
     */
    protected String mParentName = "";

    /**
     * Built on the first name request from string.json and then shared by all three name getters,
     * because its stream is read and closed only once.
     */
    protected LocalizedString mLocalizedName = null;

    public GlBaseTemplate(Context context, String root) {
        super(context, root);
    }

    public GlBaseTemplate(Context context, String root, boolean isDownloaded) {
        super(context, root, isDownloaded);
    }

    public String getEnglishName() {
        if (null == mLocalizedName) {
            mLocalizedName = new LocalizedString(mContext, openFileInputStream(mRoot + "/string.json"));
        }
        // Locale.ENGLISH gives the language EN, so the key never reads ZH_CN and the default entry
        // of string.json is returned.
        return mLocalizedName.getString(Locale.ENGLISH);
    }

    public String getFragmentShader() {
        loadConfig();
        return mFragmentShader;
    }

    public String getName() {
        if (null == mLocalizedName) {
            mLocalizedName = new LocalizedString(mContext, openFileInputStream(mRoot + "/string.json"));
        }
        return mLocalizedName.getString();
    }

    /**
     * Reads the array without calling loadConfig, so call getParamsCount or a shader getter first.
     * An index outside 0..count-1 raises JSONException, which is printed, and null is returned.
     */
    public JSONObject getParam(int index) {
        try {
            return mParamJsonArray.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getParamsCount() {
        loadConfig();
        // A null array, from a null root or a missing params.json, counts as zero parameters.
        return mParamJsonArray == null ? 0 : mParamJsonArray.length();
    }

    public String getParentName() {
        return mParentName;
    }

    @Override
    public String getThumbFile() {
        return THUMB_FILE;
    }

    public String getVertexShader() {
        loadConfig();
        return mVertexShader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GlBaseTemplate that = (GlBaseTemplate) o;

        if (mVertexShader != null ? !mVertexShader.equals(that.mVertexShader) : that.mVertexShader != null) {
            return false;
        }
        if (mFragmentShader != null ? !mFragmentShader.equals(that.mFragmentShader) : that.mFragmentShader
                != null) {
            return false;
        }
        return mParamJsonArray != null ? mParamJsonArray.equals(that.mParamJsonArray) : that.mParamJsonArray
                == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, using the usual multiplier of 31, so
        // equal templates hash alike.
        int result = super.hashCode();
        result = 31 * result + (mVertexShader != null ? mVertexShader.hashCode() : 0);
        result = 31 * result + (mFragmentShader != null ? mFragmentShader.hashCode() : 0);
        result = 31 * result + (mParamJsonArray != null ? mParamJsonArray.hashCode() : 0);
        return result;
    }

    protected synchronized void loadConfig() {
        // With a null root nothing can be read, so the shader and parameter fields keep their
        // current values.
        if (null == mRoot || null != mParamJsonArray) {
            return;
        }
        mFragmentShader = loadStringFile("fragment.fs");
        // The vertex shader falls back to the built-in pass-through below, but a missing fragment
        // shader is left null. One set through setVertexShader is kept.
        mVertexShader = null != mVertexShader ? mVertexShader : loadStringFile("vertex.fs");
        if (null == mVertexShader) {
            // default pass-through vertex shader
            mVertexShader = "attribute vec4 aPosition;attribute vec2 aTextureCoord;varying vec2 vTextureCoord;void "
                    + "main() {    gl_Position = aPosition;    vTextureCoord = aTextureCoord;}";
        }
        String paramsJson = loadStringFile(PARAM_FILE);
        if (null == paramsJson) { // 必须有 params.json
            return;
        }
        try {
            // A parse failure leaves the array null, so the next call reads the fragment shader
            // and params.json again.
            mParamJsonArray = new JSONArray(paramsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mName is written here but no getter returns it; getName() reads string.json instead.
     */
    public void setName(String name, String parentName) {
        mName = name;
        mParentName = parentName;
    }

    /**
     * Works whether called before or after loading. Passing null before the first load lets
     * loadConfig read vertex.fs or use the pass-through default.
     */
    public void setVertexShader(String str) {
        mVertexShader = str;
    }

    public String getName(Locale locale) {
        if (null == mLocalizedName) {
            mLocalizedName = new LocalizedString(mContext, openFileInputStream(mRoot + "/string.json"));
        }
        // A null locale falls back to the device default locale.
        return null != locale ? mLocalizedName.getString(locale) : mLocalizedName.getString();
    }
}
