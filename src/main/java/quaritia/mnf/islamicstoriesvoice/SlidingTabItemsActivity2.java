/*
 * Hosts a three-page ViewPager with a sliding tab strip, a MainPlayer fragment placed in the
 * PlayerReplace container, and a banner ad, and serves as the Communicator that fragments call
 * back into. doCommand and doFavDownShare turn numeric codes into calls on the player or on a tab
 * fragment, reached through fields that MyPagerAdapter keeps current. The static activity field
 * and MyApplication.currentActivty are set in onCreate and onResume, and onDestroy clears them
 * only while they still point to this instance. While page 2 is shown, the options-menu search
 * views feed filter strings to tab11Fragment's adapter, and Back or Up are passed to
 * tab11Fragment.getBack(0) instead of finishing.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import quaritia.mnf.islamicstoriesvoice.Player.Communicator;
import quaritia.mnf.islamicstoriesvoice.player.MainPlayer;
import quaritia.mnf.islamicstoriesvoice.Player.MediaItem;
import quaritia.mnf.islamicstoriesvoice.Player.UtilFunctions;
import quaritia.mnf.islamicstoriesvoice.Tabs.SlidingTabLayout;

public class SlidingTabItemsActivity2 extends AppCompatActivity implements
		Communicator {
	ViewPager mPager;
	SlidingTabLayout mTabs;
	/**
	 * Static reference to the most recently created or resumed instance; onDestroy clears it only
	 * if it still refers to this one, so a newer instance keeps its value.
	 */
	public static Activity activity = null;
	AdView adView;
	/**
	 * These three are assigned by MyPagerAdapter's getItem and instantiateItem and stay null until
	 * the pager has created or restored that page, which is why every use checks for null first.
	 */
	Tab11Fragment tab11Fragment;
	Tab22Fragment tab22Fragment;
	Tab33Fragment tab33Fragment;
	/**
	 * Created by ReplaceFragment; StartPlayer rebuilds it through ReplaceFragment if it is null.
	 */
	MainPlayer mainPlayer;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics sees the visible span of this
		// screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tracker is set up before super.onCreate; a session timeout of 300 seconds means a
		// new session starts after five idle minutes.
		Tracker t = ((MyApplication) this.getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setSessionTimeout(300);
		t.enableAutoActivityTracking(true);
		t.setScreenName(this.getClass().getSimpleName());
		t.enableAdvertisingIdCollection(true);
		t.enableExceptionReporting(true);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must run before setContentView, because a window feature cannot be
		// requested once content has been added.
		window.requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_tab_items2);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setLogo(R.mipmap.ic_launcher);

		// Publishes this instance through the static fields so they point at the screen that was
		// just built.
		activity = this;
		MyApplication.currentActivty = this;

		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		mTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mTabs.setViewPager(mPager);
		// The pager opens on the last page, which holds Tab11Fragment; an offscreen limit of 2
		// keeps the other two pages alive from there, so all three tab fields stay usable while
		// the user swipes.
		mPager.setCurrentItem(2);
		mPager.setOffscreenPageLimit(2);
		mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// Returns 0 for any position past 2, although only three tabs exist.
				int clr = 0;
				if (position == 0) {
					clr = Color.parseColor("#d0e332");
				}
				if (position == 1) {
					clr = Color.parseColor("#e33232");
				}
				if (position == 2) {
					clr = Color.parseColor("#32b5e3");
				}
				return clr;
			}

			@Override
			public int getDividerColor(int position) {
				return Color.parseColor("#303F9F");
			}
		});

		adView = ((AdView) findViewById(R.id.adView));
		// An ad is requested only when a network is available; otherwise the view is set to GONE
		// so it takes no space in the layout.
		if (UtilFunctions.haveNetworkConnection(activity)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}

		ReplaceFragment();
	}

	/**
	 * Each call makes a new MainPlayer and replaces whatever fragment sits in PlayerReplace;
	 * commit runs asynchronously, so the fragment's view is built after this method returns.
	 */
	private void ReplaceFragment() {
		mainPlayer = new MainPlayer();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.PlayerReplace, mainPlayer);
		fragmentTransaction.commit();
	}

	@Override
	public void StartPlayer(ArrayList<MediaItem> listofsongs, int position) {
		if (mainPlayer != null) {
			// The visible pager page is stored in UtilFunctions.CurrentFragmentID before the song
			// list and start index go to the player.
			UtilFunctions.CurrentFragmentID = mPager.getCurrentItem();
			mainPlayer.StartPlayer(listofsongs, position);
		} else {
			ReplaceFragment();
			UtilFunctions.CurrentFragmentID = mPager.getCurrentItem();
			mainPlayer.StartPlayer(listofsongs, position);
		}
	}

	@Override
	public void doCommand(int com) {
		// Codes 1 to 3 and 7 go to the player. Code 4 refreshes the fragment on the visible page
		// (2 to tab11, 1 to tab22, 0 to tab33). Code 6 does the same but ignores page 0. Any other
		// code does nothing. For example, com 4 with page 1 showing calls
		// tab22Fragment.updateViews().
		if (com == 1) {
			if (mainPlayer != null) {
				mainPlayer.changeUI();
			}
		} else if (com == 2) {
			if (mainPlayer != null) {
				mainPlayer.changeButton();
			}
		} else if (com == 3) {
			if (mainPlayer != null) {
				mainPlayer.updateUI();
			}
		} else if (com == 4) {
			if (mPager.getCurrentItem() == 2) {
				if (tab11Fragment != null) {
					tab11Fragment.updateViews();
				}
			} else if (mPager.getCurrentItem() == 1) {
				if (tab22Fragment != null) {
					tab22Fragment.updateViews();
				}
			} else if (mPager.getCurrentItem() == 0) {
				if (tab33Fragment != null) {
					tab33Fragment.updateViews();
				}
			}
		} else if (com == 6) {
			if (mPager.getCurrentItem() == 2) {
				if (tab11Fragment != null) {
					tab11Fragment.updateViews();
				}
			} else if (mPager.getCurrentItem() == 1) {
				if (tab22Fragment != null) {
					tab22Fragment.updateViews();
				}
			}
		} else if (com == 7) {
			if (mainPlayer != null) {
				mainPlayer.stopPlaying();
			}
		}
	}

	@Override
	public void doFavDownShare(View v, int com, int fragid, Cursor cursor) {
		// com picks the action (1 favourite, 2 download, 3 share, 4 remove) and fragid picks the
		// fragment (1 tab11, 2 tab22, 3 tab33). Only tab22's download and share receive the
		// cursor, remove is handled only for fragid 3, and other pairs are ignored. For example,
		// com 3 with fragid 2 calls tab22Fragment.ShareLecture(v, cursor).
		if (com == 1) {
			if (fragid == 1) {
				if (tab11Fragment != null) {
					tab11Fragment.favortie(v);
				}
			} else if (fragid == 2) {
				if (tab22Fragment != null) {
					tab22Fragment.favortie(v);
				}
			}
		} else if (com == 2) {
			if (fragid == 1) {
				if (tab11Fragment != null) {
					tab11Fragment.DownloadMediaPlayerActivity(v);
				}
			} else if (fragid == 2) {
				if (tab22Fragment != null) {
					tab22Fragment.DownloadMediaPlayerActivity(v, cursor);
				}
			}
		} else if (com == 3) {
			if (fragid == 1) {
				if (tab11Fragment != null) {
					tab11Fragment.ShareLecture(v);
				}
			} else if (fragid == 2) {
				if (tab22Fragment != null) {
					tab22Fragment.ShareLecture(v, cursor);
				}
			}
		} else if (com == 4) {
			if (fragid == 3) {
				if (tab33Fragment != null) {
					tab33Fragment.RemoveLecture(v);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sliding_tab_items2, menu);
		// Both search views use this activity's SearchableInfo from the same SearchManager.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchViewNotAll = (SearchView) menu.findItem(R.id.search)
				.getActionView();

		searchViewNotAll.setQueryHint("دروس الشيخ الحالي");
		int searchImgId = R.id.search_button;
		// search_button is the magnifier ImageView inside the appcompat SearchView, so replacing
		// its image changes the icon shown while the view is collapsed.
		ImageView v = (ImageView) searchViewNotAll.findViewById(searchImgId);
		v.setImageResource(R.mipmap.ic_action_search);

		if (searchViewNotAll != null)
			searchViewNotAll.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		try {
			// Each time the menu is built on page 2, the tab11 filter is reset and filterText is
			// cleared; the NullPointerException catch covers a missing adapter.
			if (mPager.getCurrentItem() == 2) {
				if (tab11Fragment != null) {
					tab11Fragment.adapter.getFilter().filter(null);
					tab11Fragment.filterText = null;
				}
			}
		} catch (NullPointerException e) {
		}
		try {
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					// Every keystroke on page 2 filters with "s1" prepended to the text, and other
					// pages ignore input. Submit returns false, so SearchView falls back to its
					// default handling.
					if (mPager.getCurrentItem() == 2) {
						if (tab11Fragment != null) {
							tab11Fragment.adapter.getFilter().filter("s1"
									+ newText);
						}
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			};
			if (searchViewNotAll != null)
				searchViewNotAll.setOnQueryTextListener(queryTextListener);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		/*************** searchViewall *************************/
		SearchView searchViewAll = (SearchView) menu.findItem(R.id.searchAll)
				.getActionView();
		// The second view follows the same steps with its own icon and the "s2" prefix.
		searchViewAll.setQueryHint("كل دروس المكتبة");

		int searchImgId1 = R.id.search_button;
		ImageView v1 = (ImageView) searchViewAll.findViewById(searchImgId1);
		v1.setImageResource(R.mipmap.ic_action_searchall);
		if (searchViewAll != null)
			searchViewAll.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		try {
			if (mPager.getCurrentItem() == 2) {
				if (tab11Fragment != null) {
					tab11Fragment.adapter.getFilter().filter(null);
					tab11Fragment.filterText = null;
				}
			}
		} catch (NullPointerException e) {
		}
		try {
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					if (mPager.getCurrentItem() == 2) {
						if (tab11Fragment != null) {
							// For example, typing "ab" here on page 2 sends "s2ab" to the
							// adapter's filter.
							tab11Fragment.adapter.getFilter().filter("s2"
									+ newText);
						}
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			};
			if (searchViewAll != null)
				searchViewAll.setOnQueryTextListener(queryTextListener);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is consumed with no action. On page 2, Up goes to tab11Fragment.getBack(0); on
		// any other page it finishes the activity. Unhandled items fall back to super.
		boolean flag = false;
		try {
			int id = item.getItemId();

			if (id == R.id.action_settings) {
				flag = true;
			}
			if (id == android.R.id.home) {
				if (mPager.getCurrentItem() == 2) {
					if (tab11Fragment != null)
						tab11Fragment.getBack(0);
					flag = true;
				} else {
					finish();
					flag = true;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (!flag) {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// super is never called, so on page 2 Back only reaches tab11Fragment.getBack(0), and it
		// does nothing if that fragment is null.
		if (mPager.getCurrentItem() == 2) {
			if (tab11Fragment != null)
				tab11Fragment.getBack(0);
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Positions 0, 1 and 2 map to tab33, tab22 and tab11. FragmentPagerAdapter calls getItem only
	 * when the fragment manager holds no fragment for that position, so instantiateItem assigns
	 * the activity fields as well, for the tabs the fragment manager restores after a recreation.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {
		FragmentManager Fm;
		String tabs[];

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			this.Fm = fm;
			// getPageTitle indexes this array directly, so it needs at least as many entries as
			// getCount returns.
			tabs = getResources().getStringArray(R.array.tabs1);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (position == 0) {
				tab33Fragment = new Tab33Fragment();
				fragment = tab33Fragment;
			} else if (position == 1) {
				tab22Fragment = new Tab22Fragment();
				fragment = tab22Fragment;
			} else if (position == 2) {
				tab11Fragment = new Tab11Fragment();
				fragment = tab11Fragment;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either the restored fragment or the one from getItem, and the casts
			// depend on the same position-to-class mapping.
			Object fragment = super.instantiateItem(container, position);
			if (position == 0) {
				tab33Fragment = (Tab33Fragment) fragment;
			} else if (position == 1) {
				tab22Fragment = (Tab22Fragment) fragment;
			} else if (position == 2) {
				tab11Fragment = (Tab11Fragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position];
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Takes the static references back when this instance resumes after another one had set
		// them.
		activity = this;
		MyApplication.currentActivty = this;
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		// These are cleared only when they still point here, so destroying an older instance
		// leaves a newer one's references in place.
		if (activity == this)
			activity = null;
		if (MyApplication.currentActivty == this)
			MyApplication.currentActivty = null;
	}

}
