/*
 * Hosts a ViewPager whose pages are created by an adapter that a subclass supplies. The adapter
 * records each instantiated page in the pages array and clears its slot when the page is
 * destroyed, so getPage, selectPage, handleBackPressed and isConnected work on the pages that
 * currently exist. Subclasses set pageCount before onCreateView, because getCount and the tab
 * colour read it.
 */
package app.audiochat.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;

import com.ibm.android.sametime.R;

import app.log.AppLogger;

public abstract class PagerFragment extends BaseFragment {

	public ViewPager pager;
	public PagerTabStrip tabStrip;
	public SectionPagerAdapter pagerAdapter;
	public int pageCount = 2;
	/**
	 * Sized when the instance is built, from the initial value of 2, so a later pageCount of 1
	 * still leaves two slots.
	 */
	public ChatListCallbacks[] pages = new ChatListCallbacks[pageCount];
	
	public abstract class SectionPagerAdapter extends FragmentStatePagerAdapter {

		public SectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object page = super.instantiateItem(container, position);
			if (page instanceof ChatListCallbacks) {
				// Guards the fixed array; a page that is not ChatListCallbacks is returned but not
				// recorded.
				if (position < pages.length) {
					pages[position] = (ChatListCallbacks)page;
				}
			}
			
			return page;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			pages[position] = null;
		}

		@Override
		public int getCount() {
			return pageCount;
		}
		
	}
	
	public ChatListCallbacks getCurrentPage() {
		if (pager != null) {
			try {
				return this.getPage( pager.getCurrentItem() );
			} 
			catch (Exception e)
			{
				AppLogger.fine( e + " in PagerFragment.getCurrentItem()");
			}
		}
		
		return null;
	}

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View result = inflater.inflate(R.layout.viewpager, container, false);
	    pagerAdapter = createAdapter();
        pager = (ViewPager) result.findViewById(R.id.pager);
        tabStrip = (PagerTabStrip) result.findViewById(R.id.pager_title_strip);
        Resources resources = this.getResources();
        // Example: two pages use the room colour for the tab indicator, while a single page uses
        // the list background colour.
        int color = pagerAdapter.getCount() > 1 ? resources.getColor(R.color.roomBlue) : resources.getColor(R.color.list_page_background);
        tabStrip.setTabIndicatorColor(color);
        pager.setAdapter(pagerAdapter);
        return result;
	}

	public abstract SectionPagerAdapter createAdapter();

	@Override
	public boolean handleBackPressed() {
		ChatListCallbacks currentItem = getCurrentPage();
		// False when the current page is missing or does not consume the back press.
		return currentItem != null && currentItem.handleBackPressed();
	}

	public ChatListCallbacks getPage(int position) {
		if ( position >= 0 && position < pages.length) {
    		return pages[position];
		}
		
		return null;
	}

	public void selectPage(ChatListCallbacks page) {
		if (pager != null) {
			for (int i = 0; i < pageCount; ++i) {
				
				// Matched by identity; nothing happens when the page is not recorded.
				if (page == this.getPage(i)) {
					pager.setCurrentItem(i, true);
					break;
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		// Before onCreateView there is no adapter, so the pager reports not connected.
		if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
			// not set up
			return false;
		}
		
		for (int i = 0; i < pageCount; ++i) {
			ChatListCallbacks page = getPage(i);
			// Pages not yet instantiated are skipped, so only existing pages can make this false.
			if (page != null && !page.isConnected()) {
				return false;
			}
		}
		
		return true;
	}
		
}
