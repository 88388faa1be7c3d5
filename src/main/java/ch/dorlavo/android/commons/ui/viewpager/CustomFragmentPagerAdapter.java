package ch.dorlavo.android.commons.ui.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Fragment pager adapter for using with a ViewPager.
 * Method {@link CustomFragmentPagerAdapter#createFragments()} should 
 * be implemented in a subclass with custom behaviour for creating fragments 
 * that should be part of the ViewPager implementation.
 */
public abstract class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Constructor
	 * @param context
	 * @param fragmentManager
	 */
	public CustomFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        
		super(fragmentManager);
        
        this.context = context;
		// createFragments() is called inside this constructor, before subclass fields are
		// initialised, so implementations must not rely on them. It must not return null, because
		// addAll(null) throws NullPointerException.
		this.fragmentManager = fragmentManager;
		
		// Create fragments. Call abstract method to allow subclasses to
		// create custom fragments. Add these fragments to the list.
		this.fragments.addAll(createFragments());
	}
	
	/**
	 * This method creates the instances of the fragments that should be part of the pager adapter.
	 * @return List of fragments to add to the ViewPager implementation.
	 */
	public abstract List<Fragment> createFragments();
	
	/**
	 * Get fragments that belong to this adapter.
	 * @return
	 */
	public List<Fragment> getFragments() {
		// Returns the live list, not a copy, so changes made by callers affect this adapter
		// directly.
		return this.fragments;
	}
	
	/**
	 * Set arguments for the fragments of this adapter.
	 * @param bundle Arguments Bundle object.
	 */
	public void setArguments(Bundle bundle) {
		// Only stored here. Using the bundle is left to subclasses.
		this.arguments = bundle;
	}

	// ///////////////////////////////////////
	//
	// Fields
	//
	// ///////////////////////////////////////
	
	/* context passed to this adapter */
	protected final Context context;
	
	/** Fragment manager passed to this adapter */
	protected final FragmentManager fragmentManager;
	
	/** fragments being managed by this PagerAdapter */
	protected final List<Fragment> fragments = new ArrayList<Fragment>();
	
	/** Arguments for the fragments of this adapter */
	protected Bundle arguments = null;
	
}
