/*
 * Both fields stay 0 until set, and ShowImagesDialog sizes its window from them.
 */
package com.example.a13724.ztrj.imageview;

/**
 * 屏幕的实际宽高（像素），由打开看图对话框的页面在启动时填入
 */
public class Config {

    public static int EXACT_SCREEN_WIDTH;

    public static int EXACT_SCREEN_HEIGHT;
}
