/*
 * Inflates cell_info into a full-width vertical layout. The constructor fills the text (parsed as
 * HTML), the icon and the click from its arguments, and colours the text from
 * LO.getLo("textcolor"). The separator methods colour a line with LO.getLo("cellSeparator") and
 * return the cell, so they can be chained after construction.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

/**
 * An action row of a detail screen: icon, text and an optional click. Made by UI.addCell; a
 * cell without text stays hidden.
 */
public class Cell extends LinearLayout {

	public Cell(Context context, String text, View.OnClickListener l, Drawable icon) {
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater.from(context).inflate(R.layout.cell_info, this);

		TextView tv = (TextView) findViewById(R.id.text);
		// Null text becomes an empty string instead of going to Html.fromHtml; such a cell is
		// hidden below anyway.
		tv.setText(text == null ? "" : Html.fromHtml(text));
		tv.setTextColor(LO.getLo("textcolor"));
		UI.setFont(tv);

		ImageView iv = (ImageView) findViewById(R.id.icon);
		// A missing icon collapses with GONE instead of leaving an empty gap beside the text.
		if (icon == null)
			iv.setVisibility(GONE);
		else
			iv.setImageDrawable(icon);

		if (l != null)
			setOnClickListener(l);
		if (text == null || text.length() == 0)
			setVisibility(GONE);
	}

	/** Shows the line above the cell. */
	public Cell showSeparator() {
		return show(R.id.sep);
	}

	/** Shows the line below the cell. */
	public Cell showSeparatorBot() {
		return show(R.id.sepbot);
	}

	/**
	 * id has to name a view inside cell_info, because the result of findViewById is used without a
	 * null check.
	 */
	private Cell show(int id) {
		View sep = findViewById(id);
		sep.setBackgroundColor(LO.getLo("cellSeparator"));
		sep.setVisibility(VISIBLE);
		return this;
	}
}
