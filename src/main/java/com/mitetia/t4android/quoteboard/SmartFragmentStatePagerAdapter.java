package com.mitetia.t4android.quoteboard;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The registry tracks only fragments currently instantiated by the pager, keyed by position.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
   
   // Sparse array to keep track of registered fragments in memory
   private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
   
   // Constructor
   public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
   }
   
   // Register the fragment when the item is instantiated
   @Override
   public Object instantiateItem(ViewGroup container, int position) {

	   Log.d("SFSPA", "instantiateItem(), pos: " + position);
	   
	   // keep the strong reference to the item here
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
   
      // add fragment to registry
      registeredFragments.put(position, fragment);
    
      return fragment;
   }
   

   // Unregister when the item is inactive
   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      // unregister from registry
	   
	   Log.d("SFSPA", "destroyItem(), pos: " + position);
	   
	   // After this, getRegisteredFragment returns null for this position until it is instantiated
	   // again.
	   registeredFragments.remove(position);
    
      // call super to get it destroyed
      super.destroyItem(container, position, object);
   }
   
    
   // Returns the fragment for the position
   public Fragment getRegisteredFragment(int position) {
      // Returns null for positions that are not currently instantiated.
      return registeredFragments.get(position);
   }
   

   // when the data set changes, all fragments are destroyed and re-created
   @Override
   public int getItemPosition(Object object) {
      // Every data change rebuilds all live fragments. With the quote board pager, each rebuilt
      // page also draws a new context group id.
      return POSITION_NONE;
   }
}
