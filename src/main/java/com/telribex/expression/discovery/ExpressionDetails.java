/*
 * An Android screen for one expression package: it fetches the package's details from the server,
 * shows its counts, and shows its items in a grid that grows by one page on each pull-up. It also
 * handles like and dislike, download and back navigation. Every request goes through
 * AsyncTaskUtils with a flag, and the reply comes back to TaskCompleted, which uses that flag to
 * pick the handler. The handlers share edd, the parsed details whose item list also backs the grid
 * adapter, and page and status, which let a failed pull-up roll its page back. Paging, liking and
 * downloading all check edd for null and ask for the details again until a details reply has
 * arrived.
 */
package com.telribex.expression.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.adapter.ExpressionDetailsAdapter;
import com.telribex.expression.category.CategoryDetails;
import com.telribex.expression.data.ExpressionDetailsData;
import com.telribex.expression.dialogfragment.ShareDialogFragment;
import com.telribex.expression.interfaces.IDownload;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.personal.UsingTips;
import com.telribex.expression.search.SearchResult;
import com.telribex.expression.utils.AsyncTaskUtils;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.Download;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.ImageLoaderUtils;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionDetails extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted
{
	private static final String TAG = "ExpressionDetails";
	
	private CustomProgressDialog cpd;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ImageView ivPackageImg; 
	private TextView tvTitle,tvTip;
	private TextView tvPackageName,tvDownloadTimes,tvLikeNumbers,tvPageNumbers,tvDownload,tvILike;
	private LinearLayout llDownload;
	private ScrollGridView sgv;

	
	/**
	 * Launch extras: the code reads "id" (parsed with Integer.valueOf, so it must hold digits),
	 * "name", "url" and "flag".
	 */
	private Bundle bundle;
	/**
	 * 1-based page number sent with every details request; only a pull-up raises it and only
	 * pageDecrease lowers it.
	 */
	private int page=1;
	/**
	 * Null until a details reply with code "0" and a data object arrives; its item list is the
	 * same list the adapter shows.
	 */
	private ExpressionDetailsData edd;
	private ExpressionDetailsAdapter eda;
	// 0: normal, 2: loading more by pulling up
	private int status=0;
	/**
	 * Set from the details reply and flipped on each successful like or dislike; it picks which of
	 * the two requests the like button sends.
	 */
	private boolean isLike = false;
	/**
	 * Fetched on the first successful like or dislike and kept after that.
	 */
	private MainActivity ma;
	
	/**
	 * The progress dialog is shown before the first request so that TaskCompleted can close it
	 * when the reply comes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
 {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expression_details);	
		bundle = getIntent().getExtras();
		initViews();
		setListeners();
		cpd=new CustomProgressDialog();
		cpd.show(getSupportFragmentManager(), "progress");
		requestServer(0);
	}
	
	/**
	 * Fills the header from the launch extras alone, so the title, name and image show before any
	 * reply; it needs bundle, so onCreate sets bundle first.
	 */
	private void initViews()
	{
		mPullRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.ptrsv_expression_details);
		
		tvTitle=(TextView) findViewById(R.id.tv_expression_details_title);
		tvTip=(TextView) findViewById(R.id.tv_expression_details_tip);
		tvTitle.setText(bundle.getString("name"));
		ivPackageImg=(ImageView) findViewById(R.id.iv_expression_details_package_img);
		tvPackageName=(TextView) findViewById(R.id.tv_expression_details_package_name);
		tvDownloadTimes=(TextView) findViewById(R.id.tv_expression_details_download_times);
		tvLikeNumbers=(TextView) findViewById(R.id.tv_expression_details_like_numbers);
		tvPageNumbers=(TextView) findViewById(R.id.tv_expression_details_page_numbers);
		tvDownload=(TextView) findViewById(R.id.tv_expression_details_download);
		llDownload=(LinearLayout) findViewById(R.id.ll_expression_details_download);
		tvILike=(TextView) findViewById(R.id.tv_expression_details_i_like);
		
		ImageLoaderUtils ilu=new ImageLoaderUtils(this);
		ilu.displayImage(bundle.getString("url"),ivPackageImg,-1);
		tvPackageName.setText(bundle.getString("name"));
		sgv=(ScrollGridView) findViewById(R.id.sgv_expression_details);
	}
	
	/**
	 * Uses sgv and mPullRefreshScrollView, so it must run after initViews.
	 */
	private void setListeners()
	{
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ShareDialogFragment sdf=new ShareDialogFragment();
				Bundle bundle =new Bundle();
				// The grid position indexes edd's item list, which getMore extends in place, so
				// positions stay aligned after more pages are loaded.
				bundle.putString("url", edd.getItems().get(position).get("url").toString());
				sdf.setArguments(bundle);
				sdf.show(getSupportFragmentManager(), "share");
			}
		});
		
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				// The page is increased before sending. If no new items arrive, pageDecrease rolls
				// it back so the same page is asked for again on the next pull. Until the details
				// have arrived there is nothing to add to, so they are asked for again.
				if(edd==null)
				{
					requestServer(0);
					return;
				}
				page ++;
				status=2;
				requestServer(3);
			}

		});
		
	}
	
	/**
	 * Sends a packageDetail POST for the current page with a page size of 16, such as page 2 after
	 * one pull-up. The flag is handed back unchanged to TaskCompleted to choose the handler.
	 */
	private void requestServer(int flag) 
	{
		GenerateParams.setParams(
				new String[] { "id", "page","pageSize" },
				new Object[] {  Integer.valueOf(bundle.getString("id")),page,16});

		GenerateParams.setDefaultClient();

		AsyncTaskUtils request = new AsyncTaskUtils(this,
				ExpressionApplication.url,
				new String[] { "f", "body" },
				new String[] { "packageDetail", GenerateParams.create() }, flag);
		request.requestService(AsyncTaskUtils.POSTREQUEST);
		
		LogUtils.v(TAG,"f = packageDetail");
		LogUtils.v(TAG,"body = "+GenerateParams.create());
	}
	
	/**
	 * Runs for every reply, including failed ones. It closes the progress dialog and ends any
	 * pull-up animation first, so neither stays up when a handler leaves early. A null result
	 * means no reply arrived; pageDecrease then undoes a pull-up's page increase.
	 */
	@Override
	public void TaskCompleted(Object result, int flag)
	{
		 if(cpd!=null&&cpd.getDialog()!=null&&cpd.isShowing())
         {
         	cpd.dismiss();
         }
		 		if (mPullRefreshScrollView.isRefreshing()) 
		 		{
		 			mPullRefreshScrollView.onRefreshComplete();
				}
		 
		 if(result==null)
		 {
			 pageDecrease();
			 status=0;
			 Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		 }
		 else
		 {
			 LogUtils.v(TAG, "result = "+result);
			 // 0: details, 1: like/dislike, 2: download, 3: more items
			 switch(flag)
			 {
			 case 0:
				 getInfo(result);
				 break;
			 case 1:
				 getLikeInfo(result);
				 break;
			 case 2:
				 getDownloadInfo(result);
				 break;
			 case 3:
				 getMore(result);
				 // The pull-up is over, so a later failed like or download leaves the page alone.
				 status=0;
				 break;
			 }
		 }
	}
	
	/**
	 * Adds the next page to the list already shown. A code other than "0" or an empty items array
	 * rolls the page back. Example: 16 items keep tvTip visible, 9 items hide it, and 0 items hide
	 * it and take page from 3 back to 2.
	 */
	private void getMore(Object result)
	{
		JSONObject jsonObj1=JSONObject.parseObject(result.toString());
		if(!jsonObj1.getString("code").equals("0"))
		{
			pageDecrease();
			Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(jsonObj1.containsKey("data"))
			{
				JSONObject jsonObj2=jsonObj1.getJSONObject("data");
				JSONObject packageInfo=jsonObj2.getJSONObject("packageInfo");
				JSONArray jsonArr=packageInfo.getJSONArray("items");
				if(jsonArr!=null&&jsonArr.size()!=0)
				{  
					if(jsonArr.size() < 16)
					{
						tvTip.setVisibility(View.GONE);
					}else {
						tvTip.setVisibility(View.VISIBLE);

					}
					// Appending to edd's own list and notifying is enough here, because the
					// adapter was built on that same list.
					edd.getItems().addAll(JSON.parseObject(jsonArr.toString(), new TypeReference<List<Map<String, Object>>>(){}));
					eda.notifyDataSetChanged();
				}
				else
				{
					tvTip.setVisibility(View.GONE);
					pageDecrease();
					Toast.makeText(this, R.string.already_load_all, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_pic,Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	private void getDownloadInfo(Object result)
	{
		
	}
	
	/**
	 * Handles like and dislike replies the same way. It reads isLike as it was when the request
	 * was sent to tell which one succeeded, then flips it and moves the shown count by one.
	 * Example: liked with 10 likes, a success shows 9 and the like label.
	 */
	private void getLikeInfo(Object result)
	{
		JSONObject jsonObj1=JSONObject.parseObject(result.toString());
		if(!jsonObj1.getString("code").equals("0"))
		{
			Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		}
		else
		{
			JSONObject jsonObj2=jsonObj1.getJSONObject("data");
			
			if(jsonObj2.getBooleanValue("success"))
			{
				if(ma==null)
				{
				ma=MainActivity.getInstance();
				}
				// MainActivity is told to refresh with "collection" on each successful like or
				// dislike.
				ma.refreshILike("collection");
				
				if(isLike)
				{
					tvILike.setText(R.string.like);
					Toast.makeText(this, R.string.collect_remove, Toast.LENGTH_SHORT).show();
					isLike=false;
					edd.setLikeCount(edd.getLikeCount()-1);
					tvLikeNumbers.setText(String.format(ExpressionDetails.this.getString(R.string.like_numbers),edd.getLikeCount()));
				}
				else
				{
					tvILike.setText(R.string.already_like);
					Toast.makeText(this, R.string.collect_success, Toast.LENGTH_SHORT).show();
					isLike=true;
					edd.setLikeCount(edd.getLikeCount()+1);
					tvLikeNumbers.setText(String.format(ExpressionDetails.this.getString(R.string.like_numbers),edd.getLikeCount()));
				}
			}
			else
			{
				Toast.makeText(this, R.string.option_fail, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Parses a details reply. otherInfo.userLiked sets the like state, and packageInfo becomes
	 * edd, whose counts fill the header.
	 */
	private void getInfo(Object result)
	{
		JSONObject jsonObj1=JSONObject.parseObject(result.toString());
		if(!jsonObj1.getString("code").equals("0"))
		{
			Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(jsonObj1.containsKey("data"))
			{
				JSONObject jsonObj2=jsonObj1.getJSONObject("data");
				JSONObject jsonObj3=jsonObj2.getJSONObject("packageInfo");
				
				isLike=jsonObj2.getJSONObject("otherInfo").getBooleanValue("userLiked");
				
				if(isLike)
				{
					tvILike.setText(R.string.already_like);
				}
				else
				{
					tvILike.setText(R.string.like);
				}
				
				// Each details reply replaces edd and, below, the adapter, so items added by
				// earlier pull-ups drop out of the grid.
				edd= JSON.parseObject(jsonObj3.toString(), ExpressionDetailsData.class);
				
				tvDownloadTimes.setText(String.format(ExpressionDetails.this.getString(R.string.download_times),edd.getDownloadCount()));
				tvLikeNumbers.setText(String.format(ExpressionDetails.this.getString(R.string.like_numbers),edd.getLikeCount()));
				if(edd!=null&&edd.getItems()!=null)
				{
					tvPageNumbers.setText(String.format(ExpressionDetails.this.getString(R.string.page_numbers),edd.getItemCount()));
				}
				else
				{
					tvPageNumbers.setText(String.format(ExpressionDetails.this.getString(R.string.page_numbers),0));
					// A package without items gets an empty list, which later pages are added to.
					edd.setItems(new ArrayList<Map<String, Object>>());
				}
				// Sixteen is the page size sent in requestServer; a first page below it hides the
				// tip.
				if(edd.getItems().size() < 16)
				{
					tvTip.setVisibility(View.GONE);
				}else {
					tvTip.setVisibility(View.VISIBLE);

				}
				eda=new ExpressionDetailsAdapter(this, edd.getItems());
				sgv.setAdapter(eda);
				eda.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.no_pic,Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Called with the tapped view; its id picks the action.
	 */
	public void clickListeners(View v)
	{
		switch(v.getId())
		{
		case R.id.tv_expression_details_back:
			// The "flag" extra names the screen that the back tap starts.
			String flag=bundle.getString("flag");
			Intent intent=new Intent();
			if(flag.equals("MainActivity"))
			{
				intent.setClass(this, MainActivity.class);
			}
			else if(flag.equals("CategoryDetails"))
			{
				intent.setClass(this,CategoryDetails.class);
			}
			else if(flag.equals("SearchResult"))
			{
				intent.setClass(this,SearchResult.class);
			}
			startActivity(intent);
			break;
		case R.id.tv_expression_details_use_tips:
			Intent intent1=new Intent();
			intent1.setClass(this,UsingTips.class);
			intent1.putExtra("flag", "ExpressionDetails");
			startActivity(intent1);
			break;
		case R.id.ll_expression_details_download:
			// The download needs the package's details; until they have arrived they are asked for
			// again.
			if(edd==null)
			{
				requestServer(0);
				break;
			}
			// Kept off so a second tap cannot start a second download; failure() turns it back on
			// and complete() leaves it off.
			llDownload.setClickable(false);
			GenerateParams.setParams(
					new String[] { "packageId" },
					new Object[] { Integer.valueOf(bundle.getString("id")) });
			GenerateParams.setDefaultClient();
			// The download request goes out with flag 2, and the file download below starts at
			// once without waiting for that reply.
			AsyncTaskUtils request1 = new AsyncTaskUtils(this,
					ExpressionApplication.url,
					new String[] { "f", "body" },
					new String[] { "download", GenerateParams.create() }, 2);
			request1.requestService(AsyncTaskUtils.POSTREQUEST);
			// The package id, name and image url are passed to Download along with the download
			// url.
			Map<String,String> map=new HashMap<String,String>();
			map.put("id", edd.getId());
			map.put("name", edd.getName());
			map.put("imgurl", bundle.getString("url"));
			Download dl=new Download();
			dl.setListeners(new IDownload() 
			{
				
				@Override
				public void failure()
				{
					llDownload.setClickable(true);
				}
				
				@Override
				public void complete()
				{
					llDownload.setBackgroundResource(R.drawable.already_download_bg);
					llDownload.setClickable(false);
					tvDownload.setText(ExpressionDetails.this.getString(R.string.already_download));
					// Shows one more than the count from the details reply, without fetching it
					// again.
					tvDownloadTimes.setText(String.format(ExpressionDetails.this.getString(R.string.download_times),edd.getDownloadCount()+1));
				}
			});
			dl.download(this, edd.getDownloadUrl(), map);
			break;
		case R.id.ll_expression_details_like:
			 // Shows the progress dialog only when it is not already up; the reply's TaskCompleted
			 // closes it.
			 if(cpd!=null&&cpd.getDialog()==null&&!cpd.isShowing())
             {
             	cpd.show(getSupportFragmentManager(), "progress");
             }
			// The like count needs the package's details; until they have arrived they are asked
			// for again.
			if(edd==null)
			{
				requestServer(0);
				break;
			}
			
			GenerateParams.setParams(
					new String[] { "packageId" },
					new Object[] {  Integer.valueOf(bundle.getString("id")) });

			GenerateParams.setDefaultClient();
			
			// The current isLike picks dislike or like; both use flag 1, so getLikeInfo handles
			// either reply.
			if(isLike)
			{
				AsyncTaskUtils request2 = new AsyncTaskUtils(this,
						ExpressionApplication.url,
						new String[] { "f", "body" },
						new String[] { "dislike", GenerateParams.create() }, 1);
				request2.requestService(AsyncTaskUtils.POSTREQUEST);
			}
			else
			{
				AsyncTaskUtils request2 = new AsyncTaskUtils(this,
						ExpressionApplication.url,
						new String[] { "f", "body" },
						new String[] { "like", GenerateParams.create() }, 1);
				request2.requestService(AsyncTaskUtils.POSTREQUEST);
			}
			
			break;
		}
	}
	
	/**
	 * Lowers page only while status is 2, so a failed details, like or download reply cannot
	 * change it. Example: page 3 with status 2 becomes 2; with status 0 it stays 3.
	 */
	public void pageDecrease()
	{
		if(status==2)
		{
			page--;
		}
	}
	
    /**
     * Reports the screen's resume to Umeng analytics; onPause reports the matching pause.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

}
