/*
 * Displays one tab of browsable content as a list, choosing a request and an adapter from the
 * tab's view type and return data type. The arguments read in onCreate, or a later setNavElement
 * call, set the url and both types. loadViewData then submits a task to the shared ServiceManager
 * with this fragment as callback. onResponse and onError tell replies apart by request id, then
 * build an A to Z index, a feature list or a section list and install the matching adapter. For A
 * to Z tabs a side letter index jumps the list, and scroll state pauses or resumes the adapter's
 * loading.
 */
package com.taldelin.tablet.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.logging.Logger;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.AppState.ContentSection;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.model.PackageItem;
import com.taldelin.support.deeplink.ShareInfo;
import com.taldelin.tablet.DetailPageActivity;
import com.taldelin.tablet.adapters.AzAdapter;
import com.taldelin.tablet.adapters.ContentPageAdapter;
import com.taldelin.tablet.adapters.FamilyPageAdapter;
import com.taldelin.tablet.adapters.CollectionsPageAdapter;
import com.taldelin.tablet.model.AzIndex;
import com.taldelin.tablet.watchlist.ContentMapper;
import com.taldelin.tasks.CategoryTask;
import com.taldelin.tasks.ContentTask;
import com.taldelin.tasks.HomeTask;
import com.taldelin.tasks.response.DataTaskResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.views.SocialSharingView;

import java.util.List;

