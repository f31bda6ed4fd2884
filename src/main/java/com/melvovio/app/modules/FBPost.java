/*
 * Shows a Facebook post screen titled "Facebook" and reads the post id from the intent.
 */
package com.melvovio.app.modules;

import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class FBPost extends TCActivity {

	String id;
	TCListObject2 post;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.fbpost);
		super.onCreate(savedInstanceState);

		UI.setTitle("Facebook");
		
		// The intent must carry extras, because getExtras() is read here without a null check.
		id = getIntent().getExtras().getString("id");
		
		
	}

}
