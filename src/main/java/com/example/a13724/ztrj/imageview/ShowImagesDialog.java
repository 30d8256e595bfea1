/*
 * A full-screen dialog that pages through a list of image addresses with a ViewPager. Each page's
 * image is loaded through Glide when the adapter creates that page. The adapter and the counter
 * share the list passed in, so its size sets both the page count and the total shown. The
 * constructor opens at the given position and fills the counter both directly and from the page
 * listener.
 */
package com.example.a13724.ztrj.imageview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 全屏看图：左右滑动切换图片，底部显示 当前/总数，点图片关闭
 */
public class ShowImagesDialog extends Dialog {

    private List<String> imageUrls;
    private TextView indexText;

    public ShowImagesDialog(Context context, List<String> imageUrls, int position) {
        // The black full-screen no-title theme removes the title bar; the window size is still set
        // from Config below.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageUrls = imageUrls;

        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);

        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new ImagesAdapter());
        layout.addView(viewPager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        indexText = new TextView(context);
        indexText.setTextColor(Color.WHITE);
        int margin = (int) (30 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textParams.bottomMargin = margin;
        layout.addView(indexText, textParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // The direct showIndex call that follows fills the counter even if no page-change event
        // fires for the starting page.
        viewPager.setCurrentItem(position);
        showIndex(position);

        setContentView(layout);
        // 对话框铺满整个屏幕
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // These sizes come from Config, so Config must be filled before the dialog is built.
        params.width = Config.EXACT_SCREEN_WIDTH;
        params.height = Config.EXACT_SCREEN_HEIGHT;
        getWindow().setAttributes(params);
    }

    private void showIndex(int position) {
        // The counter is 1-based; for example, position 2 of 5 images reads 3/5.
        indexText.setText((position + 1) + "/" + imageUrls.size());
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            container.addView(imageView);
            // The view is added to the container before loading starts, and tapping any page
            // dismisses the whole dialog.
            Glide.with(container.getContext()).load(imageUrls.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
