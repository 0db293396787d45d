package com.cydelor.codecsdk.base.render;

/**
 * Marker type for renderers.
 */
public interface Renderer {}
