// Stand-in for the SImageView widget: an ImageView drawn clipped to a shape with a border, which
// loads the image of a url through Glide with the placeholder and error drawables set by d() and e().
package com.jalsaren.customize.siv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SImageView extends ImageView {
    // Values of the displayType and scaleType attributes (enum values in attrs.xml).
    public static final int CIRCLE = 0;
    public static final int FIVE_POINTED_STAR = 1;
    public static final int OVAL = 2;
    public static final int RECT = 3;
    public static final int ROUND_RECT = 4;
    public static final int CENTER_CROP = 0;
    public static final int CENTER_INSIDE = 1;
    public static final int FIX_XY = 2;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int borderWidth;
    private int displayType = RECT;
    private int placeholderId;
    private int errorId;

    public SImageView(Context context) {
        this(context, null);
    }

    public SImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageView);
        borderWidth = a.getDimensionPixelSize(R.styleable.SImageView_border_width, 0);
        int borderColor = a.getColor(R.styleable.SImageView_border_color, Color.WHITE);
        Drawable img = a.getDrawable(R.styleable.SImageView_img);
        displayType = a.getInt(R.styleable.SImageView_displayType, RECT);
        int scaleType = a.getInt(R.styleable.SImageView_scaleType, -1);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        if (img != null) {
            setImageDrawable(img);
        }
        if (scaleType == CENTER_CROP) {
            setScaleType(ScaleType.CENTER_CROP);
        } else if (scaleType == CENTER_INSIDE) {
            setScaleType(ScaleType.CENTER_INSIDE);
        } else if (scaleType == FIX_XY) {
            setScaleType(ScaleType.FIT_XY);
        }
    }

    /** Sets the drawable shown while an image loads. */
    public SImageView d(int placeholderId) {
        this.placeholderId = placeholderId;
        return this;
    }

    /** Sets the drawable shown when an image fails to load. */
    public SImageView e(int errorId) {
        this.errorId = errorId;
        return this;
    }

    /** Shows the image of the first url (none given shows the error drawable). */
    public void setImageUrls(String... urls) {
        Glide.with(getContext())
                .load(urls.length > 0 ? urls[0] : null)
                .placeholder(placeholderId)
                .error(errorId)
                .into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = borderWidth / 2f;
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        float radius = Math.min(bounds.width(), bounds.height()) / 2;
        path.reset();
        switch (displayType) {
            case CIRCLE:
                path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
                break;
            case OVAL:
                path.addOval(bounds, Path.Direction.CW);
                break;
            case ROUND_RECT:
                path.addRoundRect(bounds, radius / 4, radius / 4, Path.Direction.CW);
                break;
            case FIVE_POINTED_STAR:
                // Ten corners from the top, alternating the outer radius and the inner one.
                for (int i = 0; i < 10; i++) {
                    double angle = Math.toRadians(-90 + 36 * i);
                    float r = i % 2 == 0 ? radius : radius * 0.382f;
                    float x = bounds.centerX() + (float) (r * Math.cos(angle));
                    float y = bounds.centerY() + (float) (r * Math.sin(angle));
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                break;
            default:
                path.addRect(bounds, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            canvas.drawPath(path, borderPaint);
        }
    }
}
