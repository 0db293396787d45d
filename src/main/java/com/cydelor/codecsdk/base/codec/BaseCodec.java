/*
 * Abstract root that requires a non-null Context; the constructor reads its application context
 * but stores nothing.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;

public abstract class BaseCodec {

    public BaseCodec(Context context) {
        context.getApplicationContext();
    }

}
