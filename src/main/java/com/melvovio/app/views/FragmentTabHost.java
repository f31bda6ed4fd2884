/*
 * Keeps one Tab record per added tab, holding its fragment once it exists, and a pointer to the
 * current tab. switchTo is the only place fragments are added, attached or detached, with one
 * transaction per switch. setup installs this object as the TabHost's real change listener, while
 * the public setter only stores the caller's listener, which onTabChanged calls after switching.
 * setup has to come before addTab because addTab uses the manager and context that setup stores.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * TabHost whose tabs are support Fragments, with the API of the support library's
 * FragmentTabHost: setup(context, fragmentManager, containerId), then addTab(spec, class, args).
 * The fragment of the current tab is attached in the container; switching tabs detaches the old
 * fragment (its view is kept by the fragment manager) and attaches, or first creates, the new one.
 * The layout must hold a TabWidget with id android:id/tabs and a FrameLayout with id
 * android:id/tabcontent.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final List<Tab> tabs = new ArrayList<Tab>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private TabHost.OnTabChangeListener userListener;
	private Tab current;

	private static final class Tab {
		final String tag;
		final Class<?> cls;
		final Bundle args;
		Fragment fragment;

		Tab(String tag, Class<?> cls, Bundle args) {
			this.tag = tag;
			this.cls = cls;
			this.args = args;
		}
	}

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		// super is called directly because the overridden setter only stores into userListener.
		super.setOnTabChangedListener(this);
	}

	/** The listener hears tab changes after the fragments have been switched. */
	@Override
	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		userListener = listener;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> cls, Bundle args) {
		// The tab's own content is an empty view; what shows is the fragment in the container.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		Tab tab = new Tab(tabSpec.getTag(), cls, args);
		// After a re-creation the manager already holds the tab's fragment: it stays detached
		// until its tab is chosen.
		tab.fragment = manager.findFragmentByTag(tab.tag);
		if (tab.fragment != null && !tab.fragment.isDetached()) {
			manager.beginTransaction().detach(tab.fragment).commit();
		}
		// The record joins tabs before addTab(tabSpec), because adding the first tab can make it
		// current and fire onTabChanged, which looks its tag up in tabs.
		tabs.add(tab);
		addTab(tabSpec);
		// Covers the first tab even if no change event arrives: current is still null, so its
		// fragment is created or attached here.
		if (current == null) {
			switchTo(getCurrentTabTag());
		}
	}

	public void onTabChanged(String tabId) {
		switchTo(tabId);
		if (userListener != null) {
			userListener.onTabChanged(tabId);
		}
	}

	private void switchTo(String tag) {
		Tab next = null;
		for (Tab t : tabs) {
			if (t.tag.equals(tag)) {
				next = t;
			}
		}
		// An unknown tag, or reselecting the current tab, leaves the fragments as they are.
		if (next == null || next == current) {
			return;
		}
		FragmentTransaction ft = manager.beginTransaction();
		if (current != null && current.fragment != null) {
			ft.detach(current.fragment);
		}
		if (next.fragment == null) {
			// The fragment is created on its tab's first selection, with the tab's args, and added
			// under the tab tag so findFragmentByTag finds it after re-creation.
			next.fragment = Fragment.instantiate(context, next.cls.getName(), next.args);
			ft.add(containerId, next.fragment, next.tag);
		} else {
			ft.attach(next.fragment);
		}
		current = next;
		// commit schedules the transaction, so the fragment's view appears once the manager runs
		// it.
		ft.commit();
	}
}
