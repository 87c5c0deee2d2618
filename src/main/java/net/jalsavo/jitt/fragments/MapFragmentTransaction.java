/*
 * Wraps a FragmentManager so callers can add, replace or remove a fragment in one call, each
 * change recorded on the back stack under a name so that popping undoes it.
 */
package net.jalsavo.jitt.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class MapFragmentTransaction {
	
	private FragmentManager manager;
	 
	public MapFragmentTransaction(FragmentManager f) {
		this.manager = f;
	}
	
	/**
	 * The tag is attached to the fragment for later lookup, while the name labels the back stack
	 * entry that popAddFragment can target.
	 */
	public void add(int container, Fragment fragmentAdd, String name, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(container, fragmentAdd, tag);
		transaction.addToBackStack(name);
		transaction.commit();
	}

	public void replace(int container, Fragment fragmentAdd, String name, String tag) {
		FragmentTransaction transaction = manager.beginTransaction();
		// the old fragment leaves before the new one is built: the sheets look their views up by id in the activity
		transaction.setReorderingAllowed(false);
	      transaction.replace(container, fragmentAdd, tag);
	      transaction.addToBackStack(name);
	      transaction.commit();
	}

	public void remove(int container, Fragment fragmentRemoved, String name, String tag) {
		// The argument is overwritten by this lookup, so only the tag decides which fragment is
		// removed.
		fragmentRemoved = manager.findFragmentByTag(tag);
		FragmentTransaction transaction = manager.beginTransaction();
	      transaction.remove(fragmentRemoved);
	      transaction.addToBackStack(name);
	      transaction.commit();
	}

	/**
	 * Flag 0 pops every entry above the named one and leaves that entry on the stack; removeAll
	 * and back each pop only the top entry.
	 */
	public void popAddFragment(String name) {
		manager.popBackStack(name, 0);
	}

	public void removeAll() {
		manager.popBackStack();
	}
		
	public void back() {
		manager.popBackStack();
	}
}
