/*
 * Custom view that fills the top-left half of its largest square with a triangle in a fixed colour
 * and writes its text in white, centred and turned 45 degrees counterclockwise across that
 * triangle. Its size defaults to 40dp each way unless the layout fixes it. setText stores the
 * string and asks for a redraw.
 */
package com.example.a13724.ztrj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 角标：左上角的三角形色块，上面斜着写一段文字
 */
public class CornerLabelView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String text = "";

    public CornerLabelView(Context context) {
        this(context, null);
    }

    public CornerLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(0xFFFF8A00);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        // Null becomes an empty string, so onDraw never passes null to drawText.
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40dp in pixels; resolveSize keeps it for an unconstrained spec, caps it under AT_MOST
        // and ignores it under EXACTLY.
        int defaultSize = (int) (40 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The triangle uses the shorter side, so in a 100x60 view its legs are 60 and the rest of
        // the view stays transparent.
        int size = Math.min(getWidth(), getHeight());
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(size, 0);
        path.lineTo(0, size);
        path.close();
        canvas.drawPath(path, fillPaint);
        // 文字写在三角形斜边内侧的中线上，旋转 -45 度
        canvas.save();
        // The origin moves to (0.3·size, 0.3·size), on the diagonal inside the hypotenuse; for
        // size 100 that is (30, 30), while the hypotenuse crosses the diagonal at (50, 50).
        canvas.translate(size * 0.3f, size * 0.3f);
        canvas.rotate(-45);
        // ascent is negative and descent positive, so minus half their sum moves the baseline down
        // far enough to centre the glyphs on the rotated axis.
        canvas.drawText(text, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        canvas.restore();
    }
}
