/*
 * Shows a two-column grid of recommended items that the caller passes in through the fragment
 * arguments, each cell drawn as a square of the given height. Tapping an item's image flips that
 * item's state between "0" and "1" and redraws the grid, so a selected badge appears or
 * disappears. getSelectIds later reads those states back and joins the ids of the items marked
 * "1". The root view is created once and reused whenever the fragment's view is rebuilt.
 */
package com.elritia.vod.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.entity.RecommandData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RecommandFragment extends BaseFragment  implements View.OnTouchListener {

	private View rootView;
	private List<RecommandData> recommandDatas;
	private GridView gridView;
	private LayoutInflater inflater;
	private static final String TAG = RecommandFragment.class.getSimpleName();
	/**
	 * Side length in pixels of each square cell. onCreate overwrites it, and it becomes -1 when
	 * there are no arguments; layout params read -1 as MATCH_PARENT.
	 */
	private int viewItemHeight = 100;

	
	/**
	 * Stores the list and height in the argument bundle so they survive recreation; the cast
	 * throws ClassCastException unless the list really is an ArrayList.
	 */
	public static RecommandFragment newInstance(List<RecommandData> list,int height) {
		RecommandFragment f = new RecommandFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("list", (ArrayList) list);
		args.putInt("height", height);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt returns 0 when the bundle exists but has no "height" key.
		viewItemHeight = getArguments() != null ? getArguments().getInt("height")
				: -1;
		Bundle b = getArguments();
		if (b != null)
			recommandDatas = b.getParcelableArrayList("list");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and wired only once; later calls hand back the same rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.two_colum_gridview, container, false);
			// Kept for ImageAdapter.getView, which inflates its cells with it.
			this.inflater = inflater;
			gridView = (GridView) rootView.findViewById(R.id.gridView);
			gridView.setAdapter(new ImageAdapter(getActivity()));
		}
		// A view can have only one parent, so the cached root is detached from its old container
		// first; adding it again would otherwise throw IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch that reaches the root view itself, so such touches are not passed
		// on to the root's ancestors.
		return true;
	}

	
	private class ImageAdapter extends BaseAdapter {
		    private final Context mContext;
		    private int mItemHeight = 0;
		    private int mNumColumns = 0;
		    private android.widget.AbsListView.LayoutParams  mImageViewLayoutParams;
		    
	        private  RelativeLayout.LayoutParams p;
	        public ImageAdapter(Context c) {
	            mContext = c;
	            // The same params object is given to every cell, making each one viewItemHeight by
	            // viewItemHeight.
	            mImageViewLayoutParams = new AbsListView.LayoutParams(viewItemHeight, viewItemHeight);
		    }
		    @Override
	        public int getCount() {
	            return (recommandDatas!=null)?recommandDatas.size():0;
	        }
		    @Override
	        public Object getItem(int position) {
		    	return recommandDatas!=null && recommandDatas.size()>position && position < mNumColumns?null:recommandDatas.get(position);
	        }
		    @Override
	        public long getItemId(int position) {
	        	long itemId = 0; 
	        	if(recommandDatas!=null && recommandDatas.size()>position && position < mNumColumns){
					itemId = 0L;
				}else{
					itemId = position;
				}
	            return itemId;
	        }
		    @Override
		    public boolean hasStableIds() {
		        return true;
		    }
		    
		    @Override
	        public View getView(final int position, View view, ViewGroup container) {
		    	
	            if (view == null) {
	            	// holder is the shared outer field, reassigned on every getView call rather
	            	// than held per call.
	            	holder = new ViewHolder();
	            	view = inflater.inflate(R.layout.like_item, null);
	            	view.setTag(holder);
	            } else {
	            	holder = (ViewHolder) view.getTag();
	            }
	    		view.setLayoutParams(mImageViewLayoutParams);

	    		holder.like_item_image = (ImageView)view.findViewById(R.id.like_item_image);
	    		// The position travels in the tag, so the click handler acts on whatever row this
	    		// recycled view currently shows.
	    		holder.like_item_image.setTag(position);
	    		holder.like_item_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 try  {
							int row = Integer.parseInt(v.getTag().toString());
							// Null or "0" becomes "1", anything else becomes "0";
							// notifyDataSetChanged then reruns getView, which updates the badge.
							recommandDatas.get(row).setState(recommandDatas.get(row).getState() ==null  || recommandDatas.get(row).getState().equals("0")?"1":"0");
							notifyDataSetChanged();
						}catch (Exception e) {
							
						}
					}
				});
	    		holder.nameTv = (TextView)view.findViewById(R.id.like_item_name);
	    		holder.nameTv.setText(recommandDatas.get(position).getTitle());
	    		holder.imageView = (ImageView)view.findViewById(R.id.like_item_state);
	    		holder.imageView.setBackgroundResource(R.drawable.btn_selected);
	    		// The badge is visible only when the state is non-null and not "0".
	    		holder.imageView.setVisibility(recommandDatas.get(position).getState() ==null  || recommandDatas.get(position).getState().equals("0")?View.GONE:View.VISIBLE);
	    		
	    		 // The cast assumes the image sits inside a RelativeLayout in like_item.
	    		 p = (android.widget.RelativeLayout.LayoutParams) holder.like_item_image.getLayoutParams();
	    		 p.width = viewItemHeight;
	    		 p.height = viewItemHeight;
	    		 holder.like_item_image.setLayoutParams(p);
				 ImageLoader.getInstance().displayImage(recommandDatas.get(position).getImg(), holder.like_item_image,options);
	            return view;

	        }
	    } 

	    
	    ViewHolder holder;
    		class ViewHolder {
	            ImageView like_item_image;
	            TextView nameTv;
	            ImageView imageView = null;
	    }
	    
		// 取得选中的id串
		public String getSelectIds() {
			String zjIds = "";
			for (int i = 0; i < recommandDatas.size(); i++) {
				if (recommandDatas.get(i).getState() != null && recommandDatas.get(i).getState().equals("1")) {
					zjIds = zjIds +  recommandDatas.get(i).getId() + "_";
				}
			}
			return zjIds;
		}
    
		@Override
		public void onPause() {
			super.onPause();
			// Frees the image loader's memory cache whenever the page leaves the foreground.
			ImageLoader.getInstance().clearMemoryCache();
			MobclickAgent.onPageEnd(TAG);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Paired with onPageEnd in onPause under the same TAG, so analytics can time each
			// visit.
			MobclickAgent.onPageStart(TAG);
		}
    
}
