/*
 * Scales a bitmap to fit inside a target box while keeping its aspect ratio, and falls back to an
 * unscaled copy if scaling throws.
 */
package com.brabevel.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class PictureUtil {

    // 缩放图片
    public static Bitmap bitmapZoom(Bitmap bitmapOrg, int width, int inheight) {

        // 获取这个图片的宽和高
        int bitmapWidth = 0;
        int bitmapHeight = 0;

        Matrix matrix;
        matrix = new Matrix();
        bitmapWidth = bitmapOrg.getWidth();
        bitmapHeight = bitmapOrg.getHeight();

        // 定义预转换成的图片的宽度和高度
        int newWidth = width;
        int newHeight = inheight;

        // 计算缩放率，新尺寸除原始尺寸
        float scaleWidth = ((float) newWidth) / bitmapOrg.getWidth();
        float scaleHeight = ((float) newHeight) / bitmapOrg.getHeight();
        // The smaller ratio is used for both axes. For example, a 200×100 image with a 100×100
        // target gives 0.5 and 1.0, both become 0.5, and the result is 100×50.
        if (scaleWidth > scaleHeight) {
            scaleWidth = scaleHeight;
        }
        else {
            scaleHeight = scaleWidth;
        }
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapWidth,
                    bitmapHeight, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("dddd", e.getMessage() + " " + bitmapWidth + " " + bitmapHeight );
            // The fallback keeps the original size and returns a mutable ARGB_8888 copy, so
            // callers always get a new bitmap.
            bitmap = bitmapOrg.copy(Bitmap.Config.ARGB_8888, true);
        }

        return bitmap;
    }
}
