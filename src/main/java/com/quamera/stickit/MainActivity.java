/*
 * Runs the main editing screen, which shows the shared sticker document in a ZoomImageView through
 * a StickerEditor and drives it from a top and a bottom toolbar, dialogs and sub-activities.
 * Toolbar taps arrive in onGroupClick. It opens a sub-toolbar through the ToolbarSwitcher, sets it
 * up, and tags the effect toolbars with ids 8001 to 8004 so onSelectionChanged can refresh them
 * for a new selection. Sub-activities start with fixed request codes, and onActivityResult hands
 * their results to the editor. outlineStyle is shared scratch state for the style controls, and
 * savingState decides whether onSaveInstanceState writes the document that onCreate later
 * restores.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.imaging.AdBanner;
import app.imaging.GeometryUtils;
import app.imaging.PressedStateHelper;
import app.imaging.ToolbarBinder;

import com.quamera.stickit.cif.CutoutSticker;
import com.quamera.stickit.cif.DrawingSticker;
import com.quamera.stickit.cif.ImageFilter;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.cif.TextSticker;
import com.quamera.stickit.core.AppInstallChecker;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.ColorSource;
import com.quamera.stickit.core.ImagePreset;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickitInitializer;
import com.quamera.stickit.ui.Toolbar;
import com.quamera.stickit.ui.ToolbarSwitcher;
import com.quamera.ui.AlertDialogHelper;
import com.quamera.ui.ProgressAsyncTask;
import com.quamera.ui.ZoomImageView;

import java.io.File;

/**
 * Set as the default group listener of both main toolbars and as the editor's selection listener
 * in onCreate, so toolbar taps reach onGroupClick and sticker events reach onSelected and
 * onSelectionChanged.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnGroupClickListener, StickerEditor.SelectionListener {

    private Toolbar topToolbar;
    private Toolbar bottomToolbar;
    private RelativeLayout rootContainer;
    private ZoomImageView imageView;
    /**
     * Package-private and used by SaveConfirmListener and SaveTask; stays null when onCreate hands
     * over to the title screen, which is why most result branches check it first.
     */
    StickerEditor editor;
    /**
     * Tracks the single open sub-toolbar; a null getCurrentToolbar is read throughout as no
     * sub-toolbar open.
     */
    private ToolbarSwitcher toolbarManager;


    /**
     * Shared scratch copy of a sticker style: the style presets, the outline color, radius and
     * size controls and the 1012 result all write into it before editor.updateStyle, and
     * setupOutlineToolbar reads it to choose which rows to show.
     */
    private ImagePreset outlineStyle = new ImagePreset();
    /**
     * Set just before launching the image picker or the system photo chooser, so the next
     * onSaveInstanceState stores the document; it is cleared again right after that one save.
     */
    private boolean savingState = false;
    /**
     * Holds the banner created by updateAdBanner; released and set back to null once billing
     * reports available, and in onDestroy.
     */
    private com.google.android.gms.ads.AdView adView;
    /**
     * Created in onCreate before the early return to the title screen; isAvailable() alone decides
     * the ad banner and, with the companion-app check, the pro-only actions.
     */
    BillingHelper billing;


    /**
     * Renders a 100 by 100 preview of filter f from the given sticker or, when it is null, from
     * the whole canvas; the filter is passed on as its ordinal.
     */
    private Bitmap makeFilterPreview(final Sticker targetSticker, final ImageFilter.FilterType f) {
        final int kSize = 100;
        Bitmap bm = Bitmap.createBitmap(kSize, kSize, Bitmap.Config.ARGB_8888);
        // Marks the bitmap as 320 dpi, twice DENSITY_DEFAULT, so a BitmapDrawable made from it
        // scales by screen density over 320: the 100 pixels show as 50 dp, for example 150 pixels
        // on a 480 dpi screen.
        bm.setDensity(DisplayMetrics.DENSITY_DEFAULT * 2);

        if( targetSticker != null )
            targetSticker.createFilterThumbnail(bm, f.ordinal());
        else
            editor.canvas.createFilterThumbnail(bm, f.ordinal());
        return bm;
    }
    /**
     * Builds the upgrade dialog from pro_upgrade_dialog and gives its views one BuyClickListener
     * holding the dialog, billing and activity; when p_act is this activity, the purchase result
     * comes back to onActivityResult under request code 10000.
     */
    public static void showProDialog(Activity p_act, final BillingHelper billing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(p_act);

        LayoutInflater inflater = p_act.getLayoutInflater();

        View v = inflater.inflate(R.layout.pro_upgrade_dialog, null);
        PressedStateHelper.applyPressedStates(v);

        builder.setView(v);

        final AlertDialog dialog = builder.create();
        final Activity act = p_act;

        ToolbarBinder.bindClickListener((ViewGroup) v, new BuyClickListener(dialog, billing, act));
        dialog.show();
    }

    /**
     * Shows the effect help unless the don't-show box was ticked before, and in both cases
     * continues with p_dismissListener; callers put the real action, opening the fx or adjust
     * toolbar or the fill dialog, in that listener.
     */
    private void showEffectHelp(final DialogInterface.OnDismissListener p_dismissListener) {
        final AppPrefs prefs = AppPrefs.getInstance(this);
        boolean dont_show_again = prefs.getBooleanPrefOr("dont_show_effect_help_dialog", false);

        // With the flag stored, the follow-up runs at once and gets a null dialog, so listeners
        // must not use their DialogInterface argument.
        if( dont_show_again )
            p_dismissListener.onDismiss(null);
        else {
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.effect_help_dialog,null,false);

            TextView tv = (TextView)v.findViewById(R.id.effect_help);
            tv.setText( Html.fromHtml( getResources().getString(R.string.effect_help_message)));

            final CheckBox ckBox = (CheckBox)v.findViewById(R.id.dont_show_again);

            // The follow-up is tied to the OK button only: cancelling the dialog another way, such
            // as with back, never calls p_dismissListener, so the requested tool stays closed.
            new AlertDialog.Builder(this)
                .setTitle(R.string.effect_help_title)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The preference is written only on OK, so ticking the box and then
                        // cancelling keeps the help coming.
                        if( ckBox.isChecked() ) {
                            AppPrefs.getInstance(MainActivity.this).putBooleanPref("dont_show_effect_help_dialog", true);
                        }
                        p_dismissListener.onDismiss(dialog);
                    }
                })
                .create()
                .show();
        }
    }
    /**
     * Chooses the confirmation text from the tapped save button and passes its id on to
     * SaveConfirmListener, which decides what SaveTask saves; for example save_styled_sticker
     * falls through to the sticker message.
     */
    private void confirmSave(View v) {
        int msgId = R.string.do_you_want_save_image;

        switch( v.getId() )
        {
            case R.id.save_to_file:
                msgId = R.string.do_you_want_save_image;
                break;
            case R.id.save_styled_sticker:
            case R.id.save_sticker:
                msgId = R.string.do_you_want_save_sticker;
                break;
            case R.id.save_project:
                msgId = R.string.do_you_want_save_project;
                break;
        }
        AlertDialogHelper.show(this, -1, msgId, AlertDialogHelper.ButtonSet.YesNo, new SaveConfirmListener(this, v.getId()));
    }
    /**
     * Wires the insert sub-toolbar: each button first closes the sub-toolbar, then starts its
     * tool, whose result is handled in onActivityResult under 1010, 1008 or 1007.
     */
    private void setupInsertToolbar(Toolbar tb) {

        tb.setDefaultGroupListener(new Toolbar.OnGroupClickListener() {
            @Override
            public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {
                switch( v.getId() )
                {
                    case R.id.sticker_file:
                        toolbarManager.clearCurrent();
                        // Of the three inserts only this one sets savingState, so only the image
                        // picker trip stores the document in the instance state.
                        savingState = true;

                        Intent sticker = new Intent(MainActivity.this, ImagePickerActivity.class);
                        // The picked paths come back under request code 1010 as the "photos"
                        // string array.
                        startActivityForResult(sticker, 1010);

                        break;
                    case R.id.text:
                        toolbarManager.clearCurrent();
                        Intent text = new Intent(MainActivity.this,TextActivity.class);
                        startActivityForResult(text, 1008);
                        break;
                    case R.id.draw:
                        toolbarManager.clearCurrent();
                        Intent pen = new Intent(MainActivity.this,DrawingActivity.class);
                        startActivityForResult(pen,1007);
                        break;
                }
            }
        });

    }
    /**
     * Sets the brightness, contrast, saturation and opacity bars from the active sticker, or from
     * the canvas filter when none is active; addClickListener is true when onGroupClick builds the
     * toolbar and false when onSelectionChanged only refreshes it, so listeners and maxima are set
     * once.
     */
    private void setupAdjustToolbar(Toolbar tb, boolean addClickListener) {
        final Sticker targetSticker = editor.canvas.getActiveSticker();

        final SeekBar  brightnessBar = (SeekBar)tb.findViewById(R.id.brightness);
        final SeekBar contrastBar = (SeekBar)tb.findViewById(R.id.contrast);
        final SeekBar saturationBar = (SeekBar)tb.findViewById(R.id.saturation);
        final SeekBar opacityBar = (SeekBar)tb.findViewById(R.id.opacity);

        if( addClickListener ) {
            brightnessBar.setMax(100);
            contrastBar.setMax(100);
            saturationBar.setMax(100);
            opacityBar.setMax(100);

            // One listener serves all four bars and reads every bar on release, so all four values
            // apply together once per drag; onProgressChanged does nothing, so there is no live
            // preview while dragging.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // targetSticker was captured at setup; the current sticker is read here so the
                    // change goes to whatever is selected at release.
                    Sticker sticker = editor.canvas.getActiveSticker();
                    float contrast;
                    float brightness;
                    float hue = 0;
                    float saturation;
                    float alpha;

                    // Brightness, contrast and saturation map the 0..100 bar onto -1..1 and
                    // opacity onto 0..255, with hue always 0; valueToPercent below uses the same
                    // ranges to set the bars back.
                    brightness = GeometryUtils.percentToValue(brightnessBar.getProgress(), -1,1);
                    contrast = GeometryUtils.percentToValue(contrastBar.getProgress(), -1,1);
                    saturation = GeometryUtils.percentToValue(saturationBar.getProgress(), -1,1);
                    alpha = GeometryUtils.percentToValue(opacityBar.getProgress(), 0,255);

                    ImageFilter.BasicParams p = new ImageFilter.BasicParams(brightness, contrast, hue, saturation);

                    // A sticker takes the params and alpha directly and needs an explicit
                    // editor.refresh; without a sticker the params go to the whole image through
                    // applyAdjustments and opacity is left out.
                    if( sticker != null ) {
                        sticker.setBasicParams(p);
                        sticker.setAlpha((int) alpha);
                        editor.refresh();
                    }
                    else {
                        editor.applyAdjustments(p);
                    }
                }
            };

            brightnessBar.setOnSeekBarChangeListener(listener);
            contrastBar.setOnSeekBarChangeListener(listener);
            saturationBar.setOnSeekBarChangeListener(listener);
            opacityBar.setOnSeekBarChangeListener(listener);
        }

        // Read-back part, run on every call: fills p from the sticker or canvas filter and moves
        // the bars to match.
        ImageFilter.BasicParams p = new ImageFilter.BasicParams();

        boolean visible;

        if( targetSticker != null ) {
            // For a sticker, the return value of getBasicParams decides whether the three
            // adjustment rows show; the whole image always shows them.
            visible = targetSticker.getBasicParams(p);
        }
        else {
            visible = true;
            editor.canvas.getImageFilter().getBasicParams(p);
        }

        // setVisibleIds looks these ids up in the whole activity, not in tb.
        setVisibleIds(visible, R.id.brightness_img,R.id.brightness,R.id.brightness_title,R.id.brightness_space,
                R.id.contrast_img,R.id.contrast,R.id.contrast_title,R.id.contrast_space,
                R.id.saturation_img,R.id.saturation,R.id.saturation_title,R.id.saturation_space);
        // Opacity is offered only for a sticker, matching the listener, which applies alpha only
        // to a sticker; without one the hidden bar keeps its old position.
        setVisibleIds((targetSticker != null), R.id.opacity_img,R.id.opacity,R.id.opacity_title,R.id.opacity_space);

        brightnessBar.setProgress(GeometryUtils.valueToPercent(p.brightness,-1,1));
        contrastBar.setProgress(GeometryUtils.valueToPercent(p.contrast,-1,1));
        saturationBar.setProgress(GeometryUtils.valueToPercent(p.saturation,-1,1));
        if( targetSticker != null )
            opacityBar.setProgress(GeometryUtils.valueToPercent(targetSticker.getAlpha(),0,255));

    }

    private void markProButtons(Toolbar toolbar, int[] ids)
    {
        for( int id : ids ) {
            View v = toolbar.findViewById(id);
            PressedStateHelper.applyOverlayIcon(getApplicationContext(), v, R.drawable.pro);
        }
    }
    private void setVisibleIds(boolean visible, int ...p_ids) {
        for( int id : p_ids ) {
            View view = findViewById(id);
            view.setVisibility(visible ? View.VISIBLE : View.GONE );
        }
    }
    /**
     * Returns true after opening the upgrade dialog and closing the sub-toolbar when viewId is one
     * of ids, so the caller skips its normal action; for example save_project against the save ids
     * returns true.
     */
    private boolean handleProTap(int viewId, int[] ids)
    {
        for( int i : ids ) {
            if( i == viewId ) {
                MainActivity.showProDialog(this, billing);
                toolbarManager.hideToolbar();
                return true;
            }
        }
        return false;
    }
    /**
     * Wires the save sub-toolbar: the sticker, styled sticker and project saves are pro-only
     * unless billing is available or the companion app is installed, and every allowed tap goes to
     * confirmSave.
     */
    private void setupSaveToolbar(Toolbar tb) {
        // Computed once per setup and captured by the listener, so the lock state holds until the
        // save toolbar is built again.
        final boolean bPro = billing.isAvailable() || AppInstallChecker.isCompanionAppInstalled(this);
        final int[] proIds = { R.id.save_sticker, R.id.save_styled_sticker, R.id.save_project };

        if( !bPro )
            markProButtons(tb, proIds);

        tb.setDefaultGroupListener(new Toolbar.OnGroupClickListener() {
            @Override
            public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {

                if( !bPro && handleProTap(v.getId(),proIds) )
                        return;

                confirmSave(v);
            }
        });

    }
    /**
     * Shows the filter choices for the active sticker or the whole image and redraws each filter
     * button's thumbnail from that target; with addClickListener false, as from
     * onSelectionChanged, only visibility and thumbnails are refreshed.
     */
    private void setupFxToolbar(final Toolbar tb, boolean addClickListener) {

        Sticker targetSticker = editor.canvas.getActiveSticker();


        // fids[i] and values[i] go together, eleven each, both in the radio group and in the
        // thumbnail loop, so a filter is added to both arrays at the same index.
        final int[] fids = { R.id.fx_0, R.id.fx_1, R.id.fx_2,
                R.id.fx_3, R.id.fx_4, R.id.fx_5,
                R.id.fx_6, R.id.fx_7, R.id.fx_8,
                R.id.fx_9, R.id.fx_10
        };
        final ImageFilter.FilterType[] values = { ImageFilter.FilterType.None, ImageFilter.FilterType.Blur, ImageFilter.FilterType.GrayScale,
                ImageFilter.FilterType.HiContrastGrayScale, ImageFilter.FilterType.XProcess, ImageFilter.FilterType.XProcess2,
                ImageFilter.FilterType.Vintage, ImageFilter.FilterType.Emerald, ImageFilter.FilterType.Country,
                ImageFilter.FilterType.Olive, ImageFilter.FilterType.Cartoon
        };

        boolean visible = true;

        // A sticker whose getImageFilter is null can't take a filter, so the filter panel is
        // swapped for the cannot-apply message.
        if( targetSticker != null && targetSticker.getImageFilter() == null )
            visible = false;

        setVisibleIds(visible, R.id.filter_2_main);
        setVisibleIds(!visible, R.id.cannot_apply);

        if( addClickListener ) {
            // Group 13001 stores each FilterType as its button's tag, and the click listener casts
            // the tag back.
            tb.addRadioGroup(13001, fids, values);

            ImageFilter.FilterType f;
            if( targetSticker != null )
                f = visible ? targetSticker.getFilter() : null;
            else
                f = editor.getFilterType();

            // Marks the filter already in use, taken from the sticker or, for the whole image,
            // from the editor; none for a sticker without a filter.
            tb.selectValue(13001, f);

            // Hands the tapped filter to editor.applyFilter; the toolbar keeps no target of its
            // own.
            tb.setGroupClickListener(13001, new Toolbar.OnGroupClickListener() {
                @Override
                public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {
                    final ImageFilter.FilterType f2 = (ImageFilter.FilterType)tag;
                    editor.applyFilter(MainActivity.this, f2);
                }
            });
        }
        // Returns before any thumbnail is made for such a sticker; the listener is already set up
        // for a filterable sticker selected later.
        if( !visible )
            return;

        // One canvas and paint are reused to draw a 2-pixel grey frame on every thumbnail.
        Canvas c = new Canvas();
        Paint p = new Paint();
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFF606060);

        for( int i=0; i < fids.length; i++ ) {
            int id = fids[i];

            Bitmap bm = makeFilterPreview(targetSticker, values[i]);
            c.setBitmap(bm);
            c.drawRect( 0, 0, bm.getWidth(), bm.getHeight(), p );


            // Buttons are looked up in tb, unlike setVisibleIds, and take the thumbnail as their
            // top drawable at its intrinsic size.
            Button b = (Button) tb.findViewById(id);


            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);

            b.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }
    /**
     * Turns the nine style buttons into group 10000 whose tags are preset indices; a tap copies
     * ImagePreset.presets[tag] into outlineStyle and applies it, but only when requireSelected
     * returns a sticker, so style_3 applies presets[3].
     */
    private void setupStyleToolbar(final Toolbar tb) {
        final int[] ids = { R.id.style_0, R.id.style_1, R.id.style_2,
                R.id.style_3, R.id.style_4, R.id.style_5,
                R.id.style_6, R.id.style_7, R.id.style_8
        };
        final Object[] values = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

        PressedStateHelper.applyPressedStates(tb);
        tb.addNormalGroup(10000, ids, values);
        tb.setGroupClickListener(10000, new Toolbar.OnGroupClickListener() {
            @Override
            public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {
                Sticker targetSticker = editor.requireSelected();

                if( targetSticker != null ) {
                    int idx = (Integer) tag;
                    // Unlike the outline controls, this starts from the preset rather than from
                    // readStyle.
                    outlineStyle.copyFrom(ImagePreset.presets[idx]);
                    editor.updateStyle(outlineStyle);
                }
            }
        });
    }
    // style type 1 is shadow, 2 is glow
    private void setupOutlineToolbar(Toolbar tb, boolean addClickListener) {

        // Only the cannot-apply panel is shown when readStyle returns false, or when the style is
        // type 0 with styleIndex 0.
        boolean ok = editor.readStyle(outlineStyle);

        // Example: readStyle true with type 1 and styleIndex 0 keeps ok true, shows outline_main,
        // hides the color and size rows, and shows the glow/shadow size row titled shadow_size.
        if( ok )
            ok = !(outlineStyle.type == 0 && outlineStyle.styleIndex == 0);

        setVisibleIds(ok, R.id.outline_main);
        setVisibleIds(!ok, R.id.cannot_apply);

        if( addClickListener ) {
            // Ten palette buttons with palette indices as values; each is painted with
            // ImagePreset.palette[i], so palette needs at least ten entries.
            final int[] ids = {R.id.color_0, R.id.color_1, R.id.color_2,
                    R.id.color_3, R.id.color_4, R.id.color_5,
                    R.id.color_6, R.id.color_7, R.id.color_8,
                    R.id.color_9
            };
            final Object[] values = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

            for( int i=0; i < ids.length; i++ ) {
                ImageButton v = (ImageButton)(tb.findViewById(ids[i]));
                v.setImageDrawable(new ColorDrawable(ImagePreset.palette[i]));
            }

            tb.addRadioGroup(12001, ids, values);

            tb.setGroupClickListener(12001, new Toolbar.OnGroupClickListener() {
                @Override
                public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {
                    // Every outline control follows the same order: readStyle, change one field
                    // of outlineStyle, then updateStyle. The 1012 result follows it too.
                    editor.readStyle(outlineStyle);

                    int idx = (Integer) tag;
                    // The index selects the palette tint; the 1012 result instead passes a parsed
                    // color to setTint.
                    ImagePreset.setTintFromPalette(outlineStyle, idx);

                    editor.updateStyle(outlineStyle);
                }
            });

            // Opens the solid-color picker; its choice returns under 1012 and replaces the tint
            // like a palette tap.
            Button more = (Button)(tb.findViewById(R.id.more));

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, ColorNPatternsActivity.class);
                    intent.putExtra("only_solid_color", true);
                    startActivityForResult(intent, 1012);
                }
            });
        }

        // The color rows show for any non-zero styleIndex, and for type 2 even at styleIndex 0.
        setVisibleIds(outlineStyle.styleIndex != 0 || outlineStyle.type == 2, R.id.outline_color_img,R.id.outline_color,R.id.outline_color_title,R.id.outline_color_space);

        // Looked up in the activity, not tb, and re-synced from outlineStyle on every refresh.
        SeekBar seek = (SeekBar) findViewById(R.id.outline_size);

        if( addClickListener ) {
            seek.setMax(100);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    editor.readStyle(outlineStyle);
                    // The bar maps 0..100 onto a radius of 3..15, truncated to an int; setProgress
                    // further down uses the same range.
                    outlineStyle.radius = (int)GeometryUtils.percentToValue(seekBar.getProgress(), 3, 15);
                    editor.updateStyle(outlineStyle);
                }
            });
        }
        setVisibleIds(outlineStyle.styleIndex != 0, R.id.outline_size_img,R.id.outline_size,R.id.outline_size_title,R.id.outline_size_space);
        seek.setProgress(GeometryUtils.valueToPercent(outlineStyle.radius, 3, 15));

        SeekBar seek2 = (SeekBar)findViewById(R.id.glow_shadow_size);

        if( addClickListener ) {
            seek2.setMax(100);
            seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    editor.readStyle(outlineStyle);

                    // The second bar sets size over 5..35, also truncated to an int.
                    outlineStyle.size = (int)(GeometryUtils.percentToValue(seekBar.getProgress(), 5, 35));
                    editor.updateStyle(outlineStyle);
                }
            });
        }
        // Shown for shadow and glow only; for any other type the title keeps its last text while
        // hidden.
        setVisibleIds(outlineStyle.type == 2 || outlineStyle.type == 1, R.id.glow_shadow_size_img,R.id.glow_shadow_size,R.id.glow_shadow_size_title,R.id.glow_shadow_size_space);
        TextView v = (TextView)findViewById(R.id.glow_shadow_size_title);
        if( outlineStyle.type == 2 )
            v.setText(R.string.glow_size);
        else if( outlineStyle.type == 1 )
            v.setText(R.string.shadow_size);
        seek2.setProgress(GeometryUtils.valueToPercent(outlineStyle.size, 5, 35));
    }

    /**
     * Asks before leaving, warning differently when the document has a non-zero cutout handle;
     * buttonId 0 finishes the activity.
     */
    private void confirmExit() {
        StickerDocument doc = StickerDocument.getInstance();

        AlertDialogHelper.show(this, -1, doc.getCutoutHandle() == 0 ? R.string.content_will_be_lost : R.string.cutout_stickers_will_be_deleted,
                AlertDialogHelper.ButtonSet.YesNo, new AlertDialogHelper.ResultCallback() {
                    @Override
                    public void onResult(int buttonId) {
                        if( buttonId == 0 )
                            finish();
                    }
                });
    }
    /**
     * Offers a fill source: without an active sticker, a background photo or a color or pattern;
     * for a sticker, item 0 calls setForeground(null) and the other items open the picker.
     */
    private void showFillDialog() {
        Sticker targetSticker = editor.canvas.getActiveSticker();

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        if( targetSticker == null ) {
            dlg.setTitle(R.string.change_background);
            dlg.setItems(R.array.background_src, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent;
                    int requestCode;
                    // Item 0 is the system photo chooser with result 1005; any other item opens
                    // ColorNPatternsActivity with result 1006.
                    if (item == 0) {
                        savingState = true;
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent = Intent.createChooser(intent, getResources().getString(R.string.select_photo));

                        requestCode = 1005;
                    } else {
                        intent = new Intent(MainActivity.this, ColorNPatternsActivity.class);
                        requestCode = 1006;
                    }
                    startActivityForResult(intent, requestCode);
                }
            });


        }
        else {
            // With no foreground the dialog is skipped: the picker opens at once under 1011 and
            // the method returns before show.
            if( targetSticker.getForeground() == null ) {
                Intent intent = new Intent(this, ColorNPatternsActivity.class);
                startActivityForResult(intent, 1011);
                return;
            }

            dlg.setTitle(R.string.fill_sticker);
            dlg.setItems(R.array.sticker_fill_src, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        // Item 0 passes null to setForeground; the 1011 result passes a picked uri
                        // instead.
                        editor.setForeground(null);
                    } else {
                        Intent intent = new Intent(MainActivity.this, ColorNPatternsActivity.class);
                        startActivityForResult(intent, 1011);

                    }
                }
            });
        }

        dlg.create().show();
    }
    /**
     * Shows a banner while billing is unavailable and removes it once available, moving the bottom
     * toolbar above the ad container or back to the parent's bottom to match; called from onResume
     * and after a purchase.
     */
    private void updateAdBanner()
    {
        FrameLayout adContainer = (FrameLayout)findViewById(R.id.ad_container);

        View bottom_toolbar = findViewById(R.id.bottom_toolbar);
        // Layouts without an ad container or bottom toolbar get no banner.
        if( adContainer == null || bottom_toolbar == null )
            return;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)(bottom_toolbar.getLayoutParams());

        // Only two cases act: no banner while unavailable creates one, and a banner while
        // available removes it; the other combinations leave the layout, so repeated calls from
        // onResume change nothing.
        if( adView == null ) {
            if (!billing.isAvailable()) {
                // addRule with 0 clears a rule, so the toolbar stops hugging the bottom and sits
                // above the ad container.
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ABOVE, adContainer.getId());
                adView = AdBanner.createBanner(this, adContainer);
            }
        }
        else if( billing.isAvailable() ) {
            AdBanner.releaseBanner(adView);
            adView = null;

            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            lp.addRule(RelativeLayout.ABOVE, 0);

            adContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the sticker context menu with an edit list and a layer list; duplicate is pro-only
     * when billing is unavailable and the companion app is missing.
     */
    @Override
    public void onSelected(final Sticker sticker) {

        // Computed once per menu, so the row badge and the tap handler agree.
        boolean isLocked = !billing.isAvailable() && !AppInstallChecker.isCompanionAppInstalled(this);
        final boolean finalIsLocked = isLocked;

        Context context =  imageView.getContext();

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View menuLayout = adbInflater.inflate(R.layout.sticker_ctx_menu, null);

        adb.setView(menuLayout);
        final AlertDialog dialog = adb.create();



        ListView edit = (ListView)menuLayout.findViewById(R.id.edit);

        // Rows are recycled, so when locked each row's pro badge is set both ways: shown for row
        // 1, duplicate, and hidden for the rest.
        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.sticker_ctx_menu_item, R.id.text,
                context.getResources().getStringArray(R.array.sticker_ctx_menu_edit)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout view = (LinearLayout)super.getView(position, convertView, parent);

                if( !finalIsLocked )
                    return view;

                view.findViewById(R.id.pro).setVisibility(position == 1 ? View.VISIBLE : View.GONE);

                return view;
            }
        };
        edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();

                // Row order must match R.array.sticker_ctx_menu_edit: 0 opens the editor, 1
                // duplicates, 2 and 3 call flipSelected with (true, false) and (false, true).
                if( i == 0 )
                    openStickerEditor(sticker);
                else if( i == 1 ) {
                    if( finalIsLocked )
                        showProDialog(MainActivity.this, billing);
                    else
                        editor.duplicateSelected();
                }
                else if( i == 2 )
                    editor.flipSelected(true, false);
                else if( i == 3 )
                    editor.flipSelected(false, true);
            }
        });
        edit.setAdapter(adapter);

        ListView zorder = (ListView)menuLayout.findViewById(R.id.zorder);
        zorder.setAdapter(new ArrayAdapter(context, R.layout.sticker_ctx_menu_item, R.id.text,
                context.getResources().getStringArray(R.array.sticker_ctx_menu_zorder)));
        zorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();

                // Rows map to setLayer steps 1000, 1, -1 and -1000, so sticker_ctx_menu_zorder
                // must list its items in that order.
                if( i == 0 ) {
                    editor.setLayer(1000);
                }
                else if( i == 1 ) {
                    editor.setLayer(1);
                }
                else if( i == 2 ) {
                    editor.setLayer(-1);
                }
                else if( i == 3 ) {
                    editor.setLayer(-1000);
                }
            }
        });

        dialog.show();
    }

    /**
     * Re-runs the setup of the open sub-toolbar with addClickListener false so it reflects the new
     * selection; only 8002 to 8004 are handled, so the style toolbar (8001) and no toolbar (0) are
     * left alone.
     */
    @Override
    public void onSelectionChanged(Sticker oldSticker, Sticker newSticker) {
        Toolbar tb = toolbarManager.getCurrentToolbar();

        int toolbarId = tb != null ? tb.getId() : 0;

        if( toolbarId == 8002 ) { // outline toolbar
            setupOutlineToolbar(tb, false);
        }
        else if( toolbarId == 8003 ) { // adjust toolbar
            setupAdjustToolbar(tb, false);
        }
        else if( toolbarId == 8004 ) { // fx toolbar
            setupFxToolbar(tb, false);
        }
    }

    /**
     * Main dispatcher for toolbar taps: insert and save open on the top toolbar and the effect
     * tools on the bottom one, and each setup runs only when switchTo returns a toolbar.
     */
    @Override
    public void onGroupClick(Toolbar tb, View v, int groupId, Object tag) {
        final int id = v.getId();

        Toolbar subToolbar;

        switch( id ){
            case R.id.insert:
                subToolbar = toolbarManager.switchTo(this, topToolbar, id, R.layout.toolbar_insert, this);
                if( subToolbar != null )
                    setupInsertToolbar(subToolbar);
                break;
            case R.id.save:
                subToolbar = toolbarManager.switchTo(this, topToolbar, id, R.layout.toolbar_save, this);
                if( subToolbar != null )
                    setupSaveToolbar(subToolbar);
                break;
            case R.id.fx:
                // fx, adjust and fill go through showEffectHelp first, so the switch happens
                // inside its callback, possibly later after OK.
                showEffectHelp(
                    new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Toolbar subToolbar = toolbarManager.switchTo(MainActivity.this, bottomToolbar, id, R.layout.toolbar_fx, MainActivity.this);
                        if( subToolbar != null ) {
                            setupFxToolbar(subToolbar, true);
                            // Set after setup; onSelectionChanged checks this id to refresh the
                            // toolbar.
                            subToolbar.setId(8004);
                        }
                    }});

                break;
            case R.id.style:
                tb = toolbarManager.getCurrentToolbar();
                // With a sub-toolbar already open, style and outline need a selected sticker; with
                // none open they switch anyway.
                if( tb != null && editor.requireSelected() == null )
                    return;

                subToolbar = toolbarManager.switchTo(this, bottomToolbar, id, R.layout.toolbar_style, this);
                if( subToolbar != null ) {
                    setupStyleToolbar(subToolbar);
                    subToolbar.setId(8001);
                }
                break;
            case R.id.adjust:
                showEffectHelp(
                    new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Toolbar subToolbar = toolbarManager.switchTo(MainActivity.this, bottomToolbar, id, R.layout.toolbar_adjust, MainActivity.this);
                        if( subToolbar != null ) {
                            setupAdjustToolbar(subToolbar, true);
                            subToolbar.setId(8003);
                        }
                    }});
                break;
            case R.id.outline:
                tb = toolbarManager.getCurrentToolbar();
                if( tb != null && editor.requireSelected() == null )
                    return;

                subToolbar = toolbarManager.switchTo(this, bottomToolbar, id, R.layout.toolbar_outline, this);
                if( subToolbar != null ) {
                    setupOutlineToolbar(subToolbar, true);
                    subToolbar.setId(8002);
                }
                break;
            case R.id.fill:
                showEffectHelp(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showFillDialog();
                        }});
                break;
            case R.id.close_subtoolbar:
                toolbarManager.hideToolbar();
                break;
            case R.id.settings:
                startActivity( new Intent(this, SettingsActivity.class) );
                break;
            case R.id.back:
                confirmExit();
                break;
            // Exports the image in the background behind a progress dialog, then offers it through
            // a share chooser with a FileProvider uri whose authority is the package name plus
            // ".provider"; a null path shares nothing.
            case R.id.share:
                AlertDialogHelper.show(this, -1, R.string.do_you_want_share, AlertDialogHelper.ButtonSet.YesNo,
                        new AlertDialogHelper.ResultCallback() {
                            @Override
                            public void onResult(int buttonId) {

                                if( buttonId == 0 ) {
                                    new ProgressAsyncTask<Void, String>(MainActivity.this, R.string.saving) {

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            // The false here differs from the save-to-file export
                                            // in SaveTask, which passes true.
                                            return editor.exportImage(MainActivity.this, billing, false);
                                        }

                                        @Override
                                        protected void onPostExecute(String path) {
                                            super.onPostExecute(path);

                                            if (path != null) {
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "Picture for you");
                                                intent.putExtra(Intent.EXTRA_TEXT, "Created with #StickIt for Android");
                                                intent.setType("image/jpg");

                                                File f = new File(path);
                                                Uri uri =  FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", f);
                                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                String title = getString(R.string.share);
                                                Intent chooser = Intent.createChooser(intent, title);

                                                // Started under 1000, whose branch in
                                                // onActivityResult does nothing.
                                                startActivityForResult(chooser, 1000);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        });
                break;
        }
    }
    /**
     * Opens the matching tool for a text or drawing sticker with its current data and "is_new"
     * false, which onActivityResult passes on to updateText or updateDrawing; a cutout sticker
     * asks to leave the screen, and anything else only shows cannot_edit.
     */
    public void openStickerEditor(Sticker sticker)
    {
        Intent intent;
        int requestCode;

        if( sticker instanceof TextSticker ) {
            TextSticker textSticker = (TextSticker) sticker;
            intent = new Intent(this, TextActivity.class);
            intent.putExtra("is_new", false);
            intent.putExtra("text", textSticker.getText());
            intent.putExtra("alignment", textSticker.getAlignment().toString());
            intent.putExtra("font_uri", textSticker.getFontUri());
            intent.putExtra("interior_uri", textSticker.getInteriorUri());
            requestCode = 1008;
        }
        else if( sticker instanceof DrawingSticker ) {
            DrawingSticker drawingSticker = (DrawingSticker) sticker;
            intent = new Intent(this, DrawingActivity.class);
            intent.putExtra("is_new", false);
            intent.putExtra("path_str", drawingSticker.getPathData());
            intent.putExtra("interior_uri", drawingSticker.getInteriorUri() );
            requestCode = 1007;
        }
        else {
            int titleId;
            int contentId;
            AlertDialogHelper.ButtonSet buttons;
            AlertDialogHelper.ResultCallback callback = null;

            // A cutout sticker isn't edited here: button 0 finishes this activity after a warning
            // that cutout stickers will be deleted.
            if( sticker instanceof CutoutSticker ) {
                titleId = R.string.to_cut_tool;
                contentId = R.string.cutout_stickers_will_be_deleted;
                buttons = AlertDialogHelper.ButtonSet.YesNo;
                callback = new AlertDialogHelper.ResultCallback() {
                    @Override
                    public void onResult(int buttonId) {
                        if (buttonId == 0)
                            finish();
                    }
                };
            }
            else
            {
                titleId = -1;
                contentId = R.string.cannot_edit;
                buttons = AlertDialogHelper.ButtonSet.Close;
            }

            AlertDialogHelper.show(this, titleId, contentId, buttons, callback);
            return;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Dispatches by request code: 1008 text, 1007 drawing, 1010 picked images, 1012 outline color,
     * 1011 sticker fill, 1005 photo background, 1006 color or pattern background, 1009 refresh,
     * 10000 purchase. Branches that read data return on anything but RESULT_OK and, except 10000,
     * when editor is null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == 1000 ) {

        }
        else if( requestCode == 1008 ) {
            if (resultCode != Activity.RESULT_OK || editor == null)
                return;

            // "is_new" defaults to true, so a result without it counts as a new sticker.
            boolean newSticker = data.getBooleanExtra("is_new", true);
            String text = data.getStringExtra("text");
            String alignment = data.getStringExtra("alignment");
            String fontUri = data.getStringExtra("font_uri");
            String interiorUri = data.getStringExtra("interior_uri");

            editor.updateText(getApplicationContext(), newSticker, text, alignment, fontUri, interiorUri);
        }
        else if( requestCode == 1007 ) {
            if (resultCode != Activity.RESULT_OK || editor == null)
                return;
            boolean newSticker = data.getBooleanExtra("is_new", true);
            String pathData = data.getStringExtra("path_str");
            String interiorUri = data.getStringExtra("interior_uri");
            editor.updateDrawing( newSticker, pathData, interiorUri );
        }
        else if( requestCode == 1010 ) {
            if( resultCode != Activity.RESULT_OK )
                return;

            if( editor == null )
                return;

            // A result with no "photos" array does nothing.
            String[] files = data.getStringArrayExtra("photos");

            if( files != null )
                editor.loadImages(files);
        }
        else if( requestCode == 1012 ) {
            if (resultCode != Activity.RESULT_OK || editor == null)
                return;

            // The first eight characters of the uri are dropped before parseColors, and only
            // colors[0] is used as the tint.
            String uri = data.getStringExtra("uri");
            int[] colors = { Color.BLACK, Color.BLACK };

            ColorSource.parseColors(uri.substring(8), colors);

            editor.readStyle(outlineStyle);
            ImagePreset.setTint(outlineStyle, colors[0]);
            editor.updateStyle(outlineStyle);
        }
        else if( requestCode == 1011 ) {
            if( resultCode != Activity.RESULT_OK || editor == null)
                return;

            String uri = data.getStringExtra("uri");
            editor.setForeground(uri);
        }
        else if( requestCode == 1005 ) {
            if (resultCode != Activity.RESULT_OK || editor == null)
                return;

            Uri uri = data.getData();

            TitleActivity.loadImage(this, uri, new TitleActivity.AfterLoadListener() {
                @Override
                public File getTempFile() {
                    AppPrefs prefs = AppPrefs.getInstance(MainActivity.this);
                    return prefs.createImageFile(null, null);
                }

                @Override
                public void onImageReady(String filePath) {
                    if( filePath != null ) {
                        editor.setBackground("file://" + filePath);
                    }
                }
            });
        }
        else if( requestCode == 1006 ) {
            if( resultCode != Activity.RESULT_OK || editor == null)
                return;

            String uri = data.getStringExtra("uri");
            editor.setBackground(uri);
        }
        else if( requestCode == 1009 ) {

            // Runs whatever the result code, needing only an editor.
            if( editor == null )
                return;

            editor.refresh();
        }
        else if( requestCode == 10000 ) {
            // Only RESULT_OK is parsed: Purchased saves Pro, any other parsed result saves Free,
            // and any other result code leaves the stored state alone.
            if (resultCode == RESULT_OK) {
                BillingHelper.PurchaseResult result = billing.parsePurchaseResult(data);

                BillingHelper.LicenseState state = result == BillingHelper.PurchaseResult.Purchased ? BillingHelper.LicenseState.Pro : BillingHelper.LicenseState.Free;

                billing.saveLicenseState(state);
                if( result == BillingHelper.PurchaseResult.Purchased ) {
                    Toast.makeText(this,R.string.thank_you_for_buying,Toast.LENGTH_LONG).show();
                    // Rechecks the banner, which is removed once billing reports available.
                    updateAdBanner();
                }
                else {
                    Toast.makeText(this,result.toString(),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Back first closes an open sub-toolbar and only asks to exit when none is open.
     */
    @Override
    public void onBackPressed()
    {
        Toolbar toolbar = toolbarManager.getCurrentToolbar();
        if( toolbar != null )
            toolbarManager.clearCurrent();
        else
            confirmExit();
    }


    /**
     * A null canvas in the StickerDocument singleton means the document is not in memory. It is
     * restored from "saved_state" if onSaveInstanceState stored it; otherwise the title screen
     * opens and this activity finishes without a layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialized before anything else, including the StickerDocument lookups below.
        StickitInitializer.getInstance().init(this);

        // requestWindowFeature has to be called before setContentView, which follows further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        billing = new BillingHelper(getApplicationContext());

        boolean isNewCanvas = true;

        StickerDocument stickerDocument = StickerDocument.getInstance();

        // A canvas already in memory skips both the restore and the title screen, so the document
        // in the singleton is reused.
        if( stickerDocument.getCanvas() == null ) {
            if (savedInstanceState != null) {
                Bundle bundle = savedInstanceState.getBundle("saved_state");
                // The result of restoreState decides: true keeps this activity, false sends it to
                // the title screen.
                if( bundle != null )
                    isNewCanvas = !stickerDocument.restoreState(this, bundle, true);
            }

            if (isNewCanvas) {
                Intent intent = new Intent(this, TitleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finished here, so nothing reaches the views, toolbarManager and editor left null.
                finish();
                return;
            }
        }

        setContentView(R.layout.main);

        rootContainer = (RelativeLayout)findViewById(R.id.root_container);

        topToolbar = (Toolbar)findViewById(R.id.top_toolbar);
        topToolbar.setDefaultGroupListener(this);

        PressedStateHelper.applyPressedStates(topToolbar);

        bottomToolbar = (Toolbar)findViewById(R.id.bottom_toolbar);
        bottomToolbar.setDefaultGroupListener(this);
        PressedStateHelper.applyPressedStates(bottomToolbar);

        toolbarManager = new ToolbarSwitcher(rootContainer);

        imageView = (ZoomImageView)findViewById(R.id.img);
        // Only from here on can the toolbar setups and result handlers use editor.
        editor = new StickerEditor( stickerDocument.getCanvas(), imageView );
        editor.setListener(this);

        // Launch extras are applied only on a fresh start, not when recreated with saved state, so
        // the same sticker isn't added twice.
        if( savedInstanceState == null ) {
            Intent intent = getIntent();

            // refresh_cutout_sticker reorders stickers by the document's cutout handle;
            // add_image_sticker adds a bitmap sticker from the path with the RectF extra.
            boolean addCutoutSticker = intent.getBooleanExtra("refresh_cutout_sticker", false);
            if( addCutoutSticker )
                editor.reorderStickers(stickerDocument.getCutoutHandle());

            String bmpPath = intent.getStringExtra("add_image_sticker");
            if( bmpPath != null ) {
                RectF rect = intent.getParcelableExtra("add_image_sticker_rect");
                editor.addImageSticker(bmpPath, rect);
            }
        }
    }

    /**
     * The adView check covers a banner that was never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        if( adView != null ) {
            AdBanner.releaseBanner(adView);
            adView = null;
        }

        if( billing != null ) {
            billing.disconnect();
        }
    }

    /**
     * Banner state is rechecked on every resume, so a change in billing shows up when the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateAdBanner();
    }

    /**
     * Writes the document into "saved_state" only when savingState is set, that is, when leaving
     * for a picker; onCreate reads it back when the singleton has lost its canvas.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( savingState ) {
            StickerDocument stickerDocument = StickerDocument.getInstance();
            Bundle bundle = stickerDocument.saveState(this, true);

            outState.putBundle("saved_state", bundle);
            // Reset so later saves skip the document until another picker launch sets it.
            savingState = false;
        }
    }

}
