/*
 * Shows a text field and an OK button. On OK the trimmed text is checked by parsing it as a
 * java.net.URL, and if it parses it is returned as the result data before the activity finishes. A
 * failed parse shows a toast and leaves the screen open for another try.
 */
package com.quamera.stickit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks for the address of an image on the web and answers like the gallery: RESULT_OK with the
 * address as the result's data uri. An empty or malformed address is refused with a message.
 */
public class WebImagePickerActivity extends androidx.appcompat.app.AppCompatActivity
		implements View.OnClickListener {
	private EditText address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_image_picker);
		address = (EditText) findViewById(R.id.text);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = address.getText().toString().trim();
		try {
			// The caller reads the image through java.net.URL, so the address must parse as one.
			new URL(text);
		} catch (MalformedURLException e) {
			Toast.makeText(this, R.string.web_image_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// Uri.parse does not validate, so the URL check above is what screens the address the
		// caller receives.
		setResult(RESULT_OK, new Intent().setData(Uri.parse(text)));
		finish();
	}
}
