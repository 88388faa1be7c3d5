package ch.dorlavo.android.commons.ui.viewpager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import ch.dorlavo.android.commons.R;
import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.events.TypedEventDispatcher.Event;
import ch.dorlavo.android.commons.events.TypedEventDispatcher.EventListener;
import ch.dorlavo.android.commons.utils.UIUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * A {@link Fragment} holding a {@link ViewPager} and underlying {@link TabHost}.
 * Pager and host synchronise with each other.
 * 
 * The fragments of the ViewPager are looked up by their tag identifiers
 * "android:switcher:" + pager id + ":" + position.
 * 
 * The layout used by this fragment contains:
 * <ul>
 * 	<li>{@link TabHost}, with Id "@android:id/tabhost"</li>
 *  <li>{@link ViewPager}, with Id="@+id/pager"</li>
 *  <li>{@link HorizontalScrollView} holding the tabs, with Id "@+id/horizontalTabContainer"</li>
 *  <li>View used as a separator, with id "@id/sep". The behaviour of this component can be set using method 
 *  {@link CustomViewPagerFragment#setSeparatorVisible(boolean)}.</li> 
 * </ul>
 */
public abstract class CustomViewPagerFragment extends Fragment implements OnPageChangeListener, OnTabChangeListener {

	/** The adapter to be used for fragments */
	protected CustomFragmentPagerAdapter pagerAdapter;
	
	/** contains TabWidget and TabHost elements */
	protected TabHost tabHost;
	
	/** ViewPager where fragments get attached */
	protected ViewPager viewPager;
	
	/** List of events to listen to */
	protected String[] listenTo;
	
	/** Listener used to listen to events */
	protected EventListener<?> eventListener;

	/** Adaptee class to be used when instantiating a CustomFragmentPagerAdapter. */
	protected Class<? extends CustomFragmentPagerAdapter> adapterClass = null;
	
	/** Used to show or hide the view that is a separator between tabs and content. */
	protected boolean separatorVisible = false;
	
	/** Used to show or hide the container for horizontal scrolling among tabs */
	protected boolean horizontalTabVisible = true;

	/** Currently displayed fragment */
	protected Fragment currentFragment = null;
	
	/** Position of the currently displayed fragment (in pager adapter) */
	protected int currentFragmentIndex = -1; 

	/** Horizontal scrollview that works as a container for horizontal scrolling when there are tabs 
	 * other than the ones shown */
	private HorizontalScrollView tabScroller;
	
	
	@Override
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Create listener
		listenTo = defineListenTo();
		// A new listener is created on every onCreateView. It forwards events to the abstract
		// onEvent.
		eventListener = new EventListener<Object>(){
			@Override
			public void onEvent(Event<Object> event) {
				CustomViewPagerFragment.this.onEvent(event);
			}
		};

		// Register event listener, if any
		if (eventListener != null && listenTo != null){
			
			// The same listener is registered again in onResume() and removed in onDestroyView() and onDestroy().
			TypedEventDispatcher.getInstance().addListener(eventListener, listenTo);
			
		}
		
		// Get layout for this Fragment
		View rootView = inflater.inflate(R.layout.fragment_viewpager, container, false);
		
		// Get reference to widgets
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		tabHost = (TabHost)	rootView.findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost obtained by id.
		tabHost.setup();
		
		// get space where tabs are being allocated
		tabScroller = (HorizontalScrollView) rootView.findViewById(R.id.horizontalTabContainer);
		
		// Detect if separator exists, and shows it or hides it depending on boolean property
		View separator = rootView.findViewById(R.id.sep);
		if (separator != null) {
			if (separatorVisible) {
				separator.setVisibility(View.VISIBLE);
			} else {
				separator.setVisibility(View.GONE);
			}
		}

		// Create adapter
		try {
			// adapterClass must be set beforehand and must declare a public (Context,
			// FragmentManager) constructor. Reflection failures are logged and rethrown with
			// their cause. Pages are added through the child fragment manager.
			pagerAdapter = adapterClass.getConstructor(Context.class, FragmentManager.class).newInstance(getActivity(), getChildFragmentManager());
		} catch (IllegalArgumentException e) {
			android.util.Log.e(this.getClass().getName(), "#onCreateView:mCustomFragmentPagerAdapter" + e.getMessage(), e);
			throw new IllegalStateException("Could not instantiate CustomFragmentPagerAdapter", e);
		} catch (java.lang.InstantiationException e) {
			android.util.Log.e(this.getClass().getName(), "#onCreateView:mCustomFragmentPagerAdapter" + e.getMessage(), e);
			throw new IllegalStateException("Could not instantiate CustomFragmentPagerAdapter", e);
		} catch (IllegalAccessException e) {
			android.util.Log.e(this.getClass().getName(), "#onCreateView:mCustomFragmentPagerAdapter" + e.getMessage(), e);
			throw new IllegalStateException("Could not instantiate CustomFragmentPagerAdapter", e);
		} catch (InvocationTargetException e) {
			android.util.Log.e(this.getClass().getName(), "#onCreateView:mCustomFragmentPagerAdapter" + e.getMessage(), e);
			throw new IllegalStateException("Could not instantiate CustomFragmentPagerAdapter", e);
		} catch (NoSuchMethodException e) {
			android.util.Log.e(this.getClass().getName(), "#onCreateView:mCustomFragmentPagerAdapter" + e.getMessage(), e);
			throw new IllegalStateException("Could not instantiate CustomFragmentPagerAdapter", e);
		}
		
		// Set up tabs and viewPager 
		setupAdapter(pagerAdapter, -1);
		
		// Set this fragments instance to reuse listener in every tab and to detect selected tab event.
		viewPager.setOnPageChangeListener(this);
		// Listeners are attached after the tabs are built, so adding tabs, which selects the first
		// one, does not call onTabChanged.
		tabHost.setOnTabChangedListener(this);
		
		// set first fragment
		currentFragment = pagerAdapter.fragments.get(0);
		
		// currentFragment is page 0 here, but currentFragmentIndex stays -1 until the first
		// onTabChanged.
		return rootView;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		
		// Register event listener, if any
		TypedEventDispatcher.getInstance().addListener(eventListener, listenTo);
		
		// Registers before the superclass call, pairing with the removals in onDestroyView() and onDestroy().
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		
		// Unregister event listener, if any
		TypedEventDispatcher.getInstance().removeListener(eventListener, listenTo);
		
		super.onDestroyView();
	}

	@Override
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	public void onDestroy() {
		

		// Unregister event listener, if any
		TypedEventDispatcher.getInstance().removeListener(eventListener, listenTo);
		
		super.onDestroy();
	}
	
	@Override
	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Nothing to do here.
	}

	@Override
	public void onPageSelected(int position) {
		// Update tabHost at given position
		tabHost.setCurrentTab(position);
		// Changing the tab triggers onTabChanged, which sets the pager to that same item and
		// updates the current fragment.
		scrollToCurrentTab();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// Nothing to do here
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab index equals page index because the tabs are created in adapter order.
		viewPager.setCurrentItem(tabHost.getCurrentTab());
		
		if (pagerAdapter != null){
			
			// Get fragment at selected location
			Fragment fragment = 
					getChildFragmentManager().findFragmentByTag(
							String.format(Locale.ENGLISH, "android:switcher:%d:%d", R.id.pager, viewPager.getCurrentItem()));
			
			// The tag has the form "android:switcher:<pager id>:2" for page 2, and Locale.ENGLISH
			// keeps the digits ASCII. While the page is not yet instantiated the lookup yields
			// null, and the current fragment and index stay unchanged.
			if (fragment != null) {
				currentFragment = fragment;
				currentFragmentIndex = viewPager.getCurrentItem();
				
				// Call event method
				onFragmentSelected(fragment);
			}
			
		}
		
		scrollToCurrentTab();
	}

	/**
	 * Method to be implemented to receive notification that a {@link Fragment}
	 * is selected.
	 * @param fragment Selected {@link Fragment} instance 
	 */
	public abstract void onFragmentSelected(Fragment fragment);
	
	/**
	 * When overriding this method, make sure public access is set.
	 * @param index Position of fragment to be selected
	 */
	public void setCurrentTab(int index) {
		// Goes through the same path as a swipe, so the tab, the scroll position and the current
		// fragment stay in sync.
		onPageSelected(index);
	}
	
	/**
	 * When overriding this method, make sure public access is set.
	 * @param id Id of fragment to be selected
	 */
	public abstract void setCurrentTab(String id);
	
	/**
	 * Get position of the currently selected fragment.
	 * @return
	 */
	public int getCurrentFragmentIndex() {
		return currentFragmentIndex;
	}
	
	/**
	 * Get fragment currently marked as active.
	 * @return
	 */
	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Define event types that should be listened to
	 * @return Array of event names
	 */
	public abstract String[] defineListenTo();
	
	/**
	 * Method to be called when events that have been previously registered.
	 * @param e
	 */
	public abstract void onEvent(Event<?> e);
	

	/**
	 * Set Adaptee class to be instantiated through reflection.
	 * @param adapterClass Adaptee class to use.
	 */
	public void setCustomFragmentPagerAdapterClass(Class<? extends CustomFragmentPagerAdapter> adapterClass){
		if (adapterClass == null) {
			// A null class is rejected here rather than failing later during reflection in
			// onCreateView.
			throw new IllegalArgumentException("Specify a valid CustomFragmentPagerAdapter!");
		}
		this.adapterClass = adapterClass;
	}
	
	/**
	 * Get listened events.
	 * @return Array of objects containing event names to listen to.
	 */
	public String[] getListenTo() {
		return listenTo;
	}
	
	/**
	 * Set events to listen to
	 * @param listenTo
	 */
	public void setListenTo(String[] listenTo) {
		this.listenTo = listenTo;
	}
	
	/**
	 * Sets visibility property for the view which works as a separator in the fragment
	 * that extends from this class.
	 * @param visible True if it should be visible, false otherwise.
	 */
	public void setSeparatorVisible(boolean visible) {
		this.separatorVisible = visible;
	}
	
	/**
	 * Sets visibility property for the container of the TabHost.
	 * @param visible True if container for TabHost should be visible, false otherwise.
	 */
	public void setHorizontalTabContainerVisible(boolean visible) {
		this.horizontalTabVisible = visible;
	}
	
	// -- Overriding --//
	
	/**
	 * Change tab for current adapter on ViewPager
	 * @param adapter New {@link CustomFragmentPagerAdapter} to use.
	 * @param position Position to show when displayed.
	 */
	protected void setupAdapter(CustomFragmentPagerAdapter adapter, int position) {
		pagerAdapter = adapter;
		viewPager.setAdapter(adapter);
		
		// Tabs are rebuilt from scratch, so calling this again does not duplicate them.
		tabHost.clearAllTabs();
		
		// Create tabs for each fragment
		for (int i = 0; i < pagerAdapter.getCount(); i++){
			
			// The tab tag follows the viewpager's naming scheme for its fragments:
			// "android:switcher:" + pager.getId() + ":" + position
			TabSpec spec = tabHost.newTabSpec(
					String.format(Locale.ENGLISH, "android:switcher:%d:%d", R.id.pager, i))
							.setIndicator(pagerAdapter.getPageTitle(i))
							.setContent(new PlaceholderTabContentFactory(getActivity()));
			
			// Add the spec to our TabWidget.
			tabHost.addTab(spec);
		}
		
		setTabStyle(tabHost);

		// set to parameter
		if (position > -1){
			// Any position of -1 or less keeps the pager's current item.
			viewPager.setCurrentItem(position);
		}
		
		// set current tab
		scrollToCurrentTab();
		
		// Hide the container if number of pages is less than two or it was set invisible.
		if (pagerAdapter.getCount() < 2 || !horizontalTabVisible) {
			// The container is hidden here and shown again otherwise.
			tabScroller.setVisibility(View.GONE);
		} else {
			tabScroller.setVisibility(View.VISIBLE);
		}
	}

	protected void scrollToCurrentTab() {

		// Without a view the fragment is not laid out, so there is nothing to scroll.
		if (getView() == null) {
			return;
		}
		
		if (tabScroller == null) {
			return;
		}
		
		// Posting defers the calculation until after layout, when tab positions and widths are
		// known.
		tabScroller.post(new Runnable() {
			
			@Override
			public void run() {
				// scroll so that the current tab is centered
				int scrollPosition = (tabHost.getCurrentTabView().getLeft() - (tabScroller.getWidth() / 2)) + (tabHost.getCurrentTabView().getWidth() / 2);

				// Worked example: tab left 400, tab width 120, scroller width 360 gives 400 - 180
				// + 60 = 280.
				ObjectAnimator animation = ObjectAnimator.ofInt(tabScroller, "scrollX", scrollPosition);
				animation.setDuration(250);
				animation.start();
			}
		});
		
	}
	
	
	/**
	 * Set style for tabs after they have been set up.
	 * Basic implementation applies padding left and padding right, and 
	 * background resources.
	 * @param tabHost TabHost where style must be applied.
	 */
	public void setTabStyle(TabHost tabHost) {
		// The activity is needed for the text appearance and dip conversion below.
		if (getActivity() == null){
			return;
		}
		
		if (tabHost == null) {
			return;
		}
		
		// Set main background
		tabHost.getTabWidget().setBackgroundResource(R.drawable.tab_bg_shape);
		
		// Set style to each child
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

			// Obtain textview reference
			TextView textView = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(
					android.R.id.title);
			
			// Set text style
			textView.setTextAppearance(getActivity(), R.style.TextView_Small);
			
			// Avoid CAPS
			textView.setAllCaps(false);
			
			//--- Apply padding
			
			// Get left padding
			int paddingLeft = UIUtils.dipToPixels(getActivity(), 3.0f);

			// Get right padding
			int paddingRight = UIUtils.dipToPixels(getActivity(), 3.0f);

			// Apply default values if -1 was assigned
			if (paddingLeft == -1) {
				// -1 from the conversion keeps the view's existing padding.
				paddingLeft = textView.getPaddingLeft();
			}

			if (paddingRight == -1) {
				paddingRight = textView.getPaddingRight();
			}

			textView.setPadding(paddingLeft, textView.getPaddingTop(), paddingRight,
					textView.getPaddingBottom());
			
			// Set text color
			textView.setTextColor(getResources().getColor(R.color.white));

			// Set background drawable resource
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(
					R.drawable.tab_selector);
		}
	}
	

    /**
     * Factory that returns an empty view to add tab to TabHost and 
     * contain views to switch tabs. 
     */
    private class PlaceholderTabContentFactory implements TabContentFactory {
        private final Context mContext;

        public PlaceholderTabContentFactory(Context context) { mContext = context; }

        @Override
        public View createTabContent(String tag) {
            // An empty view, because the visible content is shown by the ViewPager, not the
            // TabHost.
            final View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
