/*
 * Builds the loading dialog's layout in code: a centred vertical column with a spinner above a
 * caption, on a tinted panel with 20 dp padding. The window background is made transparent so that
 * only the panel shows.
 */
package com.example.a13724.ztrj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中的对话框：转圈的进度条和"加载中..."文字
 */
public class Loading_view extends Dialog {

    public Loading_view(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels; for example, density 2.0 gives 40 px, and the caption's top
        // gap uses half of that, 20 px.
        int padding = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xCC000000);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setText("加载中...");
        textView.setTextColor(Color.WHITE);
        textView.setPadding(0, padding / 2, 0, 0);
        layout.addView(textView);

        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it; setCancelable is left unchanged, so the back
        // key can still cancel it.
        setCanceledOnTouchOutside(false);
    }
}
