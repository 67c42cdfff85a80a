/*
 * Search screen where a keyword from the search button or the keyboard's search or done action
 * goes to a SearchListFragment, while a MainPlayerFragment sits in the drag view of a sliding-up
 * panel. onCreate wires the views first, then adds both fragments, then sets up the panel
 * listener, which feeds slide progress to the player fragment. A back press collapses an expanded
 * panel first and only otherwise asks the list fragment whether to leave. The activity joins
 * VodApp.activities and registers an exit receiver, and onDestroy undoes both.
 */
package com.elritia.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.fragment.MainPlayerFragment;
import com.elritia.vod.fragment.SearchListFragment;
import com.elritia.vod.notification.VodNotification;
import com.elritia.vod.view.MySlidingUpPanelLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * Search screen with a result list fragment and a sliding-up player panel. It exits the process on
 * the "com.elritia.vod.exit" broadcast.
 */
public class SearchActivity extends BaseFragmentActivity{

	
	private TextView titleText;
	
	EditText keyText;
	 private View back_btn;
	 
	 private ImageView searchClean;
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
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppTheme);
		setContentView(R.layout.ac_search);
		// Pushed onto the shared stack; onDestroy pops the top entry.
		VodApp.activities.push(this);
        IntentFilter intentFilter = new IntentFilter();
        
		intentFilter.addAction("com.elritia.vod.exit");
		// Registered here and unregistered in onDestroy.
		registerReceiver(broadcastReceiver, intentFilter);
		back_btn = findViewById(R.id.fr_cat_back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The screen closes only when backPress() returns true; a false result keeps it
                // open.
                if (fragment != null && fragment.backPress()) {
					finish();
					overridePendingTransition(R.anim.stay, R.anim.stay);
				}
			}
		});
		// Views are wired before the fragments are added, so listeners that use fragment or
		// mLayout check them for null.
		initView();
		addContentFragmentToStack();
		addPlayerFragmentToStack();
		initSliderUp();

	}
	
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.elritia.vod.exit")) {
            	
                // The playback notification is cancelled first, because System.exit ends the
                // process without running the activities' onDestroy.
                if (VodNotification.mNotificationManager != null) {
                    VodNotification.mNotificationManager.cancel(VodNotification.notificationId);
                }
                System.exit(0);
            }
        }
    };

    /**
     * Sets the search box text; the text watcher then shows or hides the clear icon to match.
     */
    public void setSearchEditText(String text){
    	keyText.setText(text);
    }
    
    
    private View searchBar;
	private void initView() {
		findViewById(R.id.title_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyWord = keyText.getText().toString();
				// Only an empty string is rejected, so whitespace is sent to the fragment as
				// typed.
				if (keyWord.length() == 0) {
					Toast.makeText(SearchActivity.this, "请输入要搜索的内容!", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if(fragment!=null){
						fragment.loadSearchData(keyWord);	
					}
					}
				}

		});
		searchBar = findViewById(R.id.search_bar);
		titleText = (TextView) findViewById(R.id.title_text);
		keyText = (EditText) findViewById(R.id.search_key);
		searchClean =(ImageView) findViewById(R.id.search_clear);
		searchClean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyText.setText("");
			}
		});
		keyText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is visible only while the box holds text.
				if(s.toString().length() == 0){
					searchClean.setVisibility(View.GONE);
				}else{
					searchClean.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		keyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                // The search and done actions run the same check as the search button, and every
                // editor action returns true, so the keyboard event is always consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {  
                	keyWord = keyText.getText().toString();
    				if (keyWord.length() == 0) {
    					Toast.makeText(SearchActivity.this, "请输入要搜索的内容!", Toast.LENGTH_SHORT).show();
    					return true;
    				} else {
    					if(fragment!=null){
    						fragment.loadSearchData(keyWord);	
    					}
    				}
                      return true;  
                }  
                return true; 
            }
        });
		keyText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the box collapses the player panel; returning false lets the EditText
				// still handle the touch for focus and the cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
					if(mLayout != null){
						mLayout.collapsePanel();
					}
			     } 
				return false;
			}
		});
	}

	private String keyWord;

	@Override
	protected void onDestroy() {
		// Guards the pop so an empty stack does not throw.
		if (!VodApp.activities.isEmpty()) {
			VodApp.activities.pop();
		}
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}
	private  void initSliderUp() {

		mLayout = (MySlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// The panel always starts collapsed.
		mLayout.collapsePanel();
		mLayout.invalidate();
		mLayout.setEnableDragViewTouchEvents(true);
		mLayout.setPanelSlideListener(new MySlidingUpPanelLayout.PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if (mainPlayerFragment != null) {
					// Passes each slide offset to the player fragment so it can update its UI
					// during the drag.
					mainPlayerFragment.updatePlayerUi(null, slideOffset);
				}
			}

			@Override
			public void onPanelExpanded(View panel) {
				mainPlayerFragment.resumeUi();
			}

			@Override
			public void onPanelCollapsed(View panel) {
				// When the panel collapses, the title is cleared and the search bar is shown
				// again.
				titleText.setText("");
				searchBar.setVisibility(View.VISIBLE);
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
		mainPlayerFragment = MainPlayerFragment.newInstance(3);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.dragView, mainPlayerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		// Runs the commit at once, so the fragment is attached before initSliderUp and the
		// listeners use it.
		fm.executePendingTransactions();
	}
	 SearchListFragment fragment;
	public void addContentFragmentToStack() {
		 fragment = SearchListFragment.newInstance();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.home_cat, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		fm.executePendingTransactions();
	}

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        /**  
         * 获取InputMethodManager，隐藏软键盘  
         */  
        InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));  
        // Activity.onTouchEvent only receives touches that no view consumed, so touching an empty
        // area hides the keyboard on ACTION_DOWN.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {  
        	if(event.getAction() == MotionEvent.ACTION_DOWN)
            manager.hideSoftInputFromWindow(getCurrentFocus()  
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        }  
        return super.onTouchEvent(event);  
    }
    
    @Override
    public void onBackPressed() {
    	// An expanded panel is collapsed first; the screen is not left on the same press.
    	if (mLayout.isPanelExpanded()) {
			mLayout.collapsePanel();
		} else {
	           if (fragment != null && fragment.backPress()) {
					finish();
					overridePendingTransition(R.anim.stay, R.anim.stay);
					 super.onBackPressed();
				}
		}
    }
}
