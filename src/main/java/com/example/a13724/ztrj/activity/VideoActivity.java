/*
 * Plays one lesson video. The intent's sort_name becomes the header title, and v_video is the
 * address the VideoView streams. onCreate runs findViews, initData and bindListeners in that
 * order, because initData needs videoView and titleText found first. Playback starts straight away
 * in initData, and the back area simply finishes the activity.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

public class VideoActivity extends BaseActivity {

    RelativeLayout backLayout;
    TextView titleText;
    VideoView videoView;
    Context context;
    String sortName, videoUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        findViews();
        initData();
        bindListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        videoView = (VideoView) findViewById(R.id.videoView);
    }

    public void initData() {
        context = this;
        sortName = getIntent().getStringExtra("sort_name");
        videoUrl = getIntent().getStringExtra("v_video");
        titleText.setText(sortName);
        // play, pause and seek bar of the lesson's video
        MediaController mediaController = new MediaController(context);
        // setAnchorView ties where the controls are placed to the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Calling start before the source is prepared is allowed; VideoView begins playing once
        // preparation finishes.
        videoView.start();
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
