/*
 * Runs the sliding player panel: a pager of track covers, title and source text, a seek bar, a
 * time dial, and play, previous, next, subscribe, share and download buttons.
 * mPlayerEngineListener turns each player engine callback into a broadcast. broadcastReceiver is
 * registered in onResume and unregistered in onPause, and it updates the widgets from those
 * broadcasts. User actions travel the other way through switchHandler, which delays and merges
 * repeated taps and swipes before it selects, skips, plays or pauses in the engine.
 * VodApp.currentPos is the shared index of the shown track, kept in step by the pager, the
 * receiver and the handler. updatePlayerUi maps the panel's slide offset onto the alpha, scale and
 * position of the CD image and bottom bar.
 */
package com.elritia.vod.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSONArray;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.BaseFragmentActivity;
import com.elritia.vod.SpecialGridActivity;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.media.PlayerEngineListener;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.DateUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.CircleBitmapDisplayer;
import com.elritia.vod.view.MyViewPager;
import com.elritia.vod.view.Point;
import com.elritia.vod.view.ScrollForeverTextView;
import com.elritia.vod.view.TimeDotView;
import com.elritia.vod.view.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainPlayerFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener {

    /**
     * Used as the page name for the analytics page start and end calls in onResume and onPause.
     */
    private final static String TAG = MainPlayerFragment.class.getSimpleName();
    private BaseFragmentActivity activity;
    private LayoutInflater inflater;
    public MyViewPager coverFlow;
    private RelativeLayout rootView;
    private RelativeLayout viewPagerContainer;
    private ImageButton playBtn;
    private ImageButton minPlayBtn;
    private ImageButton pre_btn;
    private ImageButton next_btn;
    private ImageView shareBtn;
    private ImageView subscribeBtn;
    private ImageView moreBtn;
    private TimeDotView timeDotView;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions bgOptions;
    private MyPagerAdapter adapter;

    /**
     * Read from the "topStyle" argument in onCreate, and -1 when there are no arguments. A value
     * of 1 makes onViewCreated leave the panel as it is. A value of 2 makes a title click call
     * loadSpDetail on the hosting SpecialGridActivity instead of starting a new activity.
     */
    private int topStyle = -1;
    private float viewHeight = 0; // 虚拟显示屏的高

    /**
     * True until the first onPageSelected call, which refreshes the track text for that page once
     * and then clears it.
     */
    private boolean isNewFragment = true;

    private ImageView cd_img;
    private ScrollForeverTextView fp_title;
    private TextSwitcher fp_name;
    private TextSwitcher fp_desc;
    private IntentFilter intentFilter;

    // CD位移与缩放动画使用的图片的XY坐标,宽和高
    private float cdImgWidht = 0;

    /**
     * initView loads all four CD values from SharedPre. Only while they are still all zero does
     * the global-layout listener measure cdView and save them. updatePlayerUi divides by the width
     * and height, so they must be measured before the panel is dragged.
     */
    private float cdImgHight = 0;

    private float cdImgX = 0;
    private float cdImgY = 0;
    // CD位移与缩放动画使用的底部布局的XY坐标
    private float bottomViewWidth = 0;

    /**
     * Same scheme as the CD values: cached in SharedPre, measured once from bottomView when all
     * four are zero, and read by updatePlayerUi to slide and shrink the bottom bar.
     */
    private float bottomViewHight = 0;

    private float bottomViewX = 0;
    private float bottomViewY = 0;

    /**
     * Static, so it is shared by every instance of this fragment. It holds the track length from
     * the TotalDuration broadcast or from the engine in resumeUi, and it serves as both the seek
     * bar maximum and the divisor for the dial percentage.
     */
    static int mDur = 0;

    private View cdView;

    private View bottomView;

    private View buttons, durView;

    /**
     * Delay in milliseconds before a previous or next tap, or a page swipe, reaches the engine. A
     * newer request of the same kind within this window replaces the pending one.
     */
    private static final int DELAY_PLAY = 1000;
    private MusicData[] tempMusic;
    /**
     * Album id of the current track, which drives the subscribe icon. It stays "-1" until a
     * TrackChanged broadcast or a subscribe tap fills it.
     */
    private String zjId = "-1";

    /**
     * Handles the broadcasts listed in onResume. Most of them come from mPlayerEngineListener
     * below. Each branch only touches views created in initView, so it relies on registration
     * happening after onCreateView.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Re-reads the subscription state after it changes, showing the plain icon when zjId
            // has no subscription and the filled one when it has.
            if (action == "com.elritia.vod.subscribe") {
                subscribeBtn.setImageResource(!Tools
                        .hasSub(zjId) ? R.drawable.ic_fp_sub
                        : R.drawable.ic_fp_has_subscribe);
            } else if (action == "com.elritia.vod.PRE") {
                // The pager is made visible even if the panel was collapsed. Moving one page back
                // triggers onPageSelected, which posts the actual track switch. Nothing happens at
                // page 0.
                coverFlow.setVisibility(View.VISIBLE);
                if (coverFlow.getCurrentItem() - 1 >= 0) {
                    coverFlow.setCurrentItem(coverFlow.getCurrentItem() - 1);
                }
            } else if (action == "com.elritia.vod.NEXT") {
                coverFlow.setVisibility(View.VISIBLE);
                // Moves forward only while the next index is still inside the current list, so the
                // last page is a hard stop.
                if (coverFlow.getCurrentItem() + 1 < MediaUtil
                        .getCurrentMusicDataListLength())
                {
                    coverFlow.setCurrentItem(coverFlow.getCurrentItem() + 1);
                }
            } else if (action == "com.elritia.vod.TotalDuration") {
                // Keeps the length in the static mDur for later progress ticks and shows it,
                // resetting the elapsed text to zero.
                mDur = intent.getIntExtra("dur", 0);
                totalTimeTv.setText(DateUtil.formatPlayTime(mDur));
                passTimeTv.setText(DateUtil.formatPlayTime(0));
            } else if (action == "com.elritia.vod.pause") {
                playBtn.setBackgroundResource(R.drawable.ic_media_play);
                minPlayBtn.setImageResource(R.drawable.ic_s_play);
            } else if (action == "com.elritia.vod.start") {
                // Playback has begun, so the repeating loading task is stopped and the dial's
                // loading state is reset before the play button switches to its pause look.
                mHandler.removeCallbacks(mLoadingTask);
                timeDotView.resetLoadingIndex();
                playBtn.setBackgroundResource(R.color.white_transparent);
                minPlayBtn.setImageResource(R.drawable.ic_s_pause);
            } else if (action == "com.elritia.void.stop") {
                // Stop also cancels the loading task but leaves the dial index alone, and shows
                // the play icons again.
                mHandler.removeCallbacks(mLoadingTask);
                playBtn.setBackgroundResource(R.drawable.ic_media_play);
                minPlayBtn.setImageResource(R.drawable.ic_s_play);
            } else if (action == "com.elritia.vod.TrackProgress") {
                // Example: 30 seconds into a 120-second track sets the dial to 0.25. The seek bar
                // max is reset to mDur on every tick, so its progress stays in seconds. While the
                // engine is not playing, the bar only loses clickability and its values are left
                // untouched.
                if (getPlayerEngine().isPlaying()) {
                    seekBar.setEnabled(true);
                    int seconds = intent.getIntExtra("seconds", 0);
                    timeDotView.setTimePercent((seconds * 1.0f) / (mDur), true);
                    totalTimeTv.setText(DateUtil.formatPlayTime(mDur));
                    seekBar.setMax(mDur);
                    seekBar.setProgress(seconds);
                    passTimeTv.setText(DateUtil.formatPlayTime(seconds));

                } else {
                    seekBar.setClickable(false);
                }
            } else if (action == "com.elritia.void.TrackChanged") {
                // The engine has moved to a new entry. The subscribe icon follows the entry's
                // album, and the loading task is restarted to run every LOADING_DELAY ms until a
                // start or stop broadcast. The pager, the text and the playlist selection are all
                // set from VodApp.currentPos.
                musicData = (MusicData) intent
                        .getSerializableExtra("playlistEntry");
                zjId = musicData.getZjId();
                subscribeBtn.setImageResource(Tools
                        .hasSub(zjId) ? R.drawable.ic_fp_has_subscribe
                        : R.drawable.ic_fp_sub);
                timeDotView.resetLoadingIndex();
                mHandler.removeCallbacks(mLoadingTask);
                mHandler.postDelayed(mLoadingTask, LOADING_DELAY);
                coverFlow.setCurrentItem(VodApp.currentPos);
                updateMusicInfo(VodApp.currentPos);
                getPlayerEngine().getPlaylist().select(VodApp.currentPos);
            } else if (action == "com.elritia.vod.SWITCH_PAGE") {
                // An index at or past the list length is ignored. A fresh adapter is built so its
                // count re-reads the list length. SWITCHSONG carries the index in arg1 and is sent
                // with no delay, so the handler skips the engine there on its next turn.
                int index = intent.getIntExtra("index", 0);
                if (index < MediaUtil.getCurrentMusicDataListLength()) {
                    getPlayerEngine().getPlaylist().select(index);
                    VodApp.currentPos = index;
                    adapter = new MyPagerAdapter();
                    coverFlow.setAdapter(adapter);
                    coverFlow.setCurrentItem(VodApp.currentPos);
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = SWITCHSONG;
                    switchHandler.removeMessages(msg.what);
                    msg.arg1 = VodApp.currentPos;
                    switchHandler.sendMessageDelayed(msg, 0);
                }
            }
        }
    };

    /**
     * The style goes in through the argument bundle rather than a constructor, so onCreate reads
     * it back as topStyle.
     */
    public static MainPlayerFragment newInstance(int style) {
        MainPlayerFragment mainPlayerFragment = new MainPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("topStyle", style);
        mainPlayerFragment.setArguments(bundle);
        return mainPlayerFragment;
    }

    /**
     * Engine callbacks come in here and are rebroadcast. The fragment's own receiver, and any
     * other receiver of these actions, then update from the intents rather than from the engine
     * directly. onResume installs this listener on VodApp.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackChanged(Playlist playlist, MusicData playerEntry) {
            // Reports the play to the server, then sends both "updata.ui" and TrackChanged with
            // the entry attached.
            NetUtil.playAudio(activity, playerEntry);
            System.out.println("=======onTrackChanged==========" + VodApp.currentPos);
            Intent intent = new Intent("updata.ui");
            intent.putExtra("playlistEntry", playerEntry);
            activity.sendBroadcast(intent);
            Intent trackChangedIntent = new Intent("com.elritia.void.TrackChanged");
            trackChangedIntent.putExtra("playlistEntry", playerEntry);
            activity.sendBroadcast(trackChangedIntent);
            VodApp.isPause = false;

            // While the panel is in the background, onPageSelected cannot trigger paging, so it
            // happens here instead. With VodApp.isMyMusic set and 30 tracks loaded, reaching index
            // 25 fetches the next page.
            if (VodApp.isPagerBackground) {
                if (VodApp.isMyMusic
                        && VodApp.currentPos == VodApp.myMusicDatas
                                .size() - 5) {
                    loadMoreData();
                }
            }

        }

        @Override
        public void onTrackProgress(int progress) {
            // This call is made only on the tick whose progress equals exactly 10, so it fires
            // once per pass through that point of a track.
            if (progress == 10) {
                NetUtil.realPlayAudio(activity,
                        MediaUtil.getCurrentMusicData());
            }
            Intent intent = new Intent("com.elritia.vod.TrackProgress");
            intent.putExtra("seconds", progress);
            activity.sendBroadcast(intent);
        }

        @Override
        public void onTrackBuffering(int progress) {
        }

        // Stop and pause mark the app as paused, which makes onPageSelected skip its automatic
        // track switch. Start, playing and stream errors clear that flag.
        @Override
        public void onTrackStop() {
            Intent intent = new Intent("com.elritia.void.stop");
            activity.sendBroadcast(intent);
            VodApp.isPause = true;
        }

        @Override
        public boolean onTrackStart() {
            Intent intent = new Intent("com.elritia.vod.start");
            activity.sendBroadcast(intent);
            VodApp.isPause = false;
            return true;
        }

        @Override
        public void onTrackPause() {
            VodApp.isPause = true;
            Intent intent = new Intent("com.elritia.vod.pause");
            activity.sendBroadcast(intent);
        }

        // A stream error is announced as PLAYER_STOP, yet isPause is cleared, so a later swipe
        // still switches tracks automatically.
        @Override
        public void onTrackStreamError() {
            Intent intent = new Intent("com.elritia.void.PLAYER_STOP");
            activity.sendBroadcast(intent);
            VodApp.isPause = false;
        }

        @Override
        public void onTotalDuration(int duration) {
            Intent intent = new Intent("com.elritia.vod.TotalDuration");
            intent.putExtra("dur", duration);
            activity.sendBroadcast(intent);
        }

        @Override
        public void onPlaying() {
            Intent intent = new Intent("com.elritia.void.PLAYER_PLAY");
            activity.sendBroadcast(intent);
            VodApp.isPause = false;
        }
    };
    private OnekeyShare onekeyShare;
    private MusicData musicData;
    private SeekBar seekBar;
    private TextView passTimeTv;
    private TextView totalTimeTv;
    private int mProgress = 0;
    /**
     * Gate that lets only one loadMoreData request run at a time. It is true when idle.
     */
    private final AtomicBoolean isLoadFinished = new AtomicBoolean(true);

    /**
     * Always fetched from MediaUtil instead of being cached, so the fragment follows whichever
     * engine is current.
     */
    private PlayerEngine getPlayerEngine() {
        return MediaUtil.getPlayerEngine();
    }

    public void setTopStyle(int style) {
        topStyle = style;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Album background style: a default image while loading, on an empty URI and on failure,
        // cached in memory and on disk, with RGB_565 to halve bitmap memory compared with
        // ARGB_8888.
        bgOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zj_default_bg)
                .showImageForEmptyUri(R.drawable.zj_default_bg)
                .showImageOnFail(R.drawable.zj_default_bg).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Options for the cover pages and cd_img. They are like bgOptions but use a different
        // default image and CircleBitmapDisplayer for round covers.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.player_default_bg)
                .showImageForEmptyUri(R.drawable.player_default_bg)
                .showImageOnFail(R.drawable.player_default_bg)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        isNewFragment = true;
        Bundle bundle = getArguments();
        // The host activity must be a BaseFragmentActivity, because the cast throws otherwise.
        // mLayout and mainPlayerFragment are reached through it later.
        topStyle = bundle != null ? bundle.getInt("topStyle") : -1;
        activity = (BaseFragmentActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root is kept across view recreations, so initView runs only once per
        // fragment instance.
        if (rootView == null) {
            rootView = (RelativeLayout) inflater.inflate(
                    R.layout.fr_player, container, false);
            initView(rootView);
        }
        // A view can have only one parent, and Android throws when a view that already has one is
        // added again. The kept root is therefore detached from its previous container before it
        // is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Finds and wires every widget, positions the CD image, title and cover pager from the screen
     * size, and sets the default playlist. onCreate must have set activity before this runs.
     */
    private void initView(RelativeLayout v) {
        inflater = activity.getLayoutInflater();
        durView = v.findViewById(R.id.seekbar_la);
        seekBar = (SeekBar) v.findViewById(R.id.pass_progress);
        // The seek bar only records progress while it is dragged. The engine is told once, on
        // release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (getPlayerEngine().isPlaying()) {
                    
                    // The bar's progress is in seconds because of the TrackProgress branch, so
                    // multiplying by 1000 gives the value in thousandths. For example, releasing
                    // at 45 passes 45000. A seek while not playing is dropped.
                    getPlayerEngine().rewind((mProgress) * 1000);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                mProgress = progress;
            }
        });
        passTimeTv = (TextView) v.findViewById(R.id.pass_time);
        totalTimeTv = (TextView) v.findViewById(R.id.total_time);
        viewHeight = Tools.getScreenInfo(activity).getHeight() // 取得可用屏幕空间的大小
                - SharedPre.getStatusBarHight(activity) // 减去通知栏的高度
                - Util.dpToPx(getResources(), 48); // 图上虚拟显示屏部分的高度是48dp
        // Each array is in the order x, y, width, height, matching what the layout listeners save.
        float[] cdSize = SharedPre.getcdViewSize(activity);
        cdImgX = cdSize[0];
        cdImgY = cdSize[1];
        cdImgWidht = cdSize[2];
        cdImgHight = cdSize[3];

        float[] bottomSize = SharedPre.getBottomViewSize(activity);
        bottomViewX = bottomSize[0];
        bottomViewY = bottomSize[1];
        bottomViewWidth = bottomSize[2];
        bottomViewHight = bottomSize[3];
        subscribeBtn = (ImageView) v.findViewById(R.id.ib_subscribe_);
        shareBtn = (ImageView) v.findViewById(R.id.ib_share);
        moreBtn = (ImageView) v.findViewById(R.id.ib_more);
        subscribeBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);

        playBtn = (ImageButton) v.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);

        minPlayBtn = (ImageButton) v.findViewById(R.id.acf_play_btn);
        minPlayBtn.setOnClickListener(this);

        pre_btn = (ImageButton) v.findViewById(R.id.pre_btn);
        pre_btn.setOnClickListener(this);

        next_btn = (ImageButton) v.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        timeDotView = (TimeDotView) v.findViewById(R.id.fp_time_bar);
        // Touching a dial point currently only prints its flag.
        timeDotView.setOnTurnplateListener(new TimeDotView.OnTurnplateListener() {

            @Override
            public void onPointTouch(Point point) {
                int flag = point.flag;
                System.out.println("=====\tint flag = point.flag======" + flag);
            }
        });

        buttons = v.findViewById(R.id.buttons);
        cdView = v.findViewById(R.id.fr_player_photo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cdView
                .getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Example at density 3 with viewHeight 1700 px: 850 − 247.5 (half of 165 dp) + 144 (48 dp)
        // − 292.5 (97.5 dp) gives a top margin of 454 px.
        params.topMargin = (int) ((viewHeight / 2)
                - Util.dpToPx(getResources(), 165) / 2 + Util.dpToPx(
                getResources(), 48) - Util.dpToPx(getResources(), 97.5f));
        cdView.setLayoutParams(params);
        // This listener stays attached and runs on every layout pass, but it does work only while
        // all four values are zero. In practice that means measuring once per install, then
        // reading the saved copy.
        cdView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (cdImgX == 0 && cdImgY == 0 && cdImgWidht == 0
                                && cdImgHight == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                cdImgX = cdView.getX();
                                cdImgY = cdView.getY();
                            } else {
                                cdImgX = ViewHelper.getX(cdView);
                                cdImgY = ViewHelper.getY(cdView);
                            }
                            cdImgWidht = cdView.getWidth();
                            cdImgHight = cdView.getHeight();

                            SharedPre.savecdViewSize(activity, new float[] {
                                    cdImgX, cdImgY, cdImgWidht, cdImgHight });
                        }
                    }
                });

        bottomView = v.findViewById(R.id.fr_player_bottom);
        // Starts fully transparent. updatePlayerUi later sets its alpha to 1 − offset², so it is
        // opaque only when the panel is collapsed.
        ViewHelper.setAlpha(bottomView, 0.0f);
        bottomView.setVisibility(View.VISIBLE);

        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (bottomViewX == 0 && bottomViewY == 0
                                && bottomViewWidth == 0 && bottomViewHight == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                bottomViewX = bottomView.getX();
                                bottomViewY = bottomView.getY();
                            } else {
                                bottomViewX = ViewHelper.getX(bottomView);
                                bottomViewY = ViewHelper.getY(bottomView);
                            }
                            bottomViewWidth = bottomView.getWidth();
                            bottomViewHight = bottomView.getHeight();
                            SharedPre.saveBottomViewSize(activity,
                                    new float[] { bottomViewX, bottomViewY,
                                            bottomViewWidth, bottomViewHight });
                        }
                    }
                });

        cd_img = (ImageView) v.findViewById(R.id.cd_img);
        cd_img.setImageResource(R.drawable.player_default_bg);
        fp_title = (ScrollForeverTextView) v.findViewById(R.id.fp_title);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) fp_title
                .getLayoutParams();
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With the same example (viewHeight 1700 px, density 3): 850 − 247.5 − 360 (120 dp) gives
        // 242.5, cast to 242 px, placing the title above the CD.
        titleParams.topMargin = (int) ((viewHeight / 2)
                - Util.dpToPx(getResources(), 165) / 2 - Util.dpToPx(
                getResources(), 120));

        fp_title.setLayoutParams(titleParams);
        fp_name = (TextSwitcher) v.findViewById(R.id.fp_name);
        // Each TextSwitcher needs a factory for its two alternating child views. Setting text then
        // fades the old line out and the new one in.
        fp_name.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(18);
                textView.setSingleLine(true);
                textView.setTextColor(getResources().getColor(
                        R.color.primary_textcolor_selector));
                return textView;
            }
        });
        fp_name.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in));
        fp_name.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out));

        fp_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Nothing happens when the list is null or empty. Otherwise the album of the track
                // at VodApp.currentPos is opened, which requires that index to be inside the list.
                tempMusic = MediaUtil.getCurrentMusicDataList();
                if (tempMusic != null && tempMusic.length > 0) {
                    // With style 2 the host is a SpecialGridActivity, which loads the album in
                    // place. Any other style launches that activity with style 2.
                    if (topStyle == 2) {
                        ((SpecialGridActivity) activity)
                                .loadSpDetail(
                                        tempMusic[VodApp.currentPos].getZjId(),
                                        tempMusic[VodApp.currentPos].getZj(),
                                        tempMusic[VodApp.currentPos]
                                                .getCatId());
                    } else {
                        AcMan.startSpecialGridlAc(
                                activity,
                                2, null,
                                tempMusic[VodApp.currentPos].getZjId(),
                                tempMusic[VodApp.currentPos].getZj(),
                                tempMusic[VodApp.currentPos]
                                        .getCatId());
                    }
                }
            }
        });

        fp_desc = (TextSwitcher) v.findViewById(R.id.fp_desc);
        fp_desc.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(12);
                textView.setSingleLine(true);
                textView.setTextColor(getResources().getColor(
                        R.color.second_text_color));
                return textView;
            }
        });
        fp_desc.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in));
        fp_desc.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out));

        // When the engine has no playlist yet, the user's list in VodApp.myMusicDatas becomes the
        // playlist.
        if (MediaUtil.getCurrentPlaylist() == null) {
            MediaUtil.setMediaPlayerList(VodApp.myMusicDatas);
        }

        inflater = activity.getLayoutInflater();

        viewPagerContainer = (RelativeLayout) v.findViewById(R.id.pager_layout);
        // The pager is narrower than its container. Touches on the side margins are forwarded to
        // it so swipes there still turn pages.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return coverFlow.dispatchTouchEvent(arg1);
            }
        });
        coverFlow = (MyViewPager) v.findViewById(R.id.fancyCoverFlow);
        RelativeLayout.LayoutParams coverFlowParams = (RelativeLayout.LayoutParams) coverFlow
                .getLayoutParams();
        // Example with a 1080 px wide screen and 135 dp = 405 px: the first step gives 337. The
        // second subtracts (1080 − 810) / 4 = 67.5, leaving 269 px on each side.
        int horizontalMargin = (int) ((Tools.getScreenInfo(activity)
                .getWidth() - Util.dpToPx(getResources(), 135)) / 2);
        horizontalMargin = (int) (horizontalMargin - ((Tools.getScreenInfo(
                activity).getWidth() - Util.dpToPx(getResources(), 135) * 2) / 4));
        coverFlowParams.leftMargin = horizontalMargin;
        coverFlowParams.rightMargin = horizontalMargin;
        coverFlow.setLayoutParams(coverFlowParams);

        coverFlow.setTransitionEffect(MyViewPager.TransitionEffect.ZoomIn);

        coverFlow.setOnPageChangeListener(new MyOnPageChangeListener());
        // Two seconds after setup, the sliding panel is collapsed if it is open.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(activity.mLayout.isPanelExpanded()){
                    activity.mLayout.collapsePanel();
                }
            }
            
        } ,2000);
    }

    /**
     * Called with the panel's slide offset, from 0 when collapsed to 1 when fully open. The cached
     * CD and bottom-bar sizes must be non-zero before this runs, since they are used as divisors.
     */
    public void updatePlayerUi(View panel, float slideOffset) {
        if (slideOffset == 0 && fp_title != null) {
            fp_title.setVisibility(View.GONE);
        } else {
            fp_title.setVisibility(View.VISIBLE);
        }
        // The pager receives the offset so its own page effect can follow the slide.
        if (coverFlow != null) {
            coverFlow.setOff(slideOffset);
        } else {
            cd_img.setVisibility(View.VISIBLE);
        }
        // Only when fully open are the pager and the hidden CD and bottom bar shown. At any
        // smaller offset the small CD and bottom bar are shown instead.
        if (slideOffset == 1.0f) {
            coverFlow.setVisibility(View.VISIBLE);
            cd_img.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        } else {
            if (coverFlow != null) {
                coverFlow.setVisibility(View.GONE);
            }
            cd_img.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Both branches call ViewHelper, which applies alpha on any API level.
                ViewHelper.setAlpha(bottomView, 1.0f - slideOffset * slideOffset);
            } else {
                ViewHelper.setAlpha(bottomView, 1.0f - slideOffset * slideOffset);
            }
        }

        // Text, buttons and the seek bar fade in by the square of the offset, while the bottom bar
        // uses the complement. At offset 0.5 they sit at 0.25 and the bottom bar at 0.75.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fp_title.setAlpha(slideOffset * slideOffset);
            durView.setAlpha(slideOffset * slideOffset);
            fp_name.setAlpha(slideOffset * slideOffset);
            fp_desc.setAlpha(slideOffset * slideOffset);
            buttons.setAlpha(slideOffset * slideOffset);

        } else {
            ViewHelper.setAlpha(fp_title, slideOffset * slideOffset);
            ViewHelper.setAlpha(durView, slideOffset * slideOffset);

            ViewHelper.setAlpha(fp_name, slideOffset * slideOffset);
            ViewHelper.setAlpha(fp_desc, slideOffset * slideOffset);
            ViewHelper.setAlpha(buttons, slideOffset * slideOffset);

        }

        // CD位移与缩放动画
        if (slideOffset >= 0 && slideOffset <= 1) {

            // At offset 1 the translation is zero. At offset 0 the CD moves up and left by its own
            // position plus 52.5 dp, so it ends up near the top-left corner of the collapsed bar.
            float imgTx = -(1 - slideOffset)
                    * (cdImgX + Util.dpToPx((getResources()), 52.5f));
            float imgTy = -(1 - slideOffset)
                    * (cdImgY + Util.dpToPx((getResources()), 52.5f));
            // The scale runs from 55 dp divided by the CD size at offset 0 up to 1 at offset 1. A
            // 165 dp CD goes from 0.33 to 0.67 at offset 0.5.
            float imgSx = slideOffset + (1 - slideOffset)
                    * Util.dpToPx((getResources()), 55) / cdImgWidht;
            float imgSy = slideOffset + (1 - slideOffset)
                    * Util.dpToPx((getResources()), 55) / cdImgHight;

            // Unlike the CD, the bottom bar's X shift does not reach zero at offset 1, but the bar
            // is gone at that point. Its scale runs from (width − 100 dp) / width up to 1 and is
            // applied to both axes.
            float bottomTx = bottomViewX + (1 - slideOffset)
                    * Util.dpToPx(getResources(), 60);
            float bottomTy = -(1 - slideOffset) * bottomViewY;
            float bottomSx = slideOffset
                    + (1 - slideOffset)
                    * (bottomViewWidth - Util.dpToPx(getResources(), 100))
                    / bottomViewWidth;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cdView.setTranslationX(imgTx);
                cdView.setTranslationY(imgTy);
                cdView.setScaleX(imgSx);
                cdView.setScaleY(imgSy);

                bottomView.setTranslationX(bottomTx);
                bottomView.setTranslationY(bottomTy);
                bottomView.setScaleX(bottomSx);
                bottomView.setScaleY(bottomSx);
            } else {
                ViewHelper.setTranslationX(cdView, imgTx);
                ViewHelper.setTranslationY(cdView, imgTy);
                ViewHelper.setScaleX(cdView, imgSx);
                ViewHelper.setScaleY(cdView, imgSy);

                ViewHelper.setTranslationX(bottomView, bottomTx);
                ViewHelper.setTranslationY(bottomView, bottomTy);
                ViewHelper.setScaleX(bottomView, bottomSx);
                ViewHelper.setScaleY(bottomView, bottomSx);
            }
        }
    }

    /**
     * Period in milliseconds of mLoadingTask.
     */
    public static final int LOADING_DELAY = 300;
    /**
     * Shared scratch fields that each instantiateItem call overwrites. The adapter returns the
     * view it just built, so pages don't share them afterwards.
     */
    private View view;
    private ImageView imageView;

    @Override
    public void onClick(View v) {
        // Subscribing needs a logged-in user. The request is signed with an MD5 of a fixed prefix,
        // the user id ("-1" when none is stored) and the album id of the engine's selected track,
        // and it passes the current subscription state.
        if (v == subscribeBtn) {
            if (AcMan.hasLogin(activity)) {
                String uId = "-1";
                if (SharedPre.getUserId(activity) == null) {
                    uId = "-1";
                } else {
                    uId = SharedPre.getUserId(activity);
                }
                zjId = getPlayerEngine().getPlaylist().getSelectedTrack()
                        .getZjId();
                String vk = "SIGN_SALT_PLACEHOLDER" + uId + zjId;
                NetUtil.subcribe(activity, Tools.hasSub(zjId),
                        new Parmas("uId", uId), new Parmas("zjId",
                                zjId), new Parmas("v",
                                Tools.MD5(vk)));
            }
        } else if (v == shareBtn) {

            onekeyShare = Tools.initShare(getActivity());
            onekeyShare.show(getActivity());
        } else if (v == moreBtn) {
            // The download button adds the current track to the download queue. On a mobile data
            // connection the user must confirm first, and cancelling does nothing.
            musicData = MediaUtil.getCurrentMusicData();
            if (musicData != null) {
                if (Tools.is3G(activity)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.dialog_tip_title))
                            .setMessage(
                                    "您当前使用的是2G/3G/4G网络，确定要下载吗?")
                            .setPositiveButton(
                                    "确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface arg0, int arg1) {
                                            DownloadHelper
                                                    .addDownloadTask(
                                                            activity,
                                                            musicData,
                                                            true, true);
                                        }
                                    })
                            .setNegativeButton(
                                    "取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface arg0, int arg1) {
                                        }
                                    }).show();
                } else {
                    DownloadHelper.addDownloadTask(activity,
                            musicData, true, true);
                }
            }
        } else if (v == playBtn || v == minPlayBtn) {
            // Play and pause taps are not applied at once. Each tap removes any pending PLAY and
            // posts a new one 200 ms out, so a double tap within that window toggles only once.
            Message msg = new Message();
            msg.what = PLAY;
            switchHandler.removeMessages(msg.what);
            switchHandler.sendMessageDelayed(msg, 200);
        } else if (v == pre_btn) {
            // The analytics event names the track being left, and it is sent only when a selected
            // track with a title exists.
            if (getPlayerEngine().getPlaylist() != null
                    && getPlayerEngine().getPlaylist().getSelectedTrack() != null
                    && getPlayerEngine().getPlaylist().getSelectedTrack()
                            .getTitle() != null) {
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("音频", getPlayerEngine().getPlaylist()
                        .getSelectedTrack().getTitle());
                MobclickAgent.onEvent(activity, "bfq_pre", map_value);
            }
            // The actual move is a "prev" broadcast sent after DELAY_PLAY, and repeated taps
            // within a second collapse into one.
            Message msg = new Message();
            msg.what = PRE;
            switchHandler.removeMessages(msg.what);
            switchHandler.sendMessageDelayed(msg, DELAY_PLAY);
        } else if (v == next_btn) {
            if (getPlayerEngine().getPlaylist() != null
                    && getPlayerEngine().getPlaylist().getSelectedTrack() != null) {
                // Unlike the previous button, this path does not check the title for null before
                // adding it to the map.
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("音频", getPlayerEngine().getPlaylist()
                        .getSelectedTrack().getTitle());
                MobclickAgent.onEvent(activity, "bfq_next", map_value);
            }
            Message msg = new Message();
            msg.what = NEXT;
            switchHandler.removeMessages(msg.what);
            switchHandler.sendMessageDelayed(msg, DELAY_PLAY);
        }
    }

    /**
     * Message codes for switchHandler. Each is distinct, so removeMessages on one kind never
     * cancels another.
     */
    private static final int NEXT = 320;
    private static final int PRE = 304;
    private static final int PLAY = 336;
    private static final int SWITCHSONG = 288;
    private static final int PAGESWITCH = 272;

    /**
     * Runs on the main thread and carries out the delayed requests posted by taps, swipes and
     * broadcasts.
     */
    private Handler switchHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // SWITCHSONG and PAGESWITCH do the same work. The engine is skipped to arg1, the index
            // saved when the message was posted, while the selection uses the current
            // VodApp.currentPos. Nothing is skipped if the playlist is null or shorter than that
            // index.
            if (msg.what == SWITCHSONG || msg.what == PAGESWITCH) {
                if (getPlayerEngine() == null) {
                    return;
                }
                Intent intent = new Intent("updata.ui");
                activity.sendBroadcast(intent);
                updateMusicInfo(VodApp.currentPos);
                if (getPlayerEngine().getPlaylist() != null
                        && getPlayerEngine().getPlaylist().size() > VodApp.currentPos) {
                    getPlayerEngine().getPlaylist().select(VodApp.currentPos);
                    int pos = msg.arg1;
                    getPlayerEngine().skipTo(pos);

                }
            } else if (msg.what == PRE) {
                // The "prev" and "next" actions are not in this fragment's filter, so another
                // receiver must move the track.
                Intent intent = new Intent("prev");
                activity.sendBroadcast(intent);
            } else if (msg.what == NEXT) {
                Intent intent = new Intent("next");
                activity.sendBroadcast(intent);
            } else if (msg.what == PLAY) {
                // PLAY toggles playback. When the engine is playing it pauses, sets isPause and
                // announces PLAYER_PAUSE.
                if (getPlayerEngine().isPlaying()) {
                    if (getPlayerEngine().getPlaylist() != null
                            && getPlayerEngine().getPlaylist().getSelectedTrack() != null
                            && getPlayerEngine().getPlaylist()
                                    .getSelectedTrack().getTitle() != null) {
                        Map<String, String> map_value = new HashMap<String, String>();
                        map_value.put("音频", getPlayerEngine().getPlaylist()
                                .getSelectedTrack().getTitle());
                        MobclickAgent.onEvent(activity, "bfq_pause", map_value);
                    }
                    getPlayerEngine().pause();
                    VodApp.isPause = true;
                    Intent intent = new Intent("com.elritia.void.PLAYER_PAUSE");
                    activity.sendBroadcast(intent);

                } else {
                    if (getPlayerEngine().getPlaylist() != null
                            && getPlayerEngine().getPlaylist().getSelectedTrack() != null) {
                        Map<String, String> map_value = new HashMap<String, String>();
                        map_value.put("音频", getPlayerEngine().getPlaylist()
                                .getSelectedTrack().getTitle());
                        MobclickAgent.onEvent(activity, "bfq_play", map_value);
                    }

                    // A tap while the engine is still preparing cancels the load instead of
                    // playing.
                    if (getPlayerEngine().isPreparing()) {
                        timeDotView.resetLoadingIndex();
                        getPlayerEngine().stop();
                    } else {
                        // If the user swiped while paused, the shown page differs from the
                        // engine's selection. In that case the tap skips to the shown track
                        // instead of resuming the old one.
                        if (VodApp.currentPos == getPlayerEngine().getPlaylist()
                                .getSelectedIndex()) {
                            getPlayerEngine().play();
                        } else {
                            getPlayerEngine().skipTo(VodApp.currentPos);
                        }
                        VodApp.isPause = false;
                        Intent intent = new Intent("com.elritia.void.PLAYER_PLAY");
                        activity.sendBroadcast(intent);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Stores the drawer callback for the host.
     */
    public void setDrawerListener(DrawLister drawLister) {
        this.drawLister = drawLister;
    }

    DrawLister drawLister;

    public interface DrawLister {
        public void openLeftDrawer();
        public void closeDrawer();
    }
    
    /**
     * Also attaches this fragment as a touch listener on its root. Unless topStyle is 1, it resets
     * the panel to the collapsed look at offset 0 and collapses it. With no activity it returns
     * before calling super.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(this);
        if (topStyle != 1) {
            if(activity==null){
                return;
            }
            if (activity.mainPlayerFragment != null) {
                activity.mainPlayerFragment.updatePlayerUi(null, 0);
            }
            activity.mLayout.collapsePanel();
        }
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Reacts to cover swipes and turns a settled page into a track switch.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Image loading is paused while the user drags and resumed at rest, which keeps
            // scrolling smooth.
            if (state == ViewPager.SCROLL_STATE_IDLE) {// 静止
                ImageLoader.getInstance().resume();
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {// 正在滑动
                ImageLoader.getInstance().pause();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // The first selected page after creation always refreshes the text, even when it
            // equals currentPos and the switch below is skipped.
            if (isNewFragment) {
                updateMusicInfo(position);
                isNewFragment = false;
            }
            // The direction is judged against the old currentPos before it is overwritten: a lower
            // position counts as "previous", a higher one as "next".
            if (getPlayerEngine().getPlaylist() != null
                    && getPlayerEngine().getPlaylist().getSelectedTrack() != null
                    && getPlayerEngine().getPlaylist().getSelectedTrack()
                            .getTitle() != null) {
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("音频", getPlayerEngine().getPlaylist()
                        .getSelectedTrack().getTitle());
                if (VodApp.currentPos > position) {
                    MobclickAgent.onEvent(activity, "bfq_pre", map_value);
                } else if (VodApp.currentPos < position) {
                    MobclickAgent.onEvent(activity, "bfq_next", map_value);
                }
            }

            // Paging is triggered only when moving forward through a list of at least 30 entries
            // and only at size − 5. With 30 tracks, landing on index 25 from index 24 fetches
            // more.
            if (VodApp.myMusicDatas.size() >= 30
                    && position == VodApp.myMusicDatas.size() - 5) {
                if (position > VodApp.currentPos) {
                    if (VodApp.isMyMusic) {
                        loadMoreData();
                    }
                }
            }
            // Re-selecting the current page does nothing. Otherwise the shown track, the text and
            // the selection change at once. The engine switch is posted DELAY_PLAY later, and only
            // while not paused, so a fast run of swipes starts only the last page.
            if (position != VodApp.currentPos) {
                VodApp.currentPos = position;
                if (MediaUtil.getCurrentMusicDataList() != null
                        && MediaUtil.getCurrentMusicDataListLength() > 0) {
                    updateMusicInfo(VodApp.currentPos);
                    System.out.println("======"
                            + (MediaUtil.getCurrentMusicDataList() != null && MediaUtil
                                    .getCurrentMusicDataList().length > position));
                    getPlayerEngine().getPlaylist().select(VodApp.currentPos);

                    if (MediaUtil.getCurrentMusicDataList() != null
                            && MediaUtil.getCurrentMusicDataList().length > position) {
                        Intent i = new Intent("updata.ui");
                        i.putExtra("playlistEntry",
                                MediaUtil.getCurrentMusicDataList()[position]);
                        activity.sendBroadcast(i);
                    }
                    if (!VodApp.isPause) {
                        Message msg = new Message();
                        msg.what = PAGESWITCH;
                        switchHandler.removeMessages(msg.what);
                        msg.arg1 = VodApp.currentPos;
                        switchHandler.sendMessageDelayed(msg, DELAY_PLAY);
                    }
                }
            }
        }
    }

    /**
     * Builds one cover page per track in the current list.
     */
    class MyPagerAdapter extends PagerAdapter {

        // The list may grow before the pager is told (a pushed track, the next page): the pager
        // sees the new length only with notifyDataSetChanged, as ViewPager requires.
        private int count = MediaUtil.getCurrentMusicDataListLength();

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void notifyDataSetChanged() {
            // Re-reads the list length here so that getCount changes only together with this
            // notification.
            count = MediaUtil.getCurrentMusicDataListLength();
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new view whose id is its position. Its cover loads only when the
            // position is still inside the list.
            view = null;
            view = inflater.inflate(R.layout.item_view, null);
            view.setId(position);
            imageView = (ImageView) view.findViewById(R.id.vc_image);
            if (MediaUtil.getCurrentMusicDataListLength() > position) {
                ImageLoader.getInstance().displayImage(
                        MediaUtil.getCurrentMusicDataList()[position]
                                .getZjImg(), imageView, options,
                        animateFirstListener);
            }

            // position / length is 0 for every position below the length, so each new page is
            // inserted as the first child. Nothing is added when the list is empty.
            if (MediaUtil.getCurrentMusicDataListLength() > 0) {
                container.addView(view, position
                        / MediaUtil.getCurrentMusicDataListLength());
            }

            // Pages use a hardware layer for their animated transforms. Any page other than the
            // current one starts at 60% size so the centre cover stands out.
            manageLayer(view, true);
            if (position != VodApp.currentPos) {
                ViewHelper.setScaleX(view, 0.6f);
                ViewHelper.setScaleY(view, 0.6f);
            }

            // Registers the page with the pager under its position, and destroyItem clears the
            // same slot when the page goes.
            coverFlow.setObjectForPosition(view, position);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
            coverFlow.setObjectForPosition(null, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                Object object) {
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Returning false leaves every touch to the views beneath.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private static final boolean API_11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Switches the view's hardware layer on or off (API 11 and above only).
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void manageLayer(View v, boolean enableHardware) {
        if (!API_11)
            return;
        final int layerType = enableHardware ? View.LAYER_TYPE_HARDWARE
                : View.LAYER_TYPE_NONE;

        if (layerType != v.getLayerType()) {
            v.setLayerType(layerType, null);
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI loads. Later loads of the same
     * URI, such as cache hits, appear at once.
     */
    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * Static and synchronized, so one list is shared by all pages and fragments and survives
         * for the life of the process. It grows by one entry per distinct URI.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Fills the title, name, source, subscribe icon and CD image from the track at pos. Nothing
     * changes when the list is null or too short.
     */
    private void updateMusicInfo(int pos) {
        if (MediaUtil.getCurrentMusicDataList() != null
                && MediaUtil.getCurrentMusicDataListLength() > pos) {
            MusicData temp = (MediaUtil.getCurrentMusicDataList()[pos]);
            // String.valueOf turns a null album or title into the text "null" instead of throwing.
            fp_title.setText(String.valueOf(temp.getZj()).trim());
            fp_name.setText(Tools.replaceBlank(String.valueOf(temp.getTitle())));
            // The source line is updated only for a non-empty value other than the literal "null",
            // so otherwise the previous track's source stays on screen.
            if (temp != null
                    && temp.getSrc() != null
                    && !temp.getSrc().equals("")
                    && !temp.getSrc().equals("null")) {
                fp_desc.setText("来源:"
                        + (temp.getSrc() != null ? temp.getSrc() : ""));
            }
            subscribeBtn.setImageResource(!Tools
                    .hasSub(temp.getZjId()) ? R.drawable.ic_fp_sub
                    : R.drawable.ic_fp_has_subscribe);
            ImageLoader.getInstance().displayImage(temp.getZjImg(),
                    cd_img, options, animateFirstListener);
        }
    }

    /**
     * Marks the panel as in front, installs the engine listener and registers the receiver for
     * every action handled above, then rebuilds the UI from the shared state.
     */
    @Override
    public void onResume() {
        super.onResume();
        VodApp.isPagerBackground = false;
        VodApp.getInstance().setPlayerEngineListener(mPlayerEngineListener);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.elritia.vod.subscribe");

        intentFilter.addAction("com.elritia.vod.PRE");
        intentFilter.addAction("com.elritia.vod.NEXT");
        intentFilter.addAction("com.elritia.vod.SWITCH_PAGE");
        intentFilter.addAction("com.elritia.vod.TotalDuration");
        intentFilter.addAction("com.elritia.vod.start");
        intentFilter.addAction("com.elritia.vod.pause");
        intentFilter.addAction("com.elritia.void.stop");
        intentFilter.addAction("com.elritia.vod.TrackProgress");
        intentFilter.addAction("com.elritia.void.TrackChanged");

        // Only this app's own broadcasts reach the receiver.
        Tools.registerOwnReceiver(activity, broadcastReceiver, intentFilter);
        resumeUi();
        MobclickAgent.onPageStart(TAG); // 统计页面
    }

    /**
     * Rebuilds the pager with a new adapter so its count matches the current list. Keeping 2 pages
     * on each side keeps neighbouring covers alive for the zoom effect.
     */
    public void resumeUi() {

        subscribeBtn.setImageResource(!Tools
                .hasSub(zjId) ? R.drawable.ic_fp_sub
                : R.drawable.ic_fp_has_subscribe);
        adapter = null;
        coverFlow.setOffscreenPageLimit(2);
        adapter = new MyPagerAdapter();
        coverFlow.setAdapter(adapter);
        System.out.println("===========" + VodApp.currentPos);
        coverFlow.setCurrentItem(VodApp.currentPos);
        adapter.notifyDataSetChanged();
        // The play buttons are set from the engine's current state because broadcasts sent while
        // paused were missed.
        if (getPlayerEngine() != null) {
            boolean isPlaying = getPlayerEngine().isPlaying();
            if (isPlaying) {
                mHandler.removeCallbacks(mLoadingTask);
                playBtn.setBackgroundResource(R.color.white_transparent);
                minPlayBtn.setImageResource(R.drawable.ic_s_pause);
            } else {
                playBtn.setBackgroundResource(R.drawable.ic_media_play);
                minPlayBtn.setImageResource(R.drawable.ic_s_play);
            }
        }
        // Same steps as updateMusicInfo for VodApp.currentPos, with the subscribe condition
        // written the other way round but giving the same icon.
        if (MediaUtil.getCurrentMusicDataList() != null
                && MediaUtil.getCurrentMusicDataListLength() > VodApp.currentPos) {
            MusicData temp = (MediaUtil.getCurrentMusicDataList()[VodApp.currentPos]);
            fp_title.setText(String.valueOf(temp.getZj()).trim());
            fp_name.setText(Tools.replaceBlank(String.valueOf(temp.getTitle())));
            if (temp != null
                    && temp.getSrc() != null
                    && !temp.getSrc().equals("")
                    && !temp.getSrc().equals("null")) {
                fp_desc.setText("来源:"
                        + (temp.getSrc() != null ? temp.getSrc() : ""));
            }
            subscribeBtn.setImageResource(Tools
                    .hasSub(temp.getZjId()) ? R.drawable.ic_fp_has_subscribe
                    : R.drawable.ic_fp_sub);
            ImageLoader.getInstance().displayImage(temp.getZjImg(),
                    cd_img, options, animateFirstListener);
        }
        // The duration is re-read from the engine because TotalDuration broadcasts are missed
        // while the receiver is unregistered.
        MainPlayerFragment.mDur = getPlayerEngine()
                .getDuration();
    }

    /**
     * Main-thread handler used only for the repeating loading task.
     */
    private Handler mHandler = new Handler();
    /**
     * Reposts itself every LOADING_DELAY ms until removeCallbacks stops it. Start, stop, a track
     * change and onDestroy all remove it.
     */
    private Runnable mLoadingTask = new Runnable() {
        public void run() {
            timeDotView.setLoading(false);
            mHandler.postDelayed(this, LOADING_DELAY);
        }
    };

    /**
     * Same path as tapping play: the toggle runs 200 ms later, and it pauses if the engine is
     * already playing.
     */
    public void autoPlay() {
        Message msg = new Message();
        msg.what = PLAY;
        switchHandler.removeMessages(msg.what);
        switchHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * The receiver is unregistered here, so the widgets miss broadcasts until onResume.
     * isPagerBackground lets onTrackChanged take over paging meanwhile. The image memory cache is
     * dropped as well.
     */
    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().clearMemoryCache();
        VodApp.isPagerBackground = true;
        intentFilter = null;
        if (broadcastReceiver != null && activity != null) {
            activity.unregisterReceiver(broadcastReceiver);
        }

        MobclickAgent.onPageEnd(TAG); // 统计页面
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mLoadingTask);
    }

    /**
     * Fetches the next page of the user's list on a new thread, appends it to VodApp.myMusicDatas
     * and rebuilds the engine playlist on the UI thread.
     */
    private void loadMoreData() {
        new Thread(new Runnable() {
            public void run() {
                // Only the call that flips the flag from true to false does any work. Overlapping
                // calls return at once.
                if (isLoadFinished.compareAndSet(true, false)) {
                    // The page is advanced before the request and rolled back only on a JSON parse
                    // error.
                    VodApp.page++;

                    String uId = "-1";
                    if (SharedPre.getUserId(activity) == null) {
                        uId = "-1";
                    } else {
                        uId = SharedPre.getUserId(activity);
                    }
                    // The signature is an MD5 of a fixed prefix, the user id, the page number and
                    // a fixed suffix, and it is sent as "v".
                    String v = "SIGN_SALT_PLACEHOLDER" + uId + VodApp.page + "302";
                    String res = new HttpCon().getHttpPostReponse(
                            "http://api.example/wv.do?m=index", new Parmas("uId", uId),
                            new Parmas("page", VodApp.page + ""),
                            new Parmas("size", "30"),
                            new Parmas("type", "2"), new Parmas("v",
                                    Tools.MD5(v)));
                    ArrayList<MusicData> temp = new ArrayList<MusicData>();
                    if (res != null) {
                        try {
                            // The response nests the list: the outer "data" holds a JSON object
                            // whose own "data" is the array parsed into MusicData.
                            String data = new JSONObject(res)
                                    .getString("data");
                            if (data != null) {
                                temp = (ArrayList<MusicData>) JSONArray
                                        .parseArray(
                                                new JSONObject(data)
                                                        .getString("data"),
                                                MusicData.class);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            VodApp.page--;
                        }
                        // New tracks are appended after the existing ones, so existing indices and
                        // VodApp.currentPos stay valid.
                        if (temp != null)
                            for (MusicData m : temp)
                                VodApp.myMusicDatas.add(m);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The engine playlist is replaced by one built from the whole
                                // grown list. The adapter is notified so its count picks up the
                                // new length.
                                VodApp.getInstance()
                                        .getPlayerEngineInterface()
                                        .openPlaylist(new Playlist(VodApp.myMusicDatas));
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                    // Reset whether or not the response was usable, so a later call can try again.
                    isLoadFinished.set(true);
                }
            }
        }).start();
    }
}
