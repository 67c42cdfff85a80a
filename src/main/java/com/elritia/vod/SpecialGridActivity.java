/*
 * Hosts one of three content modes, chosen by the intent's "type" extra, above a player fragment
 * in a sliding-up panel. Type 1 shows a tab list (SpTabFragment), and loadSpDetail pushes a detail
 * fragment over it. Type 2 opens a detail fragment straight away for zjId. Any other type shows a
 * local audio list with an edit bar for selecting and deleting items. The title bar's back button
 * and the system back key share one order: pop an open type-1 detail, else leave edit mode, else
 * finish. Expanding the player panel also leaves edit mode, and an exit broadcast ends the whole
 * process.
 */
package com.elritia.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.LocalAudioData;
import com.elritia.vod.fragment.LocalAudioFragment;
import com.elritia.vod.fragment.MainPlayerFragment;
import com.elritia.vod.fragment.SpTabFragment;
import com.elritia.vod.fragment.SpecialDetailFragment;
import com.elritia.vod.notification.VodNotification;
import com.elritia.vod.view.MySlidingUpPanelLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SpecialGridActivity extends BaseFragmentActivity {

	private Button back_btn;
	private ImageButton edit_btn;
	private ImageButton del_btn;
	private ImageButton select_list;
	private Button cancel_btn;
	private View nomalView;
	private View delView;
	/**
	 * 1 is the tab list, 2 is a direct detail, and any other value is the local audio list; the
	 * edit button is shown only for 3.
	 */
	private int type = 1;
	/**
	 * In type 1 this tracks the album whose detail is open, and loadSpDetail compares against it.
	 * getStringExtra returns null when the extra is absent.
	 */
	private String id = "-1";
	private String zjId = "-1";
	private String catId;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.ac_special);
		VodApp.activities.push(this);
		type = getIntent().getIntExtra("type", 1);
		id = getIntent().getStringExtra("id");
		zjId = getIntent().getStringExtra("zjId");
		name = getIntent().getStringExtra("name");
		catId = getIntent().getStringExtra("catId");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elritia.vod.exit");
		registerReceiver(broadcastReceiver, filter);

		nomalView = findViewById(R.id.normal_bar);
		delView = findViewById(R.id.del_bar);
		back_btn = (Button) findViewById(R.id.fr_cat_back);
		back_btn.setText(name);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same branching as onBackPressed. Only type 1 pops a detail, so in type 2 the
				// detail added at start is never popped here; back simply finishes.
				if (detailFragment != null && type == 1) {
					if (mLayout.isPanelExpanded())
						mLayout.collapsePanel();
					back_btn.setText(name);
					popDetailFragment();
				} else {
					if (audioFragment != null
							&& delView.getVisibility() == View.VISIBLE) {
						nomalView.setVisibility(View.VISIBLE);
						delView.setVisibility(View.GONE);
						audioFragment.setEditable(false);
						audioFragment.refreshUi();
					} else {
						finish();
						overridePendingTransition(R.anim.stay, R.anim.stay);
					}
				}
			}
		});
		edit_btn = (ImageButton) findViewById(R.id.edit_btn);
		// audioFragment is created only when type is neither 1 nor 2, so its handlers below depend
		// on type 3 having built it.
		edit_btn.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
		edit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLayout != null)
					mLayout.collapsePanel();
				nomalView.setVisibility(View.GONE);
				delView.setVisibility(View.VISIBLE);
				audioFragment.setEditable(true);
				audioFragment.refreshUi();
			}
		});
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delView.setVisibility(View.GONE);
				nomalView.setVisibility(View.VISIBLE);
				// delView was just hidden, so this always passes false. Unlike the back path, no
				// refreshUi follows.
				audioFragment.setEditable(delView.getVisibility() == View.VISIBLE);
			}
		});
		select_list = (ImageButton) findViewById(R.id.select_list);
		select_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audioFragment.selectAll(select_list);
			}
		});
		del_btn = (ImageButton) findViewById(R.id.del_btn);
		del_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SpecialGridActivity.this, "xz_sc");
				// After deleting, the normal bar returns and the select-all icon resets to
				// unselected.
				audioFragment.del();
				delView.setVisibility(View.GONE);
				nomalView.setVisibility(View.VISIBLE);
				select_list.setImageResource(R.drawable.btn_unselect);
			}
		});
		// For example, type 2 with zjId "7" goes straight to a detail for "7" and skips the tab
		// list.
		if (type == 1)
			addContentFragmentToStack();
		else {
			if (type == 2)
				replaceContentFragmentToStack(zjId, name, catId);
			else {
				addLocalAudioFragmentToStack();
			}
		}
		// Added after the content fragment and before initSliderUp. onPanelExpanded calls
		// mainPlayerFragment without a null check and relies on this order.
		addPlayerFragmentToStack();
		initSliderUp();

	}

	@Override
	protected void onDestroy() {
		if (!VodApp.activities.isEmpty()) {
			VodApp.activities.pop();
		}
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void initSliderUp() {
		mLayout = (MySlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mLayout.setEnableDragViewTouchEvents(true);
		mLayout.setPanelSlideListener(new MySlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Forwards each drag offset so the player UI can animate with the panel.
				if (mainPlayerFragment != null)
					mainPlayerFragment.updatePlayerUi(null, slideOffset);
			}

			@Override
			public void onPanelExpanded(View panel) {

				mainPlayerFragment.resumeUi();
				// Shared flag: true while the panel is expanded, false once it collapses.
				VodApp.isNeedMovePage = true;
				// Expanding the player cancels any edit mode and resets the select-all icon.
				nomalView.setVisibility(View.VISIBLE);
				delView.setVisibility(View.GONE);
				if (audioFragment != null) {
					audioFragment.setEditable(false);
					audioFragment.refreshUi();
					select_list.setImageResource(R.drawable.btn_unselect);
				}
			}

			@Override
			public void onPanelCollapsed(View panel) {
				VodApp.isNeedMovePage = false;
			}

			@Override
			public void onPanelAnchored(View panel) {

			}

			@Override
			public void onPanelHidden(View panel) {

			}
		});
	}

	public void addPlayerFragmentToStack() {
		mainPlayerFragment = MainPlayerFragment.newInstance(2);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.dragView, mainPlayerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		// Runs the commit now, so the fragment is attached before onCreate continues.
		fm.executePendingTransactions();
	}

	public void addContentFragmentToStack() {
		SpTabFragment fragment = SpTabFragment.newInstance(id);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.home_cat, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		fm.executePendingTransactions();
	}

	SpecialDetailFragment detailFragment = null;

	public void replaceContentFragmentToStack(String id, String title,
			String catId) {
		back_btn.setText(title);
		// Built with the activity's type, not a parameter, alongside the given id and catId.
		detailFragment = SpecialDetailFragment.newInstance(type, id,
				catId);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Slide animations apply only in type 1, where the detail slides over the tab list.
		if (type == 1) {
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);
		}
		ft.add(R.id.home_cat, detailFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// This back-stack entry is the one popDetailFragment pops.
		ft.addToBackStack(null);
		ft.commit();
		fm.executePendingTransactions();
	}

	LocalAudioFragment audioFragment = null;

	public void addLocalAudioFragmentToStack() {
		back_btn.setText(name);
		audioFragment = LocalAudioFragment.newInstance(zjId);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
		ft.add(R.id.home_cat, audioFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
		fm.executePendingTransactions();
	}

	@Override
	public void onBackPressed() {

		if (detailFragment != null && type == 1) {
			if (mLayout.isPanelExpanded())
				mLayout.collapsePanel();
			back_btn.setText(name);
			popDetailFragment();
		} else {
			if (audioFragment != null
					&& delView.getVisibility() == View.VISIBLE) {
				nomalView.setVisibility(View.VISIBLE);
				delView.setVisibility(View.GONE);
				audioFragment.setEditable(false);
				audioFragment.refreshUi();
			} else {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.stay);
			}
		}

	}

	/**
	 * Undoes replaceContentFragmentToStack by detaching the detail and popping its back-stack
	 * entry. Clearing the reference makes the next back press fall through to the edit-mode or
	 * finish branches; clearing id lets loadSpDetail open the same album again.
	 */
	private void popDetailFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(detailFragment);
		fm.popBackStack();
		ft.commit();
		detailFragment = null;
		id = null;
	}

	public void setDelAllState() {
		// Reads the fragment's list directly. The icon shows selected only when the list is
		// non-empty and every item is marked; for example, 2 of 3 marked shows unselected. A null
		// list leaves the icon unchanged.
		List<LocalAudioData> list = audioFragment.localDatas;
		if (list != null) {
			if (list.size() != 0) {
				boolean isAll = true;
				for (int i = 0; i < list.size(); i++) {
					LocalAudioData data = list.get(i);
					if (!data.isDelSelect()) {
						isAll = false;
						break;
					}
				}
				if (isAll) {
					select_list.setImageResource(R.drawable.btn_selected);
				} else {
					select_list.setImageResource(R.drawable.btn_unselect);
				}
			} else {
				select_list.setImageResource(R.drawable.btn_unselect);
			}
		}
		select_list.invalidate();
	}

	/**
	 * Cancels the playback notification if a manager exists, then exits the process with
	 * System.exit(0) rather than finishing activities.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elritia.vod.exit")) {
				if (VodNotification.mNotificationManager != null)
					VodNotification.mNotificationManager.cancel(VodNotification.notificationId);
				System.exit(0);
			}
		}
	};

	/**
	 * A null id is ignored. The work is posted 100 ms later on a Handler bound to the calling
	 * thread's Looper, so the caller needs a Looper thread such as the main thread. The title and
	 * panel collapse always apply.
	 */
	public void loadSpDetail(final String id, final String title,
			final String catId) {
		if (id == null)
			return;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				back_btn.setText(title);
				if (mLayout != null)
					mLayout.collapsePanel();
				// The same id as the open album does nothing more. A different id creates the
				// detail on the first call and reuses it afterwards.
				if (SpecialGridActivity.this.id == null
						|| !SpecialGridActivity.this.id.equals(id)) {
					SpecialGridActivity.this.id = id;
					if (detailFragment == null) {
						replaceContentFragmentToStack(id, title, catId);
					} else {

						// Reuses the open detail fragment for the new album instead of pushing
						// another back-stack entry.
						detailFragment.resetDatas(id, catId);
					}

				}

			}
		}, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
