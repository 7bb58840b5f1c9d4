/*
 * Builds the pages of the text panel and keeps the text style in static fields that outlive any
 * page and are shared between pages. onCreateView picks the page by its pager position. Each
 * listener writes its choice to the static fields, marks the picked cell in its adapter, then
 * calls applyToInput so the activity's text field previews the style. resetTextInput restores the
 * defaults and empties the field. The field is looked up on the hosting activity, so it must
 * already be in that activity's layout when a page is created.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nortetec.doubleexposure.R;

/**
 * One page of the text panel, by its position: 0 keyboard (the page itself is empty), 1 fonts,
 * 2 text colours, 3 adjust (text opacity, background colour or texture and its opacity, shadow).
 * Each choice goes to the static fields that the editors' addTextSticker reads and to the
 * activity's addTxtEditText, which shows the text as the sticker will be.
 */
public class TextStickerFragment extends Fragment {

    /**
     * Null until a font row is clicked; applyToInput passes it to setTypeface as it is.
     */
    public static Typeface typeface = null;
    /**
     * A full ARGB colour, but applyToInput keeps only its RGB bits and takes the alpha from
     * textOpacity.
     */
    public static int textColor = Color.BLACK;
    /** 0: textColor is a plain colour, the only kind the colour page offers. */
    public static int textColorType = 0;
    /** Percent, 0..100. */
    public static int textOpacity = 100;
    /**
     * Off by default; picking a background colour or texture also checks the box, which sets this
     * to true.
     */
    public static boolean backgroundEnabled = false;
    /** 0: backgroundValue is a colour; 1: a texture drawable id. */
    public static int backgroundType = 0;
    /**
     * Read according to backgroundType: either an ARGB colour whose alpha applyToInput replaces,
     * or a drawable resource id.
     */
    public static int backgroundValue = Color.WHITE;
    /** Percent, 0..100. */
    public static int backgroundOpacity = 100;
    /**
     * In pixels. The shadow checkbox sets them from the screen density, and the adjust page treats
     * a zero radius as no shadow when it restores the checkbox.
     */
    public static float shadowRadius = 0, shadowDx = 0, shadowDy = 0;
    /**
     * Not assigned anywhere else in this class, and resetTextInput leaves it as it is.
     */
    public static int shadowColor = Color.DKGRAY;

    /**
     * The swatches shared by the text colour page and the background colour grid; a clicked
     * position indexes this list directly.
     */
    static final ArrayList<Integer> COLORS = new ArrayList<>(Arrays.asList(Color.BLACK, Color.WHITE,
            Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA));
    /**
     * When a texture is picked, its drawable id itself is stored in backgroundValue.
     */
    static final ArrayList<Integer> TEXTURES = new ArrayList<>(Arrays.asList(R.drawable.texture_1,
            R.drawable.texture_2));

