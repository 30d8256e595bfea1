// Stand-in for Flipboard's BottomSheetLayout: a FrameLayout that shows a sheet view at its bottom
// over a dimmed content (showWithSheetView), hides it (dismissSheet, or a tap on the dim) and
// says if one shows (isSheetShowing).
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View dim;
    private View sheet;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the sheet, in place of any sheet already showing. */
    public void showWithSheetView(View sheetView) {
        dismissSheet();
        dim = new View(getContext());
        dim.setBackgroundColor(0x80000000);
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dim, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams params = given == null
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(given);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sheet = sheetView;
        // Taps on the sheet stay on it and do not reach the dim behind.
        sheet.setClickable(true);
        // The sheet appears at once at its full height and cannot be dragged, unlike Flipboard's
        // BottomSheetLayout, which slides it in, can show it peeking and lets it be swiped away.
        addView(sheet, params);
    }

    /** Hides the sheet showing, if any. */
    public void dismissSheet() {
        if (sheet != null) {
            removeView(sheet);
            removeView(dim);
            sheet = null;
            dim = null;
        }
    }

    /** Whether a sheet shows. */
    public boolean isSheetShowing() {
        return sheet != null;
    }
}