public class ContentListFragment extends Fragment implements OnTouchListener, OnScrollListener, ResponseListener
{
	/**
	 * Mask used when the arguments carry none; it prefixes every request id, so mask 150 with
	 * suffix 23 gives id 15023.
	 */
	public static final int DEFAULT_MASK = 150;
	private static final String TAG = "ContentListFragment";
	private ProgressBar progressBar;
	private TextView errorText;
	private ListView listView;
	private String url;
	private NavElement navElement;
	private String viewType = "";
	private String returnDataType = "";
	private CustomIndexView indexView;
	private String tabName = "";
	private FragmentActivity activity;
	/**
	 * Set by onError and cleared at the start of loadViewData; while set, the next
	 * setUserVisibleHint call retries the load.
	 */
	private boolean needsReload;
	/**
	 * Index built from the last A to Z response; onTouch and onConfigurationChanged do nothing
	 * until it is set.
	 */
	private AzIndex azIndex;
	private int fragmentMask = DEFAULT_MASK;
	/**
	 * Gates showError so the error text only appears while the tab is visible; onDestroyView
	 * clears it.
	 */
	private boolean userVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			fragmentMask = bundle.getInt("com.taldelin.data.fragmentMask", DEFAULT_MASK);
			navElement = (NavElement) bundle.getSerializable("com.taldelin.data.navElement");
			if (navElement != null)
			{
				// A pullDownMenu entry stands for another element stored under its own key, and
				// that element supplies the types and url. If it is absent, the types keep their
				// empty defaults, url stays null and tabName stays empty.
				if (navElement.viewType.equalsIgnoreCase("pullDownMenu"))
				{
					navElement = (NavElement) bundle.getSerializable("com.taldelin.data.navElement.pullMenu");
				}
				if (navElement != null)
				{
					viewType 			= navElement.viewType;
					returnDataType 		= navElement.returnDataType;
					url					= navElement.url;
				}
			}
		}
		else
		{
			// Without arguments the fragment behaves as an A to Z tab with a null url.
			viewType = "AZListGrid";
		}
	
		if (navElement != null)
		{
			tabName = navElement.tabName;
		}	
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.content_list_fragment_layout, container, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		indexView = (CustomIndexView) view.findViewById(R.id.customIndexView);
		indexView.setOnTouchListener(this);
		errorText = (TextView) view.findViewById(R.id.error_text);
		errorText.setVisibility(View.GONE);
		// Only A to Z tabs show the letter index, and the list gets 10dp of side padding. At
		// density 2.0 that is 20 px; the int cast truncates, so density 1.33 gives 13.
		if (viewType != null && viewType.equalsIgnoreCase("AZListGrid"))
		{
			indexView.setVisibility(View.VISIBLE);
			
			final float scale = getResources().getDisplayMetrics().density;
			int left = (int) (10 * scale);
			int right = (int) (10 * scale);
			listView.setPadding(left, 0, right, 0);
			
		}
		else
		{
			indexView.setVisibility(View.GONE);
			
		}
		
		
		return view;
		
	}

    @Override
	public void onAttach(Context context)
	{
    	super.onAttach(context);
    	this.activity = getActivity();
    	
    	
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
		// A failed earlier request is retried whenever the visibility hint changes, whether the
		// tab becomes visible or hidden.
		if (needsReload)
		{
			loadViewData();
		}
		
	}

	/**
	 * Switches the fragment to another tab's data in place; a null element is ignored. It touches
	 * listView and indexView directly, so it must only be called after onCreateView. The old
	 * adapter is removed before the reload so stale rows do not stay on screen while the new
	 * request runs.
	 */
	public void setNavElement(NavElement anavElement)
	{
		this.navElement = anavElement;
		if (navElement != null)
		{
			tabName = navElement.tabName;
			viewType 			= navElement.viewType;
			returnDataType 		= navElement.returnDataType;
			url					= navElement.url;
			listView.setAdapter(null);
			if (viewType != null && viewType.equalsIgnoreCase("AZListGrid"))
			{
				indexView.setVisibility(View.VISIBLE);
			}
			else
			{
				indexView.setVisibility(View.GONE);
			}
			loadViewData();
			
		}	
		
	}

    @Override
    public void onStart()
    {
    	super.onStart();
    	   	
    }



	@Override
    public void onResume()
    {
    	super.onResume();
    	
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	userVisible = false;
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {	
		super.onConfigurationChanged(newConfig);
		// If we're on the A to Z page then update the list.
		if (azIndex != null && listView != null)
		{
			CardAdapterBase adapter = (CardAdapterBase) listView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
				// Keeps the user near the same item after the layout changes: the first visible
				// position is passed through the index's mapPosition and the list is reselected
				// there.
				int pos = listView.getFirstVisiblePosition();
				int mappedPosition = azIndex.mapPosition(pos);
				listView.setSelection(mappedPosition);
			}
		}
	}

    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (listView != null)
		{
			listView.setHorizontalScrollBarEnabled(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setDivider(null);
			listView.setOnScrollListener(this);
			listView.setSelector(android.R.color.transparent);
			listView.setBackgroundResource(R.drawable.listview_gradient);
			listView.setCacheColorHint(Color.argb(0, 0, 0, 0));		

		}
		// This is the first load for the fragment. Its result arrives through onResponse or
		// onError.
		loadViewData();	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean consumed = false;
		// The letter index only reacts once an A to Z index with at least one section has loaded.
		// From then on every event on it is consumed, including up and cancel.
		if (azIndex != null && azIndex.getSectionCount() >= 1)
		{
	
			if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE))
			{
				if (indexView == null)
				{
					return consumed;
				}
				// The letter under the finger's y coordinate becomes a string; a blank result
				// leaves the list where it is.
				String  letter = indexView.getLetterAt((int) event.getY()) + "";
				if (letter.trim().length() > 0)
				{
					int pos = azIndex.getPositionForLetter(letter);				
					listView.setSelection(pos);
					CardAdapterBase adapter = (CardAdapterBase) listView.getAdapter();
					if (adapter != null)
					{
						// Loading is resumed after the jump so the rows now on screen get filled.
						adapter.resumeLoading();
					}
				}
			}
			consumed = true;
		}
		return consumed;
	}


	@Override
	public void onScrollStateChanged(AbsListView currentView, int scrollState)
	{
		// The adapter's loading pauses while a finger drags the list and resumes once scrolling
		// stops. A fling reaches the default branch and keeps whatever state the drag set.
		switch (scrollState)
		{
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (listView != null)
				{
					CardAdapterBase adapter = (CardAdapterBase) listView.getAdapter();
					if (adapter != null)
					{
						adapter.resumeLoading();
					}
				}
				break;
				
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (listView != null)
				{
					CardAdapterBase adapter = (CardAdapterBase) listView.getAdapter();
					if (adapter != null)
					{
						adapter.pauseLoading();
					}
				}
				
			default:
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
    
	private void showProgress ()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideProgress ()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}
	}
	
	private void loadViewData()
	{
		// Progress is shown and needsReload cleared first, so only a new failure sets it again
		// through onError.
		showProgress();
		needsReload = false;
		if (viewType.equalsIgnoreCase("textGrid"))
		{
			// These two return types issue no request from a textGrid tab, so no spinner is left.
			if (returnDataType.equals("categoryBrowseResponse") || returnDataType.equals("categoryAssetResponse"))
			{
				hideProgress();
			}
			else
			{
		        // Other textGrid tabs fetch categories; onResponse routes the reply by the id
		        // built from the task's key.
		        CategoryTask task = new CategoryTask(true); 
				task.setRequestId(requestId(task.getTaskKey()));
		        task.setUrl(url);
		        task.setCallback(this);
		        ServiceManager.getInstance().submit(task);
				
			}

		}
		else if (viewType.equalsIgnoreCase("AZListGrid"))
		{
			// A to Z tabs request section content for landing responses and feature info
			// otherwise. onResponse reads sectionType to pick which list to index.
			if (returnDataType.equalsIgnoreCase("landingResponse"))
			{
				loadSection(ContentSection.SECTION_CONTENT);
			}
			else
			{
				loadSection(ContentSection.FEATURE_INFO);
			}
		}
		else
		{
			// Remaining view types use the home task: Collections sets needsLive, noTextGrid sets
			// needsChromeCast, and needsCategory follows the return data type.
			boolean needsChromeCast	= false;
			boolean needsLive		= false;

			if (viewType.equalsIgnoreCase("Collections"))
			{
				needsLive = true;
			}
			else if (viewType.equalsIgnoreCase("noTextGrid"))
			{
				needsChromeCast = true;
			}
			boolean needsCategory = returnDataType.equals("categoryBrowseResponse") || returnDataType.equals("categoryAssetResponse");
			// Joins language and country codes with an underscore, e.g. "en" and "US" give
			// "en_US".
			String params = AppState.getInstance().languageCode + "_" + AppState.getInstance().countryCode;
			HomeTask task = new HomeTask(params, needsChromeCast, needsCategory, true, needsLive);
			task.setRequestId(requestId(task.getTaskKey()));
			task.setCallback(this);
			task.setUrl(url);
			ServiceManager.getInstance().submit(task);
		}
	}

	private void showContentList(List<PackageItem> resultList, ShareInfo shareInfo)
	{
		updateSocialSharing(shareInfo);
		if (listView != null)
		{
			// Adapters get id suffix 5000, e.g. 1505000 with the default mask.
			int requestId = requestId(5000);
			// landingFlowCover is matched as a case-sensitive substring. It uses the collections
			// adapter for category asset responses and the content page adapter otherwise. A view
			// type matching none of the three branches leaves the list without an adapter.
			if (viewType.contains("landingFlowCover"))
			{
				boolean isDynamicCollection = "categoryAssetResponse".equals(returnDataType);
				listView.setAdapter(isDynamicCollection ? new CollectionsPageAdapter(activity, resultList, requestId, "Collections") : new ContentPageAdapter(activity, resultList, requestId));
			}
			else if (viewType.equalsIgnoreCase("Collections"))
			{
				// If the last visited collection is still in the result, its detail page opens at
				// once; the list adapter is installed either way.
				String lastVisitedCollectionId = PreferenceStore.getString(HBOApplication.getAppContext(), "KEY_LAST_VISITED_COLLECTION_TKEY");
				int pos = findCollectionIndex(lastVisitedCollectionId, resultList);
				if (pos != -1)
				{
					Intent intent = new Intent(activity, DetailPageActivity.class);
					intent.putExtra("com.taldelin.data.sectionContent", resultList.get(pos));
					activity.startActivity(intent);
				}
				CollectionsPageAdapter adapter = new CollectionsPageAdapter(activity, resultList, requestId, viewType);
				listView.setAdapter(adapter);
			}
			else if (viewType.equalsIgnoreCase("noTextGrid"))
			{
				CollectionsPageAdapter adapter = new CollectionsPageAdapter(activity, resultList, requestId, viewType);
				listView.setAdapter(adapter);
			}

		}		
		
	}
	
	private void showFeatureList(List<ContentItem> featureInfoList, ShareInfo shareInfo)
	{
		updateSocialSharing(shareInfo);
		if (listView != null)
		{
			// Only textGrid tabs show features; for other view types the reply is dropped.
			if (viewType.equalsIgnoreCase("textGrid"))
			{
				FamilyPageAdapter adapter = new FamilyPageAdapter(activity, returnDataType, featureInfoList, requestId(5000));
				listView.setAdapter(adapter);
			}
		}		
	}

	private void loadAtoZData(AzIndex index)
	{

		if (listView != null)
		{
			if (viewType.equalsIgnoreCase("AZListGrid"))
			{
				// Landing and both category response types are shown as section content,
				// everything else as feature info.
				if (returnDataType.equals("landingResponse") || returnDataType.equals("categoryBrowseResponse") || returnDataType.equals("categoryAssetResponse"))
				{
					listView.setAdapter(new AzAdapter(activity, ContentSection.SECTION_CONTENT, index, requestId(1000)));
				}
				else
				{	
					listView.setAdapter(new AzAdapter(activity, ContentSection.FEATURE_INFO, index, requestId(1000)));
				}
				// Stored after the adapter is set so onTouch and onConfigurationChanged map
				// letters and positions against this index.
				azIndex = index;
				if (indexView != null && index != null && index.letters != null)
				{
					indexView.setLetters(index.letters);
				}
				CardAdapterBase adapter = (CardAdapterBase) listView.getAdapter();
				if (adapter != null)
				{
					adapter.resumeLoading();
				}
			}
		}	
		
	}

	@Override
	public void onResponse(ServiceResponse response)
	{
		// Every reply clears the spinner and any earlier error text before routing by request id.
		hideProgress();
		errorText.setVisibility(View.GONE);
		int requestId = response.getRequestId();
		// Suffix 23 carries features for textGrid tabs, 24 carries sections for the other list
		// types, and 22 answers an A to Z load. A reply that is not a DataTaskResponse is ignored
		// once progress is hidden.
		if (requestId == requestId(23))
		{
			if (response instanceof DataTaskResponse)
			{
				DataTaskResponse taskResponse = (DataTaskResponse) response;
				if (taskResponse.getFeatures() != null)
				{
					showFeatureList(taskResponse.getFeatures(), taskResponse.getShareInfo());
				}
				else
				{
					showError();
				}
			}
		}
		else if (requestId == requestId(24))
		{
			if (response instanceof DataTaskResponse)
			{
				DataTaskResponse taskResponse = (DataTaskResponse) response;

				if (taskResponse.getSections() != null)
				{
					showContentList(taskResponse.getSections(), taskResponse.getShareInfo());
				}
				else
				{
					showError();
				}
			}
			
		}		
		else if (requestId == requestId(22))
		{
			if (response instanceof DataTaskResponse)
			{
				DataTaskResponse taskResponse = (DataTaskResponse) response;

				// The response's sectionType decides which list is indexed, matching the section
				// requested in loadSection.
				if (taskResponse.sectionType == ContentSection.FEATURE_INFO)
				{
					List<ContentItem> features = taskResponse.getFeatures();
					if (features != null)
					{
						AzIndex index = ContentMapper.getInstance().buildIndex(features, ContentSection.FEATURE_INFO);
						loadAtoZData(index);
					}
					else
					{
						showError();
					}
				}
				else
				{
					List<PackageItem> sections = taskResponse.getSections();
					if (sections != null)
					{
						AzIndex index = ContentMapper.getInstance().buildIndex(sections, ContentSection.SECTION_CONTENT);
						loadAtoZData(index);
					}
					else
					{
						showError();
					}
				}
			}		
			
		}
		else
		{
			// Ids with other masks or unknown suffixes are only logged.
			Logger.log(TAG, "default reached in onTaskSucceeded: " + requestId);
		}		
		
	}

	@Override
	public void onError(ServiceResponse response)
	{
		// Marking needsReload lets the next visibility hint change retry the load.
		needsReload = true;
		hideProgress();
		int requestId = response.getRequestId();
		if (requestId == requestId(23))
		{
			Logger.log(TAG, "Feature info task fail");
			showError();
		}
		else if (requestId == requestId(24))
		{
			Logger.log(TAG, "ContentPage task fail");
			showError();
		}		
		else if (requestId == requestId(22))
		{
			Logger.log(TAG, "AtoZ task fail");
			showError();
		}
		else
		{
			Logger.log(TAG, "default reached in onTaskFailed: " + requestId);
		}		
		
	}
	
	private void showError()
	{
		if (userVisible)
		{
			errorText.setVisibility(View.VISIBLE);
		}
		
	}

	private void loadSection(ContentSection section)
	{
		ContentTask task = new ContentTask(url, section); 
		task.setRequestId(requestId(task.getTaskKey()));
        task.setCallback(this);
        ServiceManager.getInstance().submit(task);
	}

	// Request ids are the fragment mask followed by the task key, so each fragment's responses can be told apart.
    private int requestId(int suffix)
    {
		// The digits are joined as text, so the default mask 150 and suffix 22 give 15022. The
		// joined number must fit in an int, or parseInt throws NumberFormatException.
		return Integer.parseInt("" + fragmentMask + suffix);
    }
    
    private int findCollectionIndex(String tkey, List<PackageItem> results)
    {
    	// An empty key or a null list gives -1; otherwise the first item whose tKey matches,
    	// ignoring case, wins.
    	if (tkey.length() > 0 && results != null)
    	{
    		for (int i = 0; i < results.size(); i++)
    		{
    			if (results.get(i).tKey.equalsIgnoreCase(tkey))
    			{
    				return i;
    			}
    		}    		
    	}
    	return -1;
    }
    
	private void updateSocialSharing(ShareInfo info)
	{
		// The sharing view belongs to the host activity, so it is looked up there; if it is
		// missing, nothing happens.
		SocialSharingView sharingView = (SocialSharingView) activity.findViewById(R.id.socialSharingView);
		if (sharingView != null)
		{
			// The reset runs before the new info is applied. The view then shows only when info is
			// present and marked shareable, and is hidden otherwise.
			if (AppSettings.getInstance().isSharingResetNeeded())
			{
				sharingView.reset();
			}
			if (info != null && info.shareable)
			{
				sharingView.setShareInfo(info);
				sharingView.setVisibility(View.VISIBLE);
			}
			else
			{
				sharingView.setVisibility(View.GONE);
			}
		}
	}

}
