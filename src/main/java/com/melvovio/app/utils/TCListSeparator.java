/*
 * Wraps a section title and a premium flag for use as a header item. Equality and hash depend only
 * on the title, so two headers with the same text match whatever their flag is, and toString
 * returns the title for display.
 */
package com.melvovio.app.utils;

/**
 * A header row in a TCListObject list that heads the premium block. Two separators with the
 * same title are equal, so a list holds each heading once (List.contains).
 */
public class TCListSeparator {
	private String title;
	private boolean premium;

	public TCListSeparator(String title, boolean premium) {
		this.title = title;
		this.premium = premium;
	}

	public String getTitle() {
		return title;
	}

	public boolean isPremium() {
		return premium;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TCListSeparator))
			return false;
		String other = ((TCListSeparator) o).title;
		return title == null ? other == null : title.equals(other);
	}

	@Override
	public int hashCode() {
		return title == null ? 0 : title.hashCode();
	}

	@Override
	public String toString() {
		return title;
	}
}
