/*
 * Lets the user pick which business units, and during login which languages, to follow, stored as
 * booleans in the "novellinhand_prefs" preferences. onCreate picks two unit names from the running
 * package name and builds one checkbox row for each from its saved "bu_<name>" flag. It keeps each
 * row's ConfigFilter in businessUnitFilters, and taps change only those in-memory states.
 * continueToLogin writes them back, together with one unit it always turns on for the package,
 * then opens LoginScreen or Main depending on login. Language rows work differently: each tap
 * commits its "language_<code>" flag at once.
 */
package com.novell.inhand.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.models.ConfigFilter;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.List;

public class BUSelection extends Activity {

	Context context = this;
	/**
	 * Screen density factor, read in onCreate and used only to convert padding_in_dp.
	 */
	float scale;
	int padding_in_dp = 5;  // 5dp
	/**
	 * Must be computed in onCreate before any row is built, because both row builders pad with it.
	 */
	int padding_in_px;
	/**
	 * Filled in display order by onCreate and read back by continueToLogin. Row listeners mutate
	 * these same objects.
	 */
	List<ConfigFilter> businessUnitFilters = new ArrayList<ConfigFilter>();
	/**
	 * Stays true when the intent has no extras at all.
	 */
	boolean login = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Bundle.getBoolean returns false for an absent key, so a bundle with other extras but
        	// no "login" turns login mode off.
        	login = extras.getBoolean("login");
        }
        
        setContentView(R.layout.bu_selection);
		scale = getResources().getDisplayMetrics().density;
		// Rounds 5dp to the nearest pixel: at density 1.5, 5*1.5+0.5 = 8.0 gives 8px; at density
		// 2.0, 10.5 truncates to 10px.
		padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		
		LinearLayout config_filters_view = (LinearLayout) findViewById(R.id.business_units_container);
		
		// Each known package shows the two units other than the one continueToLogin turns on for
		// that package. For example, for com.normevia.togo it shows Novell and NetIQ and turns on
		// SUSE.
		String[] businessUnits = new String[2];
   	    if (NovellInHand.PACKAGE_NAME.equals("com.normevia.togo")) {
   	    	businessUnits[0] = "Novell";
   	    	businessUnits[1] = "NetIQ";
   	    } else if (NovellInHand.PACKAGE_NAME.equals("com.netiq.inhand")) {
        	businessUnits[0] = "Novell";
        	businessUnits[1] = "SUSE";
        } else if (NovellInHand.PACKAGE_NAME.equals("com.novell.inhand")) {
        	businessUnits[0] = "NetIQ";
        	businessUnits[1] = "SUSE";
        }
		for (String businessUnit: businessUnits) {
			
			ConfigFilter cf = new ConfigFilter();
			cf.name = businessUnit;
			
			SharedPreferences prefs = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
			// The key is "bu_" plus the lower-cased name, e.g. "NetIQ" gives "bu_netiq".
			// continueToLogin writes the same key. Only a stored true changes cf.state here.
			boolean bu_state = prefs.getBoolean("bu_" + cf.name.toLowerCase(), false);
			if ( bu_state )
				cf.state = 1;
			
			businessUnitFilters.add(cf);
			
			config_filters_view.addView( getFilterItemView( cf ));
			// A one-pixel-high black strip after each row acts as a divider.
			LinearLayout line = new LinearLayout(context);
			line.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1) );
			line.setBackgroundColor(Color.BLACK);
			config_filters_view.addView(line);
		}
		
		final RelativeLayout bu_loc_view = (RelativeLayout) findViewById(R.id.bu_localization);
		
		// The language list is built only in login mode. Otherwise its whole container is hidden.
		if ( login ) {
			LinearLayout localization_view = (LinearLayout) findViewById(R.id.scrollable_inner_layout);
			localization_view.setBackgroundColor(Color.WHITE);
			
			setupView( localization_view );
		}
		else { //Hide the localization radio List.
			bu_loc_view.setVisibility(View.GONE);	
		}

	}
	
	/**
	 * Builds a padded horizontal row with the label taking the spare width (weight 1) and the
	 * checkbox at its natural size. Both the checkbox and the row write cf.state on the shared
	 * ConfigFilter, which continueToLogin later reads. Nothing is saved here.
	 */
	protected LinearLayout getFilterItemView( final ConfigFilter cf ) {
		LinearLayout linear_layout = new LinearLayout( context );
		linear_layout.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		linear_layout.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView label = new TextView(context);
        label.setText(cf.name);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float)1.0));
        label.setTextSize(13);
        label.setTextColor(Color.BLACK);

        final CheckBox cb = new CheckBox(context);
        cb.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float)0.0));
        cb.setChecked(cf.state > 0);
        cb.setGravity(Gravity.RIGHT);
        cb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
            	// By the time onClick runs, the checkbox has already toggled itself, so its new
            	// checked state is copied.
            	if (((CheckBox) v).isChecked())
            		cf.state = 1;
            	else
            		cf.state = 0;
            }
        });

        // Tapping anywhere on the row toggles the checkbox and cf.state the same way a direct
        // checkbox tap does.
        linear_layout.setClickable(true);
        linear_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
        			// The row flips the checkbox itself and sets cf.state to match, because
        			// setChecked does not fire the checkbox's click listener.
        			if ( cb.isChecked() ) {
						cb.setChecked(false);
						cf.state = 0;}
        			else{
        				cb.setChecked(true);
						cf.state = 1;
        			}
				}
        });
        linear_layout.addView(label);
        linear_layout.addView(cb);
        
        return linear_layout;
	}
	
	/**
	 * Writes the package's always-on unit first, then each shown unit's state, and commits once.
	 * The always-on key is never one of the two shown units' keys, so the loop cannot overwrite
	 * it.
	 */
	public void continueToLogin( View view ) {
		 
		SharedPreferences pref = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		//we will enable this Bu by default
		if (NovellInHand.PACKAGE_NAME.equals("com.normevia.togo")){
			editor.putBoolean("bu_suse", true);
		}
		else if (NovellInHand.PACKAGE_NAME.equals("com.netiq.inhand")){
			editor.putBoolean("bu_netiq", true);
		}
		else if (NovellInHand.PACKAGE_NAME.equals("com.novell.inhand")){
			editor.putBoolean("bu_novell", true);
		}
		for ( ConfigFilter cf : businessUnitFilters ) {
        	Log.v("com.novell.inhand", cf.name + " = " + Integer.toString(cf.state) );
        	editor.putBoolean("bu_" + cf.name.toLowerCase(), cf.state > 0);
        }
		// commit writes synchronously, so the next screen reads the new flags.
		editor.commit();
		
		if (login)
		{
			Intent i = new Intent(context, LoginScreen.class);
			// If the target activity is already in the task, the activities above it are cleared
			// and that instance is brought forward.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity( i );
		}
		else
		{
			Intent i = new Intent(context, Main.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("is_logging_in", true);
			startActivity( i );
		}
		
	}
	
	/**
	 * Adds one row per language in table order. Each entry holds the display name, the flag
	 * drawable's resource name and the code used in the "language_<code>" key.
	 */
	public void setupView(LinearLayout localization_view) {
		final String[][] languageArray = {
				{ "Deutsch", "novell_flagsgerman", "de"},
				{ "Español", "novell_flagsspanish", "es"},
				{ "Français", "novell_flagsfrench", "fr"},
				{ "Italiano", "novell_flagsitalian", "it"},
				{ "Nederlands", "novell_flagsdutch", "du"},
				{ "中文(简体)", "novell_flagschinese", "cn"},
				{ "日本語", "novell_flagsjapanese", "ja"},
				{ "Português (Brasil)", "novell_flagsportuguese", "pb"},
				};
		SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		for (final String[] language: languageArray) {
			// getBoolean gives false for both a missing key and a stored false, so both cases
			// write false. After the commit, every listed language has an explicit key. A stored
			// true is left as it is and shown checked.
			boolean lang = sp.getBoolean("language_" + language[2], false);
			if (lang == false)
			{
				editor.putBoolean("language_" + language[2], false);
				localization_view.addView(getLanguageStatus( language, 0 ));
			}
			else
				localization_view.addView(getLanguageStatus( language, 1 ));
			
			
			LinearLayout line = new LinearLayout(context);
			line.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1) );
			line.setBackgroundColor(Color.BLACK);
			localization_view.addView(line);
		}
		editor.commit();
	}
	
	/**
	 * Unlike the unit rows, every tap here commits straight to preferences, so a language choice
	 * persists even if continueToLogin is never reached.
	 */
	protected LinearLayout getLanguageStatus( final String[] language, int status ) {
		LinearLayout linear_layout = new LinearLayout( context );
		linear_layout.setOrientation(LinearLayout.HORIZONTAL);
		linear_layout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		linear_layout.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView flag = new ImageView(context);
		// Resolves the flag drawable by name at runtime. getIdentifier returns 0 when no drawable
		// of that name exists.
		int resID = getResources().getIdentifier(language[1], "drawable", getPackageName());
		flag.setImageResource(resID);
		
		// The flag is 30 raw pixels high, not dp, and as wide as its content, drawn from the start
		// edge.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 30, (float) 0.0);
		flag.setLayoutParams(layoutParams);
		flag.setScaleType(ImageView.ScaleType.FIT_START);
		
		TextView label = new TextView(context);
		label.setText(language[0]);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float) 1.0));
        label.setTextSize(11);
        label.setBackgroundColor(Color.WHITE);
        label.setTextColor(Color.BLACK);     
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.LEFT);

        final CheckBox cb = new CheckBox(context);
        cb.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float)0.0));
        boolean lang = status > 0;
        cb.setChecked(lang);
        cb.setGravity(Gravity.RIGHT);
        cb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
    			Editor editor = sp.edit();
            	// The checkbox has already toggled, so its new state is saved and committed
            	// immediately.
            	if (((CheckBox) v).isChecked())
            		editor.putBoolean("language_" + language[2], true);
            	else
            		editor.putBoolean("language_" + language[2], false);
            	editor.commit();
            }
        });
        
        linear_layout.setClickable(true);
        linear_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
        			Editor editor = sp.edit();

        			// Inverts the current state, saves it and updates the checkbox. Because
        			// setChecked does not trigger the checkbox's click listener, each tap produces
        			// a single commit.
        			if ( cb.isChecked() ) {
						editor.putBoolean("language_" + language[2], false);
						cb.setChecked(false);
        			}
        			else{
        				editor.putBoolean("language_" + language[2], true);
        				cb.setChecked(true);
        			}
        			editor.commit();
				}
        });
        linear_layout.addView(flag);
        linear_layout.addView(label);
        linear_layout.addView(cb);
        
        return linear_layout;
	}

}
