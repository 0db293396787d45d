/*
 * Error codes shared across components: 11 for invalid parameters and 12 for reflection failures.
 */
package com.cydelor.codecsdk.base.errors;

public class CommonErrors {

    public static CodecError invalidParam = CodecError.create(11, "输入参数无效");

    public static CodecError reflectError = CodecError.create(12, "反射出错");

}
