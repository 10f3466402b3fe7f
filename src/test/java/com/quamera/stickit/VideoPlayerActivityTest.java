/*
 * Starts VideoPlayerActivity with a "uri" extra and uses the VideoView's Robolectric shadow to
 * check that the view was given that URI and told to start.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.quamera.ui.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The player plays the "uri" extra HelpDialog hands it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Test
	public void playsTheGivenUri() {
		TestHost.start();
		String uri = "android.resource://com.quamera.stickit/2131230720";
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent().putExtra("uri", uri)).setup().get();

		ViewGroup root = activity.findViewById(android.R.id.content);
		// The VideoView is expected to be the first child of the content root's first child, so a
		// change to the activity's view nesting breaks this cast.
		VideoView video = (VideoView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(uri, shadow.getVideoURIString());
		// START records that start() was called on the view, not that any frames were played.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}
}
