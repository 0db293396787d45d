/*
 * An immutable pair of an int code and a message, built only through create. The error tables hold
 * these as shared constants, and CodecListener.onError receives them.
 */
package com.cydelor.codecsdk.base.errors;

public final class CodecError {

    public final int code;
    public final String message;

    private CodecError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static CodecError create(int code, String message) {
        return new CodecError(code, message);
    }

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", msg='" + message +
                '}';
    }

}
