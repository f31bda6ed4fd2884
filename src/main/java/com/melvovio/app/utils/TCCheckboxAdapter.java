/*
 * An ArrayAdapter with two view types, so header views and checkbox rows are recycled separately.
 * The checked state lives in ids rather than in the views, because recycled row views would
 * otherwise carry another row's tick. Every change sends a copy of ids to the listener, and
 * colours come from LO.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * TCListObject rows with a checkbox (String rows are section headers). Every checkbox change
 * reports the ids of all checked rows. The checkbox takes no focus, so a tap on the row itself
 * still reaches the list's click listener.
 */
public class TCCheckboxAdapter extends ArrayAdapter<Object> {

	public interface onCheckboxClickListener {
		public void onCheckboxClicked(List<String> ids);
	}

	private LayoutInflater mInflater;
	private onCheckboxClickListener listener;
	/**
	 * Ids of the checked rows, compared with equals; an id appears at most once.
	 */
	private List<String> ids = new ArrayList<String>();

	public TCCheckboxAdapter(Context context, List<Object> list, onCheckboxClickListener listener) {
		super(context, 0, list);
		this.listener = listener;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// The count must cover the values getItemViewType returns, 0 and 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof String ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are not clickable.
		return !(getItem(position) instanceof String);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);

		if (o instanceof TCListObject) {
			final TCListObject tlo = (TCListObject) o;
			// Fonts are set once, when a view is inflated; recycled views keep them.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_tcobject_checkbox, null);
				UI.setFont((TextView) convertView.findViewById(R.id.text));
				UI.setFont((TextView) convertView.findViewById(R.id.sub1));
			}
			int textcolor = LO.getLo("textcolor");

			TextView text = (TextView) convertView.findViewById(R.id.text);
			if (tlo.getText() == null) {
				text.setVisibility(View.GONE);
			} else {
				text.setVisibility(View.VISIBLE);
				// fromHtml followed by toString keeps only the plain text of the markup, without
				// styling.
				text.setText(Html.fromHtml(tlo.getText()).toString());
				text.setTextColor(textcolor);
			}

			TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
			if (tlo.getSub1() == null) {
				sub1.setVisibility(View.GONE);
			} else {
				sub1.setVisibility(View.VISIBLE);
				sub1.setText(tlo.getSub1());
				sub1.setTextColor(textcolor);
			}
			// The cell layout is shared with other lists; the parts this adapter does not use are
			// hidden.
			convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
			convertView.findViewById(R.id.icon).setVisibility(View.GONE);
			convertView.findViewById(R.id.arrow).setVisibility(View.GONE);

			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// The row may be recycled: drop the old row's listener before setting its state.
			checkbox.setOnCheckedChangeListener(null);
			checkbox.setChecked(ids.contains(tlo.getId()));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Rows that share an id share one entry, so the id is added once, and
						// unticking either row removes it.
						if (!ids.contains(tlo.getId()))
							ids.add(tlo.getId());
					} else {
						ids.remove(tlo.getId());
					}
					if (listener != null)
						listener.onCheckboxClicked(new ArrayList<String>(ids));
				}
			});
			return convertView;
		} else if (o instanceof String) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.separator, null);
				UI.setFont((TextView) convertView.findViewById(R.id.text));
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			// The keys are written as they appear in the appearance table, spelling included.
			tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
			tv.setTextColor(LO.getLo("separatorTextColor"));
			tv.setText((String) o);
			return convertView;
		}
		// Items that are neither rows nor headers get an empty view.
		return new View(getContext());
	}
}
