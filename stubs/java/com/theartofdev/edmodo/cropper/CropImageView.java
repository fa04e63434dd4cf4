/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): not served. Shows a bitmap
 * with the crop window over it (the picture less 10% on each side, the library's initial window) and crops it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** The library's initialCropWindowPaddingRatio. */
    private static final float PADDING_RATIO = 0.1f;

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean touched;
    private final Paint border = new Paint();
    private final Paint lines = new Paint();
    private final Matrix matrix = new Matrix();

    public CropImageView(Context context) {
        super(context);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        lines.setColor(Color.argb(170, 255, 255, 255));
        lines.setStrokeWidth(getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.BLACK);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** The crop window in the bitmap's pixels. */
    public Rect getCropRect() {
        int dx = Math.round(bitmap.getWidth() * PADDING_RATIO), dy = Math.round(bitmap.getHeight() * PADDING_RATIO);
        return new Rect(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);
    }

    public Bitmap getCroppedImage() {
        Rect r = getCropRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches here only toggle the guidelines; the crop window stays fixed at the padded
        // rectangle, whereas the library lets the user move and resize it.
        touched = event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        canvas.drawBitmap(bitmap, matrix, null);
        RectF window = new RectF(getCropRect());
        matrix.mapRect(window);
        canvas.drawRect(window, border);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touched)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, lines);
                canvas.drawLine(window.left, y, window.right, y, lines);
            }
        }
    }
}
