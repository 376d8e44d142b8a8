/*
 * Plain holder for a screen's pixel size, meters per pixel and border size in meters.
 */
package com.talnelix;

public class ScreenParams {
    int heightPx;
    int widthPx;
    float metersPerPixel;
    float borderSizeMeters;
}
