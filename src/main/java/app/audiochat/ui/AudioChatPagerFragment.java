/*
 * Builds the pages of a swipeable audio-chat screen. onCreate picks the page count before the
 * pager view exists: two pages (a dial pad, then a recent-chat list) when a call option is
 * available or arguments were passed, otherwise a single list page. The adapter creates each page
 * and stores it in the shared pages array, which the parent uses to find the current page.
 */
package app.audiochat.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ibm.android.sametime.R;

import java.util.Locale;

import app.device.AvCallUtils;

public class AudioChatPagerFragment extends PagerFragment {
	
	public class AudioChatPagerAdapter extends PagerFragment.SectionPagerAdapter {

		public AudioChatPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int resId;
			// With one page, position 0 is the list and takes the recent-chat title.
			if (position == 0 && pageCount > 1)
			{
				resId = R.string.TITLE_AUDIO_CHAT_DIALPAD;
			}
			else
			{
				resId = R.string.RECENT_VOICE_CHAT;
			}
        	
        	return AudioChatPagerFragment.this.getString( resId ).toUpperCase(Locale.getDefault());
        }
		
		@Override
		public Fragment getItem(int position) {
			// Position 1, or the lone page 0, is the list; only a two-page pager puts the dial pad
			// at 0.
			if (position == 0 && pageCount == 1 || position == 1) {
				pages[position] = AudioChatListFragment.newInstance( null );
    		    return (Fragment) pages[position];
			}

			Bundle arguments = AudioChatPagerFragment.this.getArguments();
			if (arguments == null) {
				arguments = new Bundle();
				arguments.putBoolean("keypad", true);
			}

			// position == 0
			pages[0] = AudioChatDialPadFragment.newInstance(arguments);
			return (Fragment) pages[0];
		}
		
	}
	
    public static AudioChatPagerFragment newInstance(Bundle arguments) {
        AudioChatPagerFragment instance = new AudioChatPagerFragment();
        instance.setArguments(arguments);
        return instance;
    }

	@Override
	public SectionPagerAdapter createAdapter() {
		return new AudioChatPagerAdapter( this.getChildFragmentManager() );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getCount reads this, so it must be set here, before onCreateView attaches the adapter.
		pageCount = AvCallUtils.isCallOptionAvailable() || this.getArguments() != null ? 2 : 1;

	}

}