    /**
     * The activity's text field, not a view of this page.
     */
    EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must already hold addTxtEditText; otherwise input is null and applyToInput
        // fails on its first use.
        input = (EditText) getActivity().findViewById(R.id.addTxtEditText);
        // Position 0, the keyboard page, and any position above 3 get the empty layout.
        switch (FragmentPagerItem.getPosition(getArguments())) {
            case 1:
                return createFontPage();
            case 2:
                return createColorPage();
            case 3:
                return createAdjustPage(inflater, container);
            default:
                return inflater.inflate(R.layout.fragment_empty, container, false);
        }
    }

    private View createFontPage() {
        // Built in code, as a vertical list of the font family names.
        final RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final FontProvider fontProvider = new FontProvider();
        final List<String> fontNames = fontProvider.getFontNames();
        final FontAdapter adapter = new FontAdapter(getActivity(), fontNames, fontProvider);
        recyclerView.setAdapter(adapter);
        // FontAdapter's rows have no click handler, so each row gets one when it is attached.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View row) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's adapter position indexes fontNames, because the adapter was
                        // built from the same list.
                        int position = recyclerView.getChildAdapterPosition(row);
                        // A new Typeface is created for the family name on each click.
                        typeface = fontProvider.getTypeface(fontNames.get(position));
                        adapter.setSelectedPosition(position);
                        applyToInput(input, getActivity());
                    }
                });
            }

            // Nothing to undo here: a reattached row gets a fresh listener from the method above.
            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        return recyclerView;
    }

    private View createColorPage() {
        GridView gridView = colorGrid(getActivity());
        final TextColorAdapter adapter = new TextColorAdapter(getActivity(), COLORS, 1);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one to one onto COLORS, for example position 2 gives Color.RED.
                textColor = COLORS.get(position);
                textColorType = 0;
                adapter.setSelectedPosition(position);
                applyToInput(input, getActivity());
            }
        });
        return gridView;
    }

    private View createAdjustPage(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_text_adjust, container, false);
        final CheckBox backgroundCheck = (CheckBox) view.findViewById(R.id.checkBackground);
        CheckBox shadowCheck = (CheckBox) view.findViewById(R.id.checkShadow);
        SeekBar textOpacityBar = (SeekBar) view.findViewById(R.id.seekTextOpacity);
        SeekBar backgroundOpacityBar = (SeekBar) view.findViewById(R.id.seekBackgroundOpacity);
        GridView colorGrid = (GridView) view.findViewById(R.id.gridBackgroundColor);
        GridView textureGrid = (GridView) view.findViewById(R.id.gridBackgroundTexture);
        // Both colour lists pass 1 as the last argument, and the texture list passes 0.
        final TextColorAdapter colorAdapter = new TextColorAdapter(getActivity(), COLORS, 1);
        final TextColorAdapter textureAdapter = new TextColorAdapter(getActivity(), TEXTURES, 0);
        colorGrid.setAdapter(colorAdapter);
        textureGrid.setAdapter(textureAdapter);

        // The controls are set from the static fields before their listeners are attached, so
        // restoring them neither writes back nor triggers a preview.
        textOpacityBar.setProgress(textOpacity);
        backgroundOpacityBar.setProgress(backgroundOpacity);
        backgroundCheck.setChecked(backgroundEnabled);
        // A positive radius is the only sign of an enabled shadow, since no separate flag is kept.
        shadowCheck.setChecked(shadowRadius > 0);

        // The progress is stored unchanged as a percent, and applyToInput divides it by 100.
        textOpacityBar.setOnSeekBarChangeListener(new OpacityListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textOpacity = progress;
                applyToInput(input, getActivity());
            }
        });
        backgroundOpacityBar.setOnSeekBarChangeListener(new OpacityListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundOpacity = progress;
                applyToInput(input, getActivity());
            }
        });
        backgroundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switches the background on or off; the chosen type and value are kept for
                // when it is turned back on.
                backgroundEnabled = isChecked;
                applyToInput(input, getActivity());
            }
        });
        shadowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Scaled by density so the shadow keeps its physical size; at density 2 the radius
                // is 8 px and the offset is 4 px.
                float density = getResources().getDisplayMetrics().density;
                shadowRadius = isChecked ? 4 * density : 0;
                shadowDx = isChecked ? 2 * density : 0;
                // The same offset on both axes casts the shadow diagonally down and to the right.
                shadowDy = shadowDx;
                applyToInput(input, getActivity());
            }
        });
        // A colour or a texture turns the background on.
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The type is set first so applyToInput reads backgroundValue as a colour.
                backgroundType = 0;
                backgroundValue = COLORS.get(position);
                colorAdapter.setSelectedPosition(position);
                // If the box was unchecked, its listener sets backgroundEnabled and previews once,
                // and the call below previews again; if the box was already checked, only the call
                // below runs.
                backgroundCheck.setChecked(true);
                applyToInput(input, getActivity());
            }
        });
        textureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                backgroundType = 1;
                // The drawable id is stored as it is; applyToInput decodes it on each call.
                backgroundValue = TEXTURES.get(position);
                textureAdapter.setSelectedPosition(position);
                backgroundCheck.setChecked(true);
                applyToInput(input, getActivity());
            }
        });
        return view;
    }

    /**
     * Auto-fit columns of 48 dp each, so for example a 360 dp wide panel fits 7 columns.
     */
    private static GridView colorGrid(Context context) {
        GridView gridView = new GridView(context);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        return gridView;
    }

    /**
     * Leaves only onProgressChanged to implement; the touch start and stop callbacks do nothing.
     */
    abstract static class OpacityListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Shows the current choices on the input: typeface, colour at its opacity, background, shadow. */
    static void applyToInput(EditText input, Context context) {
        // Converts a percent to an 8-bit alpha with rounding: 50 gives 127.5, which rounds to 128.
        int alpha = Math.round(textOpacity / 100f * 255);
        input.setTypeface(typeface);
        // The colour's own alpha is dropped and replaced, so textColor 0xFFFF0000 at 50 percent
        // becomes 0x80FF0000.
        input.setTextColor((alpha << 24) | (textColor & 0xFFFFFF));
        input.getPaint().setAlpha(alpha);
        // The same percent-to-alpha conversion, applied to both the colour and the texture
        // background.
        int backgroundAlpha = Math.round(backgroundOpacity / 100f * 255);
        if (!backgroundEnabled) {
            // Turning the background off clears it to transparent rather than bringing back any
            // earlier background of the field.
            input.setBackgroundColor(Color.TRANSPARENT);
        } else if (backgroundType == 0) {
            input.setBackgroundColor((backgroundAlpha << 24) | (backgroundValue & 0xFFFFFF));
        } else {
            // The texture is decoded and wrapped afresh on every call, and it repeats in both
            // directions to cover the whole field.
            BitmapDrawable texture = new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), backgroundValue));
            texture.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            texture.setAlpha(backgroundAlpha);
            input.setBackgroundDrawable(texture);
        }
        // Always applied; the default zero radius leaves the text without a shadow.
        input.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    /** Empties the input and puts every choice back to its default. */
    public static void resetTextInput(EditText input, Context context) {
        // Everything except shadowColor returns to its declared default, so the next text starts
        // plain.
        typeface = null;
        textColor = Color.BLACK;
        textColorType = 0;
        textOpacity = 100;
        backgroundEnabled = false;
        backgroundType = 0;
        backgroundValue = Color.WHITE;
        backgroundOpacity = 100;
        shadowRadius = 0;
        shadowDx = 0;
        shadowDy = 0;
        input.setText("");
        applyToInput(input, context);
    }

    public static void showKeyboard(InputMethodManager imm, EditText input) {
        // Focus comes first, because the input method shows only for the focused view.
        input.requestFocus();
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(InputMethodManager imm, EditText input) {
        // Uses the field's window token, so the field must be attached to a window for this to
        // take effect.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
