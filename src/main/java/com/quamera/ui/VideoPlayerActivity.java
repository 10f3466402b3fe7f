/*
 * Builds its layout in code, a VideoView centred in a FrameLayout with a MediaController attached,
 * and starts playing the uri passed in the Intent.
 */
package com.quamera.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video named by the "uri" string extra, with media controls.
 */
public class VideoPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout root = new FrameLayout(this);
    VideoView video = new VideoView(this);
    root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(root);

    MediaController controller = new MediaController(this);
    // Anchoring to the video places the controls over it.
    controller.setAnchorView(video);
    video.setMediaController(controller);
    video.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
    // VideoView holds the start until the media is prepared, so calling it right after setVideoURI
    // is enough.
    video.start();
  }
}
