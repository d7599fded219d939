/*
 * An Android activity that shows one category page, either as a tab host paired with a ViewPager
 * where each tab is a fragment, or as a single fragment in a content layout. onCreate copies the
 * category and subcategory from the intent extras into the shared AppState singleton and sets
 * pendingLoad. onResume clears that flag and builds the page, through loadView on tablet layouts
 * or setupCategoryTabs otherwise. Navigation callbacks rewrite AppState and rebuild the page the
 * same way. The nested TabPagerAdapter keeps tab host and pager in step and builds a popup menu
 * for each tab whose element is a pull-down menu.
 */
package com.taldelin.tablet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.actionbar.HBOActionBarActivity;
import com.taldelin.activities.SearchActivity;
import com.taldelin.core.ActionListener;
import com.taldelin.core.ActionRunner;
import com.taldelin.core.ThemeHelper;
import com.taldelin.data.UserSession;
import com.taldelin.logging.Logger;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.util.DeviceUtils;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.Analytics;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.NavElement;
import com.taldelin.support.deeplink.RequestParams;
import com.taldelin.tablet.views.ContentListFragment;
import com.taldelin.tablet.views.HeaderFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContentPageActivity extends HBOActionBarActivity
{
  private static final String TAG = "ContentPage";
  private ViewPager pager;
  private TabHost tabHost;
  private TabPagerAdapter tabAdapter;
  
  private RelativeLayout contentLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Done before the saved-state check, so it applies in both branches.
    setKidsLockable(true);

    // Restart from the splash screen when recreated from a saved state
    if (savedInstanceState != null){
      Intent intent = new Intent(this, MainLaunchCoreActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
          Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // In this branch no layout is set and the view fields stay null, so the rest of the class
      // must not run against this instance.
      startActivity(intent);

    }else{

      ThemeHelper.getInstance().applyTheme(getWindow());

      setContentView(R.layout.content_page);

      tabHost = (TabHost) findViewById(android.R.id.tabhost);
      pager = (ViewPager)findViewById(R.id.pager);

      tabAdapter = new TabPagerAdapter( this, tabHost, pager );
      
      contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

      findViewById(R.id.progressBar).setVisibility(View.GONE);

      // Retrieve the currently selected category and subcategory
      AppState.getInstance().clearSelection();
      Bundle extras = this.getIntent().getExtras();
      if( extras != null )
      {
        if (extras.getString("currentCategory") != null)
        {
          AppState.getInstance().currentCategory = extras.getString("currentCategory");
          
          String subCategory = extras.getString("currentSubCategory");
          
          if( TextUtils.isEmpty(subCategory)) {
            // Use the default subcategory of the category
            AppState.getInstance().currentSubCategory = 
                AccountManager.getInstance().getDefaultSubCategory(AppState.getInstance().currentCategory);
          } else {
            // Get subcategory from the intent
            AppState.getInstance().currentSubCategory = subCategory;
          }
        }
        // Set even when the extras lack a category, in which case the selection stays as
        // clearSelection left it; onResume consumes this flag exactly once.
        AppState.getInstance().pendingLoad = true;
      } else {
        // Without extras there is nothing to show, so the activity closes itself.
        finish();
      }
    }
  } 
  

  @Override
  public void onBackPressed()
  {
    // Back is swallowed while a deep link is pending, so the user cannot leave mid-navigation.
    if (!DeepLinkUtils.isDeepLinkPending()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // A page shown only to signed-out users sends a signed-in user back home
    if (AppSettings.getInstance().isLoggedIn() && AccountManager.getInstance() != null) {
      NavElement selectedElement = 
              AccountManager.getInstance().findElement(AppState.getInstance().currentCategory);

    if (selectedElement != null && selectedElement.displayMode != null &&
        selectedElement.displayMode.equalsIgnoreCase("DISPLAY_SIGNED_OUT")) {

      Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
          Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("ignoreHomescreenReload", true);
      startActivity(intent);

      // Returning here skips the page bookkeeping and the pending load below, leaving pendingLoad
      // set for the next resume.
      return;
      }
    }
    
    AppState.getInstance().previousPage = AppState.getInstance().currentPage;
    AppState.getInstance().currentPage = AppState.PageType.ContentPage;
    
    if (AppState.getInstance().pendingLoad)
    {
      // Cleared first, so a later resume (for example on coming back from search) keeps the built
      // page and only records a sub-page view in the else branch.
      AppState.getInstance().pendingLoad = false;

      if ( AppSettings.getInstance().usesTabletLayout()) {
        // loadView returns false when it has already redirected or shown the unavailable alert, so
        // titles and the alert are only set for a page that was actually built.
        if (loadView()) {
          reloadActionBar();
          setPrimaryTitle(AppState.getInstance().currentCategory);
          setSecondaryTitle(AppState.getInstance().currentSubCategory);

          if (AppSettings.getInstance().isKidsProfileEnabled() && AppSettings.getInstance().isLoggedIn() && 
              UserSession.getInstance().getProfile().isKidsProfile())
            showAlert(21);
        }

      } else {
        if (!setupCategoryTabs()) 
        {
          // The phone layout needs the category's children as tabs; with none, or when the
          // category is hidden, the user is told the page is unavailable.
          showUnavailableAlert();
        } 
        else 
        {
          reloadActionBar();
          setPrimaryTitle(AppState.getInstance().currentCategory);

          if (AppSettings.getInstance().isKidsProfileEnabled() && AppSettings.getInstance().isLoggedIn() && 
              UserSession.getInstance().getProfile().isKidsProfile())
            showAlert(21);
        }
      }
    } 
    else 
    {
      PageMetrics.trackSubPage();
    }
    
  }

  /**
   * Looks up the category alone (not the subcategory) and builds one tab per child; returns true
   * only when tabs were built.
   */
  private boolean setupCategoryTabs() {
    boolean pulldownMenuDisplayed = false;
    NavElement selectedElement = 
        AccountManager.getInstance().findElement(AppState.getInstance().currentCategory);

    if (selectedElement != null &&
        !selectedElement.displayMode.equalsIgnoreCase("DISPLAY_NEVER") &&
        selectedElement.children != null)
    {
      setupTabs(
          selectedElement.children
          );
      pulldownMenuDisplayed = true;
    }
    return pulldownMenuDisplayed;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // AppState writes its own fields into the bundle and hands back the bundle that super then
    // saves.
    outState = AppState.getInstance().saveState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onSearchRequested() {
    // REORDER_TO_FRONT brings an existing search activity forward instead of stacking a second
    // one.
    Intent searchActivity = new Intent(getApplicationContext(), SearchActivity.class);
    searchActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(searchActivity);
    return false;
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig){
    super.onConfigurationChanged(newConfig);
    DeviceUtils.refreshDisplayMetrics(this, TAG);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onPrimaryNavigationItemSelected(String key, int position) {
    super.onPrimaryNavigationItemSelected(key, position);

    // The element whose display name matches the lookup for "HO" is treated as home; any other key
    // names a category.
    String homeNavItemKey = AccountManager.getInstance().getDisplayName("HO");
    // Cleared so a tab name from the previous category cannot carry over to the new one.
    AppState.getInstance().currentTabName = null;

    if (!key.equalsIgnoreCase(homeNavItemKey)) {
      AppState.getInstance().currentCategory = AccountManager.getInstance().findElement(key).title;
      // A primary choice always starts on the category's default subcategory.
      AppState.getInstance().currentSubCategory =  AccountManager.getInstance().getDefaultSubCategory(AppState.getInstance().currentCategory);

      if (AppSettings.getInstance().usesTabletLayout()) {
        loadView();
      } else {
        setupCategoryTabs();
      }
      updateMenuItems();
    } else {
      launchHomeScreen();
    }
  }

  @Override
  protected void onSecondaryNavigationItemSelected(String tabName, int position) {
    super.onSecondaryNavigationItemSelected(tabName, position);
    AppState.getInstance().currentTabName = null;
    // On this path the secondary item name is the subcategory, and loadView finds the element by
    // category plus this name.
    AppState.getInstance().currentSubCategory = tabName;
    
    ThemeHelper.getInstance().applyTheme(getWindow());
    // Load the view
    loadView();
  }

  /**
   * Utility to replace a Fragment in the content view.
   */
  private void replaceFragment( Fragment fragment )
  {
    if( fragment != null )
    {
      FragmentTransaction xaction = getSupportFragmentManager().beginTransaction();
      xaction.replace(R.id.contentLayout, fragment);
      // commit schedules the transaction, so the new fragment appears after this method returns,
      // not during it.
      xaction.commit();
    }
  }

  /**
   * Loads the view for the selected category and subcategory: the tabs of a pull-down menu,
   * or a single fragment in the content view.
   */
  private boolean loadView() {
    // Stays false when the element is missing or unavailable, which tells onResume to skip titles
    // and alerts.
    boolean viewLoaded = false;
    NavElement selectedElement = AccountManager.getInstance().findElement(
        AppState.getInstance().currentCategory,
        AppState.getInstance().currentSubCategory);

    if( selectedElement == null )
    {
      Logger.log(TAG, "loadView selectedElement is null");   
      if( !DeepLinkUtils.isDeepLinkPending() ) {
        // A missing element sends the user home, or to the kids page when a deep link is waiting.
        launchHomeScreen();
      } 
      else {
        launchKidsPage();
      }
    } 
    else if( selectedElement.displayMode.equalsIgnoreCase("DISPLAY_NEVER") || 
        (UserSession.getInstance().getProfile().isKidsProfile() && selectedElement.type.contains("LN")) )
    {
      // Hidden elements, and elements whose type contains "LN" when the profile is a kids profile,
      // both lead to the unavailable alert (type 30 or 24, chosen in showUnavailableAlert).
      showUnavailableAlert();
    }
    else
    {
      if( selectedElement.viewType != null && 
          selectedElement.viewType.equalsIgnoreCase("pullDownMenu"))
      {
        if (selectedElement.children != null) {
          // A pull-down element becomes a row of tabs, one per child; with no children nothing is
          // shown, yet the method still reports the view as loaded.
          setupTabs(selectedElement.children);
        }
      } else {
        showContentLayout();

        if( selectedElement.type.equalsIgnoreCase("FC.HB"))
        {
          // Elements of type "FC.HB" get a header fragment without arguments; every other type
          // gets a list fragment that receives the element under the navElement key.
          replaceFragment( new HeaderFragment() );
        }
        else
        {
          Bundle args = new Bundle();
          args.putSerializable("com.taldelin.data.navElement", selectedElement);
          Fragment fragment = Fragment.instantiate(this,ContentListFragment.class.getName(),args);
          replaceFragment(fragment);
        }

        PageMetrics.trackSubPage();
      }

      // The analytics state push runs for both the tab and the single-fragment branches, carrying
      // the current category and subcategory.
      Analytics analytics = Analytics.getInstance();
      analytics.flush();

      RequestParams params = new RequestParams();
      params.setType(1);
      params.put("currentCategory", AppState.getInstance().currentCategory);
      params.put("currentSubCategory", AppState.getInstance().currentSubCategory);
      params = analytics.prepareState(params);

      Analytics.getInstance().pushState(params);
      viewLoaded = true;

    }
    return viewLoaded;
  }
  
  private void setupTabs(List<NavElement> elements)
  {
    // Tabs and the content layout share the page, so one is hidden whenever the other is shown.
    contentLayout.setVisibility(View.GONE);
    tabHost.setVisibility(View.VISIBLE);

    tabHost.setup();
    // A fresh adapter re-attaches itself as pager adapter and sole page-change listener, dropping
    // the fragments cached by the old one.
    tabAdapter = new TabPagerAdapter( this, tabHost, pager );
    tabAdapter.clearTabs();

    // Only tabs that are actually added advance this counter, so it always equals the tab's child
    // index in the TabWidget even after skipped elements.
    int tabVisibleOrder = 0;
    // Each added tab gets the next value; with three tabs they receive 150, 151 and 152.
    int fragmentMask = 150;

    Bundle bundle;
    for (NavElement element : elements)
    {			
      bundle = new Bundle();

      // Elements with no display mode or title, or marked never-displayed, get no tab.
      if (element.displayMode == null || element.title == null ||
          element.displayMode.equals("DISPLAY_NEVER")) continue;
      
      if (AppSettings.getInstance().isLoggedIn()) {
        if (element.displayMode.equals("DISPLAY_ALWAYS")) {
          // When logged in, only always-displayed elements are passed to the fragment; the tab is
          // still added, with a bundle lacking the element, so addTab builds no pull-down menu for
          // it.
          bundle.putSerializable("com.taldelin.data.navElement", element);
        }
      } else {
        bundle.putSerializable("com.taldelin.data.navElement", element);
      }
      
      bundle.putInt("com.taldelin.data.fragmentMask", fragmentMask++);

      if (element.type.equalsIgnoreCase("FC.HB"))
      {
        tabAdapter.addTab(tabHost.newTabSpec(element.title)
          .setIndicator(createTabIndicator(element)), HeaderFragment.class, bundle, tabVisibleOrder++);
      }
      else
      {
        tabAdapter.addTab(tabHost.newTabSpec(element.title)
          .setIndicator(createTabIndicator(element)), ContentListFragment.class, bundle, tabVisibleOrder++);
      }
    }
    
  }

  /**
   * Convenience method to create a tab view
   * @param element Nav Config Element
   */
  private View createTabIndicator(NavElement element)
  {
    // Inflating against a throwaway LinearLayout without attaching lets the root's layout
    // attributes resolve while the tab host decides the final parent.
    View indicator = getLayoutInflater().inflate(R.layout.content_page_tab_item, new LinearLayout(this), false);
    TextView tabTitle = (TextView) indicator.findViewById(R.id.tab_item);
    
    tabTitle.setText(element.title.toUpperCase(Locale.US));

    // Pull-down tabs get a trailing drawable on the title as a visual cue for their menu.
    if (element.viewType.equalsIgnoreCase("pullDownMenu"))
    {
      Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this,R.drawable.popup_7_spec );
      tabTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    return indicator;
  }

  private void showContentLayout()
  {
    tabHost.setVisibility(View.GONE);
    contentLayout.setVisibility(View.VISIBLE);
  }
  
  private void showAlert(int type) {
    if(!isFinishing()) {
      // The alert is skipped while finishing, so no alert opens over a closing activity.
      new ActionRunner( this, alertListener ).run(type);
    }
  }
  
  private void showUnavailableAlert( ) {
    // Type 30 leads to the kids page and 24 to the home screen once the alert is answered.
    int alertType = DeepLinkUtils.isDeepLinkPending() ? 
        30
      : 24;
      
    showAlert(alertType);
  }
  
  
  protected void launchNextAfterAlert(int alertType ) {

    // Confirm and cancel both land here; type 21 only informs, so it launches nothing.
    switch (alertType) {
    case 21:

      break;
    case 24:
      launchHomeScreen();
      break;

    case 30:
      launchKidsPage();
      break;

    default:
      Logger.log(TAG, "default reached in launchNextAfterAlert: " + alertType);
      break;
    }
  }
  

  private ActionListener alertListener = new ActionListener() {

    @Override
    public void onActionConfirmed(int alertId, View contentView) {
      launchNextAfterAlert(alertId);
    }

    @Override
    public void onActionDismissed(int alertId) {
      
    }

    @Override
    public void onActionCancelled(int alertId) {
      launchNextAfterAlert(alertId);
    }
  };
  
  /**
   * This adapter combines a TabHost and ViewPager together
   * to provide the "swipe left/right" gesture for the tabs.
   */

  public static class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener 
  {
    /**
     * Listens to both sides: tab changes move the pager, and page selections move the tab host.
     */
    private final Context 										context;
    private final TabHost 										tabHost;
    private final ViewPager 									viewPager;
    private final ArrayList<TabInfo> 					tabs = new ArrayList<TabInfo>();
    private View 															selectedTabView;
    private PopupWindow 											pullDownPopup;

    /**
     * Information about a Tab
     */
    static final class TabInfo 
    {
      /**
       * Weak, so the cache does not keep a fragment alive; getItem makes a new one when the old
       * one is gone.
       */
      private WeakReference<Fragment> 			fragmentRef;
      private final String 									tag;
      private final Class<?> 								fragmentClass;
      /**
       * The same bundle is handed to the fragment on creation and later updated with the chosen
       * pull-down item.
       */
      private final Bundle 									arguments;

      TabInfo( String tag, Class<?> _class, Bundle args ) 
      {
        this.tag = tag;
        this.fragmentClass = _class;
        this.arguments = args;
      }
    }

    /**
     * Dummy factory for a dummy tab content.
     */
    static class DummyTabContentFactory implements TabHost.TabContentFactory 
    {
      private final Context context;

      public DummyTabContentFactory( Context context ) 
      {
        this.context = context;
      }

      @Override
      public View createTabContent(String tag) 
      {
        View vTabContent = new View(context);
        vTabContent.setMinimumWidth(0);
        vTabContent.setMinimumHeight(0);
        return vTabContent;
      }
    }

    public TabPagerAdapter( FragmentActivity activity, TabHost tabHost, ViewPager pager ) 
    {
      super(activity.getSupportFragmentManager());
      context = activity;
      this.tabHost = tabHost;
      this.viewPager = pager;
      this.tabHost.setOnTabChangedListener(this);
      this.viewPager.setAdapter(this);
      // Two pages on each side of the current one stay alive, which keeps neighbouring fragments
      // in the weak cache.
      this.viewPager.setOffscreenPageLimit( 2 );
      // Clearing first keeps a single listener even though the activity builds a new adapter for
      // the same pager on every tab rebuild.
      this.viewPager.clearOnPageChangeListeners();
      this.viewPager.addOnPageChangeListener( this );
    }

    /**
     * Add a Tab to our ViewPager / TabHost adapter
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> _class, Bundle args, int tabVisibleOrder ) 
    {
      tabSpec.setContent( new DummyTabContentFactory(context) );
      String tag = tabSpec.getTag();
      TabInfo info = new TabInfo( tag, _class, args );
      tabs.add( info );
      tabHost.addTab( tabSpec );

      // Read after tabHost.addTab so the indicator view for this tab already exists at that index.
      View pullDownMenuView = tabHost.getTabWidget().getChildAt(tabVisibleOrder);
      NavElement navElement = (NavElement) args.getSerializable("com.taldelin.data.navElement");
      if (navElement != null && navElement.viewType.equalsIgnoreCase("pullDownMenu"))
      {
        if (navElement.children != null && navElement.children.size() > 0)
        {	
          // The first child is stored as the initial selection, so updateTabTitle shows its title
          // until another item is chosen.
          info.arguments.putSerializable("com.taldelin.data.navElement.pullMenu", navElement.children.get(0));
          createPullDownMenu(navElement.children, tabVisibleOrder);
          // createPullDownMenu leaves its new popup in pullDownPopup; capturing it here ties each
          // tab to its own menu even after later tabs overwrite the field.
          final PopupWindow tabPopup = pullDownPopup;
          pullDownMenuView.setOnTouchListener(new View.OnTouchListener() 
          {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
              if (event.getAction() == MotionEvent.ACTION_UP)
              {
                // Each pull-down tab shows the menu built for it; pullDownPopup then holds the
                // one shown, which a choice dismisses.
                pullDownPopup = tabPopup;
                pullDownPopup.showAsDropDown(v);
              }
              // Consuming every touch means the tab view's own click handling never runs, so a
              // pull-down tab becomes current only through the pager, as when an item is chosen or
              // the user swipes.
              return true;
            }
          });
        }
      }
      // Tells the pager that getCount has grown, so the new page can be created.
      notifyDataSetChanged();
    }


    @Override
    public int getCount() 
    {
      return tabs.size();
    }

    @Override
    public Fragment getItem(int position) 
    {
      Fragment fragment;
      TabInfo info = tabs.get( position );
      // A fragment is only built when none is cached or the cached one has been collected; its
      // arguments then carry the latest pull-down choice.
      if (info.fragmentRef != null){
        fragment = info.fragmentRef.get();
        if (fragment == null){
          fragment = Fragment.instantiate( context, info.fragmentClass.getName(), info.arguments );
          info.fragmentRef = new WeakReference<Fragment>(fragment);
        }
      }else{
        fragment = Fragment.instantiate( context, info.fragmentClass.getName(), info.arguments );
        info.fragmentRef = new WeakReference<Fragment>(fragment);
      }

      return fragment;
    }

    @Override
    public void onTabChanged(String tag) 
    {
      // On tablets the subcategory stays fixed and the tab is only remembered by name; otherwise
      // the tab tag, which is the element title, becomes the subcategory itself.
      if (AppSettings.getInstance().usesTabletLayout()) {
        AppState.getInstance().currentTabName = tag;

      } else {
        AppState.getInstance().currentTabName = null;
        AppState.getInstance().currentSubCategory = tag;
      }

      int position = tabHost.getCurrentTab();
      // No animation; the resulting onPageSelected sets the tab host to the tab that is already
      // current.
      viewPager.setCurrentItem( position, false );
      
      // Only the previously selected tab is reset, so just two tab views change style per switch.
      if (selectedTabView != null){
        selectedTabView.setBackgroundResource(R.drawable.bg_tab_unselected);
        TextView tabTitle = 
              (TextView) selectedTabView.findViewById(R.id.tab_item);
        tabTitle.setTextColor(Color.parseColor("#7c7c7c"));
      }
      
      selectedTabView = tabHost.getTabWidget().getChildAt(position)
                            .findViewById(R.id.tab);
                  
      selectedTabView.setBackgroundResource(R.drawable.bg_tab_selected);
      TextView newSelectedTabTitle = 
          (TextView) selectedTabView.findViewById(R.id.tab_item);
      newSelectedTabTitle.setTextColor(Color.parseColor("#FFFFFF"));
            
      TabInfo selectedTabInfo = getTabInfo(position);
      if (null != selectedTabInfo)
      {
        // This return also skips the sub-page tracking below.
        if(null == selectedTabInfo.arguments) return;
        
        // For pull-down tabs this puts the chosen item's title on the tab; other tabs have no
        // pull-down entry and keep their own title.
        updateTabTitle(selectedTabInfo, position);
      }

      PageMetrics.trackSubPage();

    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {}

    @Override
    public void onPageSelected( int position ) 
    {
      // Block descendant focus while the tab host follows the pager
      TabWidget widget = tabHost.getTabWidget();
      int oldFocusability = widget.getDescendantFocusability();
      // Focus is blocked so the tab widget does not take focus away from the page content while
      // the tab host follows a swipe; the old setting is then put back.
      widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      tabHost.setCurrentTab(position);
      widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged( int state ) {}


    private void createPullDownMenu(List<NavElement> items, int tabIndex)
    {		
      LinearLayout popupLayout = new LinearLayout(context);
      popupLayout.setOrientation(LinearLayout.VERTICAL);
      popupLayout.setBackgroundColor(Color.parseColor("#26262E"));	//set background
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      popupLayout.setLayoutParams(layoutParams);
      // The 1-pixel padding lets the background show as a border; each item's 1-pixel bottom
      // margin below likewise leaves a separator line.
      popupLayout.setPadding(1, 1, 1, 1);	//set border width

      for (int i = 0; i < items.size(); i++)
      {			
        final NavElement element = items.get(i);

        TextView popupListItem = (TextView) LayoutInflater.from(context).inflate(R.layout.navigation_popup_list_item,popupLayout,false);

        LinearLayout.LayoutParams linearParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0, 0, 0, 1);

        popupListItem.setLayoutParams(linearParams);

        // A null child still gets an empty row, but one without text, tag or click handler.
        if (element != null)
        {			
          popupListItem.setText(element.title);
          final PopupItemTag itemTag = new PopupItemTag();
          itemTag.tabIndex = tabIndex;
          // itemIndex is the position in items, and later it indexes element.children. This
          // holds because the list passed in is that same children list.
          itemTag.itemIndex = i;
          popupListItem.setTag(itemTag);

          popupListItem.setOnClickListener(new View.OnClickListener() 
          {
            @Override
            public void onClick(View v) 
            {
              // Dismisses the popup currently recorded in the field, which the touch handler in
              // addTab set to this tab's menu when it opened it.
              if (pullDownPopup != null && pullDownPopup.isShowing())
              {
                pullDownPopup.dismiss();
              }

              onPullDownItemClicked((PopupItemTag)v.getTag());
              PageMetrics.trackSubPage();
            }
          });
        }
        popupLayout.addView(popupListItem);
      }

      // Built focusable with a transparent background drawable and outside-touchable, so a touch
      // outside the menu closes it.
      pullDownPopup = new PopupWindow(popupLayout, 
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, true);
      pullDownPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      pullDownPopup.setTouchable(true);
      pullDownPopup.setFocusable(true);
      pullDownPopup.setOutsideTouchable(true);
    }

    private void onPullDownItemClicked(PopupItemTag itemTag)
    {
      TabInfo info = getTabInfo(itemTag.tabIndex);		
      if (info == null) return;
      if (info.arguments == null) return;

      NavElement element = (NavElement) info.arguments.getSerializable("com.taldelin.data.navElement");		
      if (element != null && element.children != null)
      {
        // With a live fragment the choice is pushed straight into it; with none yet created only
        // the bundle is updated, and getItem passes it on when it builds the fragment.
        if (info.fragmentRef != null)
        {
          ContentListFragment fragment = (ContentListFragment) info.fragmentRef.get();
          if (fragment != null)
          {
            NavElement clickedElement = element.children.get(itemTag.itemIndex);
            info.arguments.putSerializable("com.taldelin.data.navElement.pullMenu", clickedElement);

            // Moving the pager also moves the tab host through onPageSelected, the only way a
            // pull-down tab becomes current, since its touch listener consumes taps.
            viewPager.setCurrentItem(itemTag.tabIndex,false);
            fragment.setNavElement(clickedElement);
          }
        }
        else
        {
          info.arguments.putSerializable("com.taldelin.data.navElement.pullMenu", element.children.get(itemTag.itemIndex));
          viewPager.setCurrentItem(itemTag.tabIndex, false);
        }
      }
      //make sure to update tab title either if fragment is or isn't null
      updateTabTitle(info, itemTag.tabIndex);
    }

    private void updateTabTitle(TabInfo info, int tabIndex)
    {
      TextView tabTitle = (TextView) tabHost.getTabWidget().getChildAt(tabIndex).findViewById(R.id.tab_item);

      NavElement element = (NavElement) info.arguments.getSerializable("com.taldelin.data.navElement.pullMenu");
      if (element == null || element.title == null) return;
      tabTitle.setText(element.title.toUpperCase(Locale.US));	//capitalize title also in PullDown Menu
      //Remember the selected pull-down item as the current tab name.
      AppState.getInstance().currentTabName = element.title;
    }

    /**
     * Returns null for any index outside the list instead of throwing, which lets callers treat a
     * stale index as nothing selected.
     */
    private synchronized TabInfo getTabInfo( int i )
    {
      TabInfo info = null;
      try
      {
        info = tabs.get(i);
      } 
      catch(Exception ex) {}
      return info;	
    }

    public synchronized void clearTabs()
    {
      if (tabs != null) tabs.clear();
      // The widget check keeps clearAllTabs from running on an empty tab host.
      if( tabHost != null && tabHost.getTabWidget().getTabCount() > 0)
      {
        tabHost.setCurrentTab( 0 );
        tabHost.clearAllTabs();
      }
    }

    //holder of popup item info, set as the tag of a popup list item
    private final class PopupItemTag
    {		
      //index of the Tab to which the Popup belongs
      int tabIndex;
      
      //index of element clicked within popup list of items
      int itemIndex;	
    }
  }
}
