/*
 * Shows a grid thumbnail with an optional grey frame and text badges sized from the view width,
 * and can write that same rendering to a PNG. saveToFile goes through draw, so the flags set at
 * that moment decide which overlays reach the file.
 */
package com.galratix.galratixLib.ColorNo33.galratixGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Grid thumbnail. drawFrame draws its frame and drawIcon its "new" and video badges; both are
 * turned off while the picture is saved.
 */
public class ImageView2 extends ImageView {
    public boolean drawFrame = true;
    public boolean drawIcon = true;
    public boolean isNew = false;
    public boolean isVideo = false;
    /**
     * One Paint serves frame and badges, so style, colour and size are set again before each use.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageView2(Context context) {
        super(context);
    }

    public ImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 240-pixel-wide view gives 30-pixel text, "NEW" at x 15 and the play sign at x 195,
        // both on baseline 45.
        float textSize = getWidth() / 8f;
        if (drawFrame) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.LTGRAY);
            // Insetting by half the 4-pixel stroke keeps the whole stroke inside the view.
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
        }
        if (drawIcon) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            if (isNew) {
                paint.setColor(Color.RED);
                canvas.drawText("NEW", textSize / 2, textSize * 1.5f, paint);
            }
            if (isVideo) {
                paint.setColor(Color.BLUE);
                canvas.drawText("\u25B6", getWidth() - textSize * 1.5f, textSize * 1.5f, paint);
            }
        }
    }

    // 表示している内容を PNG で保存する
    public void saveToFile(String pngPath) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try {
            File file = new File(pngPath);
            // Any failure from here on is printed, not rethrown.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
}
