/*
 * Edits a text sticker's text, alignment, font and fill and hands them back to the caller.
 * onCreate reads the incoming extras and applies alignment and font to the EditText. Toolbar
 * buttons then change alignment, open a font list, or start ColorNPatternsActivity to choose a
 * fill. OK packs the current values into the result intent under the same keys as the input,
 * leaving out font_uri while none is set. The up arrow finishes without setting a result.
 */
package com.quamera.stickit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.imaging.FontManager;
import app.imaging.PressedStateHelper;
import app.imaging.ToolbarBinder;

import com.quamera.stickit.core.AppPrefs;
import com.quamera.ui.AlertDialogHelper;

import java.util.List;

public class TextActivity extends AppCompatActivity implements
        View.OnClickListener {
    // parameter: boolean is_new;
    // parameter: String text;
    // parameter: String alignment;
    // parameter: String font_uri;
    // parameter: String interior_uri

    // result: boolean is_new;
    // result: String text;
    // result: String alignment;
    // result: String font_uri;
    // result: String interior_uri

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.create_text_sticker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.text);

        textField = findViewById(R.id.text);

        final Intent intent = getIntent();
        // is_new defaults to true when absent and is passed back unchanged on OK.
        isNew = intent.getBooleanExtra("is_new", true);
        textField.setText(intent.getStringExtra("text"));

        final String alignmentStr = intent
                .getStringExtra("alignment");
        // A present alignment must be a Paint.Align constant name such as "LEFT", because valueOf
        // throws IllegalArgumentException for any other text; when absent it is CENTER.
        alignment = alignmentStr == null ? Paint.Align.CENTER
                : Paint.Align.valueOf(alignmentStr);
        if (alignment == Paint.Align.LEFT) {
            textField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (alignment == Paint.Align.CENTER) {
            textField.setGravity(Gravity.CENTER);
        } else if (alignment == Paint.Align.RIGHT) {
            textField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        fontUri = intent.getStringExtra("font_uri");
        // The font URI passed to FontManager may still be null at this point.
        Typeface font = FontManager.loadTypeface(getAssets(), fontUri);
        textField.setTypeface(font);

        interiorUri = intent.getStringExtra("interior_uri");
        // Default text color is black
        interiorUri = interiorUri == null ? "color://000000" : interiorUri;

        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        ToolbarBinder.bindClickListener(root, this);
        PressedStateHelper.applyPressedStates(root);

        if (fontUri != null) {
            textField.setTypeface(FontManager.loadTypeface(getAssets(), fontUri));
        }
    }

    /**
     * Lists fonts from the app assets and the "Font" save folder. It shows them in a dialog where
     * each row is drawn in its own typeface, and tapping a row selects it.
     */
    private void showFontPicker() {
        AppPrefs appPrefs = AppPrefs.getInstance(getApplicationContext());
        final List<String> fontFiles = FontManager.listFonts(getAssets(),
                appPrefs.getSaveFolder("Font"));

        final String[] fontNames = new String[fontFiles.size()];
        for (int i = 0; i < fontNames.length; ++i) {
            fontNames[i] = FontManager.getFontName(fontFiles.get(i));
        }

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return fontFiles.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // convertView is reused when given; only newly created rows get the padding and
                // the size-25 text, while reused rows keep theirs.
                TextView v = (TextView) convertView;

                if (v == null) {
                    v = new TextView(TextActivity.this);
                    v.setPadding(10, 10, 10, 10);
                    v.setTextSize(25);
                }
                v.setTypeface(FontManager.loadTypeface(getAssets(),  fontFiles.get(position)));
                v.setText(fontNames[position]);
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_font);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped file becomes fontUri, which is returned on OK, and the typeface is
                // previewed immediately.
                fontUri = fontFiles.get(which);
                Typeface font = FontManager.loadTypeface(getAssets(),
                        fontUri);
                textField.setTypeface(font);
            }
        });
        // This button only shows instructions for adding fonts; choosing a font happens by tapping
        // a row.
        builder.setPositiveButton(R.string.how_to_add_custom_font,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogHelper.show(TextActivity.this,
                                R.string.how_to_add_custom_font, R.string.adding_custom_font,
                                AlertDialogHelper.ButtonSet.Close,
                                null);
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1002, the code used for the colour picker below, together with RESULT_OK,
        // replaces interiorUri with the "uri" extra.
        if (requestCode != 1002 || resultCode != RESULT_OK) {
            return;
        }

        interiorUri = data.getStringExtra("uri");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                final Intent data = new Intent();
                data.putExtra("is_new", isNew);
                data.putExtra("text", textField.getText().toString());
                // The enum name is sent, which is the form onCreate's valueOf reads back.
                data.putExtra("alignment", alignment.toString());
                if (fontUri != null) {
                    data.putExtra("font_uri", fontUri);
                }
                // interiorUri always holds a value here: from the caller, from the picker, or the
                // default colour.
                data.putExtra("interior_uri", interiorUri);

                setResult(RESULT_OK, data);
                finish();
                break;
            }

            case R.id.left_align:
                textField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                alignment = Paint.Align.LEFT;
                break;

            case R.id.center_align:
                textField.setGravity(Gravity.CENTER);
                alignment = Paint.Align.CENTER;
                break;

            case R.id.right_align:
                textField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                alignment = Paint.Align.RIGHT;
                break;

            case R.id.txt_color:
                // We just use the texture color picker until a better one is
                // available
                final Intent intent = new Intent(this,
                        ColorNPatternsActivity.class);
                // 1002 must match the request code checked in onActivityResult.
                startActivityForResult(intent, 1002);
                break;

            case R.id.fonts:
                showFontPicker();
                break;
        }
    }

    private EditText textField;
    private boolean isNew;
    /**
     * Kept in step with the EditText's gravity; it is never null after onCreate.
     */
    private Paint.Align alignment;
    /**
     * Null until the caller supplies a font or the user picks one.
     */
    private String fontUri;
    private String interiorUri;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
