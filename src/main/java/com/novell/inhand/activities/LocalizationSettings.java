/*
 * Lists eight languages, each as a row with a flag, a name and a check box. Whether a language is
 * enabled is kept as a boolean preference in novellinhand_prefs, keyed language_ plus the language
 * code. setupView reads every key, writes false for any language not yet enabled so that the key
 * exists, and has getLanguageStatus build each row in the matching starting state. A tap on the
 * box or on the rest of the row commits the new value at once and shows a toast, so onPause has
 * nothing to save.
 */
package com.novell.inhand.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.normevia.togo.R;

import java.util.HashMap;

public class LocalizationSettings extends NovellInHand {
    HashMap<Integer, Integer> fi_positions;
    public ListView lv;
    
    // Setup the padding for the list items
    int padding_in_dp = 5;
    float scale;
    int padding_in_px;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        tabView.setCurrentView(R.layout.localization_settings);
        setContentView(tabView.render(4));
        
        this.tabs = (TableRow) findViewById(tabBarViewId);
        
        this.scale = getResources().getDisplayMetrics().density;
        // Rounds 5 dp to the nearest pixel, e.g. density 1.5 gives 8.0, so rows get 8 px padding.
        this.padding_in_px = (int) ((padding_in_dp) * scale + 0.5f);
        
        // Set the title for the top bar
        TextView title_view = (TextView) findViewById(R.id.title);
        title_view.setText("Localization");

        LinearLayout localization_view = (LinearLayout) findViewById(R.id.scrollable_inner_layout);
        localization_view.setBackgroundColor(Color.WHITE);
        
        // Rows are added to the scrollable inner layout in the order of languageArray.
        setupView(localization_view);
    }
    
    public void setupView(LinearLayout localization_view){
        // Each row holds the display name, the drawable resource name of the flag, and the code
        // used in the preference key; e.g. the first row reads and writes language_de.
        String languageArray[][] = { 
                                    {"Deutsch",         "novell_flagsgerman",  "de"},
                                    {"Espa\u00f1ol",    "novell_flagsspanish", "es"}, // "Espa\u00f1ol" = "Español"
                                    {"Fran\u00e7ais",   "novell_flagsfrench",  "fr"}, // "Fran\u00e7ais" = "Français"
                                    {"Italiano",        "novell_flagsitalian", "it"},
                                    {"Nederlands",      "novell_flagsdutch",   "du"},
                                    {"\u4e2d\u6587(\u7b80\u4f53)", "novell_flagschinese", "cn"}, // "\u4e2d\u6587(\u7b80\u4f53)" = "中文(简体)" 
                                    {"\u65e5\u672c\u8a9e", "novell_flagsjapanese", "ja"}, // "\u65e5\u672c\u8a9e" = "日本語" 
                                    {"Portugu\u00eas (Brasil)", "novell_flagsportuguese","pb"}, // "Portugu\u00eas" = "Português"
                                   };
        
        // Setup a readable copy of the preferences
        SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        for (final String[] language : languageArray) {
            // Keys never written read as false, so on first use every language shows unchecked.
            boolean language_enabled = sp.getBoolean("language_"+language[2], false);
            if(language_enabled==false){
                // Writing false for a disabled language leaves its value as it was, but makes sure
                // the key is present after the commit below.
                editor.putBoolean("language_"+language[2], false);
                localization_view.addView(getLanguageStatus(language,0));
            } else {
                localization_view.addView(getLanguageStatus(language,1));
            }

            LinearLayout line = new LinearLayout(context);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            line.setBackgroundColor(Color.BLACK);
            localization_view.addView(line);
        }
        
        // One commit covers the writes for all rows; nothing is written until here.
        editor.commit(); 
        
    }
    
    protected LinearLayout getLanguageStatus(final String[] language, int status){
        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.HORIZONTAL);
        linear_layout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        linear_layout.setGravity(Gravity.CENTER_VERTICAL);
        
        ImageView flag = new ImageView(context);
        // getIdentifier finds the drawable by name within this package and returns 0 when no
        // drawable has that name.
        int flag_res_id = getResources().getIdentifier(language[1], "drawable", getPackageName());
        flag.setImageResource(flag_res_id);
        // The height of 30 is in raw pixels, not density-scaled like the padding. Weight 0 keeps
        // the flag and the check box at their own widths, while the label's weight 1 takes the
        // rest.
        LinearLayout.LayoutParams flag_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 30,0.0f);
        flag.setLayoutParams(flag_params);
        flag.setScaleType(ImageView.ScaleType.FIT_START);
        
        TextView label = new TextView(context);
        label.setText(language[0]);
        LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        label.setLayoutParams(label_params);
        label.setTextSize(11);
        label.setBackgroundColor(Color.WHITE);
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.LEFT);
        
        final CheckBox check_box = new CheckBox(context);
        check_box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        if(status>0){
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        check_box.setGravity(Gravity.RIGHT);
        check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The box has already toggled when onClick runs, so isChecked is the new state
                // that gets stored.
                if(((CheckBox) v).isChecked()){
                    editor.putBoolean("language_"+language[2], true);
                    Toast.makeText(context, language[0]+" has been enabled.", Toast.LENGTH_LONG).show();
                } else {
                    editor.putBoolean("language_"+language[2], false);
                    Toast.makeText(context, language[0]+" has been disabled.", Toast.LENGTH_LONG).show();
                }
                editor.commit();
            }
        });
        
        linear_layout.setClickable(true);
        // Handles clicks on the row outside the box. It flips the box by hand and stores the
        // opposite of the old state, so both the box and the preference stay in step with the
        // checkbox path above.
        linear_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Reads the state before flipping it: tapping the Deutsch row while checked
                // unchecks the box and stores language_de as false.
                if(check_box.isChecked()){
                    editor.putBoolean("language_"+language[2], false);
                    check_box.setChecked(false);
                    Toast.makeText(context, language[0]+" has been disabled.", Toast.LENGTH_LONG).show();
                } else {
                    editor.putBoolean("language_"+language[2], true);
                    check_box.setChecked(true);
                    Toast.makeText(context, language[0]+" has been enabled.", Toast.LENGTH_LONG).show();
                }
                editor.commit();
            }
        });

        linear_layout.addView(flag);
        linear_layout.addView(label);
        linear_layout.addView(check_box);
        
        return linear_layout;
    }
    
    @Override
    public void onPause(){
        // Only passes on to the superclass, since each tap has already committed its change.
        super.onPause();
    }
}
