package app.common;

import android.os.Bundle;

/**
 * Dialog fragment that is shown through a fragment transaction and keeps its instance.
 */
public abstract class AppDialogFragment extends c.j.a.b_2 {

	/**
	 * Routed through showDialog so both entry points take the same path.
	 */
	@Override
	public void a(c.j.a.f_2 fragmentManager, String tag) {
		showDialog(fragmentManager, tag);
	}

	/**
	 * A null manager is ignored and nothing is shown.
	 */
	public void showDialog(c.j.a.f_2 fragmentManager, String tag) {
		if(fragmentManager != null) {
			c.j.a.j transaction = fragmentManager.a();
			transaction.a(this, tag);
			transaction.b();
		}
	}



	/**
	 * Clears the dismiss message of the retained dialog so it closes properly.
	 */
	@Override
	public void f0() {
		if (x0() !=null && I()) {
			x0().setDismissMessage(null);
		}
		super.f0();
	}

	@Override
	public void i(Bundle savedInstanceState) {
		super.i(savedInstanceState);

		// Keep the fragment instance across recreation.
		j(true);
	}

}
