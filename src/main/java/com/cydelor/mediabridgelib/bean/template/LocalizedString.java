/*
 * Holds the strings of one JSON stream: a default entry, a zh_CN entry and an m_ThumbDate string
 * array. The stream is parsed once, on the first getString call, and closed afterwards. getString
 * returns the zh_CN text when the locale key built by getLocalLanguage is ZH_CN, and the default
 * text otherwise.
 */
package com.cydelor.mediabridgelib.bean.template;

import android.content.Context;

import app.helpers.CommonHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedString {

    private Context mContext = null;
    private InputStream mInputStream = null;
    /**
     * Set after the first load attempt whether or not parsing succeeded, so a failed load is not
     * retried and the getters keep returning null.
     */
    private boolean mIsLoaded = false;
    private String m_default = null;
    private String m_zh_CN = null;
    /**
     * Filled by load from the m_ThumbDate array. It stays empty when that key is missing or is not
     * an array.
     */
    private ArrayList<String> m_ThumbDate = new ArrayList<String>();


    public LocalizedString(Context context, InputStream inputStream) {
        mContext = context;
        mInputStream = inputStream;
    }

    private void getStringArrayFromJSON(JSONObject jsonObject, String key) {
        JSONArray thumbDate = null;
        try {
            thumbDate = jsonObject.getJSONArray(key);
            int len = thumbDate.length();
            for (int i = 0; i < len; i++) {
                // The catch sits outside the loop, so a bad element ends the loop and any entries
                // added before it stay in the list.
                m_ThumbDate.add(thumbDate.getString(i)) ;
            }
        } catch (JSONException e) {
        }
    }

    private String getStringFromJSON(JSONObject jsonObject, String key, String defaultVal) {
        String value = defaultVal;
        try {
            value = jsonObject.getString(key);
        } catch (JSONException e) {}
        return value;
    }

    private void load() {
        if (mIsLoaded) {
            return;
        }
        String jsonString = "";
        InputStreamReader inputStreamReader = null;
        try {
            if (null != mInputStream) {
                inputStreamReader = new InputStreamReader(mInputStream);
                int l = 0;
                StringBuilder stringBuilder = new StringBuilder();
                char[] buffer = new char[512];
                // read returns -1 at the end of the stream, which ends the loop. The text is
                // gathered in chunks of up to 512 chars.
                while ((l = inputStreamReader.read(buffer)) > 0) {
                    stringBuilder.append(buffer, 0, l);
                }
                jsonString = stringBuilder.toString();
                JSONObject jsonObject = new JSONObject(jsonString);
                m_default = getStringFromJSON(jsonObject, "default", null);
                // A missing zh_CN key falls back to the default text, which may itself be null.
                m_zh_CN = getStringFromJSON(jsonObject, "zh_CN", m_default);
                getStringArrayFromJSON(jsonObject,"m_ThumbDate");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both the reader and the stream it wraps are closed here, so this object can read its
            // stream only once.
            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mIsLoaded = true;
    }

    public String getLocalLanguage(Locale locale) {
        // Upper-cases the given locale's language and the default locale's country and joins them
        // with an underscore. For example, language zh with default country CN gives ZH_CN.
        return CommonHelpers.concatStringsThree(locale.getLanguage().toUpperCase(Locale.getDefault()), "_", Locale.getDefault().getCountry().toUpperCase(Locale.getDefault()));
    }
    public String getString() {
        return getString(Locale.getDefault());
    }

    /**
     * Filled only after getString has run load; before that the list is empty. The internal list
     * itself is returned.
     */
    public ArrayList<String> getThumbDate () {
        return m_ThumbDate;
    }

    public String getString(Locale locale) {
        load();
        if ("ZH_CN".equals(getLocalLanguage(locale))) {
            return m_zh_CN;
        }
        else
        {
            return m_default;
        }
    }
}
