package app.common;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Dialog fragment that is shown through a fragment transaction and keeps its instance.
 */
public abstract class AppDialogFragment extends DialogFragment {

	/**
	 * Routed through showDialog so both entry points take the same path.
	 */
	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		showDialog(fragmentManager, tag);
	}

	/**
	 * A null manager is ignored and nothing is shown.
	 */
	public void showDialog(FragmentManager fragmentManager, String tag) {
		if(fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this, tag);
			transaction.commit();
		}
	}



	/**
	 * Clears the dismiss message of the retained dialog so it closes properly.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() !=null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep the fragment instance across recreation.
		setRetainInstance(true);
	}

}
