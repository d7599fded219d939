/*
 * Builds a tablet detail panel for the item UserSession holds. onCreate captures that item once,
 * onCreateView inflates a landscape or portrait layout and binds its views, and populateViews
 * fills text and shows or hides each section, including the next scheduled airing and an on-demand
 * window. The watchlist, share and language taps all go through onClick. When the user is not
 * logged in, a tap starts LoginActivity for a result, and onActivityResult finishes the action if
 * the login succeeded. buildWatchlistItem converts the asset into the ContentItem that
 * WatchListManager.toggleItem takes, and updateWatchlistButton reads WatchListManager membership
 * to choose the button label.
 */
package com.taldelin.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.UserSession;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.util.DateParser;
import com.taldelin.util.DeviceUtils;
import com.taldelin.support.AppSettings;
import com.taldelin.support.activity.HostActivity;
import com.taldelin.support.model.AssetSchedule;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.ScheduleEntry;
import com.taldelin.tablet.fetch.WatchListManager;
import com.taldelin.tablet.share.ShareManager;
import com.taldelin.tablet.views.FacebookShareDialog;
import com.taldelin.tablet.views.ShareDialog;
import com.taldelin.videoplayer.playback.PlaybackMetricsReporter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tablet detail panel for the asset held by UserSession. Views are filled once in onCreateView;
 * the watchlist label is refreshed again in onResume() and after a login result.
 */
public class AssetInfoLargeFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = "AssetInfoLargeFragment";
	/**
	 * Set once in onCreate and may be null, in which case populateViews only updates the watchlist
	 * label.
	 */
	private com.taldelin.support.deeplink.ContentItem asset;

	/**
	 * Bound in onCreateView; populateViews, onClick and onActivityResult all assume onCreateView
	 * has already run.
	 */
	private TextView titleView, seasonsView, episodeView, descriptionView, availableValueView, ratingValueView, runtimeValueView, releasedValueView, languageValueView, channelNameView, airingScheduleView, airingScheduleMoreView,
			startDateView, endDateView, languageHeaderView;

	private ImageView facebookShareButton, twitterShareButton, hboOnDemandSeparator;

	private LinearLayout releasedLayout, languageLayout;
	private RelativeLayout addToWatchlistLayout, hboChannelLayout, hboOnDemandLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The asset is read only here, so a later change to UserSession's current item is not
		// shown until this fragment is created again.
		asset = UserSession.getInstance().getCurrentItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null root, so container's layout params are not applied to the root.
		// Both layouts must contain every id looked up below.
		ViewGroup view = (ViewGroup) inflater.inflate(DeviceUtils.isLandscape ? R.layout.asset_info_large_land : R.layout.asset_info_large_port, null);

		titleView = (TextView) view.findViewById(R.id.titleText);
		seasonsView = (TextView) view.findViewById(R.id.seasonsTextView);
		episodeView = (TextView) view.findViewById(R.id.episodeText);
		descriptionView = (TextView) view.findViewById(R.id.descriptionText);
		addToWatchlistLayout = (RelativeLayout) view.findViewById(R.id.addtowatchlist);

		facebookShareButton = (ImageView) view.findViewById(R.id.facebookShare);
		twitterShareButton = (ImageView) view.findViewById(R.id.twitterShare);

		availableValueView = (TextView) view.findViewById(R.id.avilableValue);
		ratingValueView = (TextView) view.findViewById(R.id.ratingValue);
		runtimeValueView = (TextView) view.findViewById(R.id.runtimeValue);

		releasedLayout = (LinearLayout) view.findViewById(R.id.released);
		releasedValueView = (TextView) view.findViewById(R.id.releasedValue);

		languageLayout = (LinearLayout) view.findViewById(R.id.languageLayout);
		languageValueView = (TextView) view.findViewById(R.id.languageValue);
		languageHeaderView = (TextView) view.findViewById(R.id.languageHeader);

		hboChannelLayout = (RelativeLayout) view.findViewById(R.id.hboChannelLayout);
		hboOnDemandLayout = (RelativeLayout) view.findViewById(R.id.hboOndemandLayout);
		hboOnDemandSeparator = (ImageView) view.findViewById(R.id.hboOnDemandLayout_seperator);

		channelNameView = (TextView) view.findViewById(R.id.channelName);
		airingScheduleView = (TextView) view.findViewById(R.id.airingSchedule);
		airingScheduleMoreView = (TextView) view.findViewById(R.id.airingScheduleMore);

		startDateView = (TextView) view.findViewById(R.id.startDate);
		endDateView = (TextView) view.findViewById(R.id.endDate);

		// All three taps go to onClick, which switches on the view id; the language value gets its
		// listener later, in bindLanguageSection.
		addToWatchlistLayout.setOnClickListener(this);
		facebookShareButton.setOnClickListener(this);
		twitterShareButton.setOnClickListener(this);

		// Must follow the findViewById calls above, because populateViews writes straight into
		// those fields.
		populateViews();
		return view;
	}

    @Override
    public void onResume() {
        // Runs on every resume so the label matches WatchListManager's membership when the
        // fragment comes back, not only what it was at creation.
        updateWatchlistButton();
        super.onResume();
    }

    /**
     * Fills views in a fixed order: titles, metadata, release year, language, share buttons, then
     * the airing and on-demand schedule, and finally the watchlist label.
     */
    private void populateViews()
	{
		if (asset != null)
		{
			if (!TextUtils.isEmpty(asset.title))
				titleView.setText(asset.title.toUpperCase(Locale.getDefault()));
			else
				titleView.setVisibility(View.GONE);

			if (asset.season != null && asset.episode != null)
			{
				// With R.string.season reading Season, a season of "Season 2" and an episode of
				// "5" gives "Season 2 / <episode> 5"; a season without that word is dropped and
				// only "<episode> 5" is shown.
				String episode = getString(R.string.episode);
				if (asset.season.contains(getString(R.string.season)))
					seasonsView.setText(asset.season + " / " + episode + " " + asset.episode);
				else
					seasonsView.setText(episode + " " + asset.episode);
			}
			else
			{
				seasonsView.setVisibility(View.GONE);
			}

			// These fields are only written when non-null, so a missing value leaves whatever text
			// the layout already holds.
			if (asset.episodeTitle != null)
				episodeView.setText(asset.episodeTitle);
			if (asset.description != null)
				descriptionView.setText(asset.description);

			if (asset.availability != null)
				availableValueView.setText(asset.availability);

			if (asset.rating != null)
				ratingValueView.setText(asset.rating);

			// Runtime is taken as minutes, so "45" shows as "45 min".
			if (asset.runtime != null)
				runtimeValueView.setText(asset.runtime + " min");

			// A missing, blank or non-numeric year or a year of "0" makes the row INVISIBLE rather
			// than GONE, so it keeps its space in the layout.
			if (TextUtils.isEmpty(asset.releaseYear) || !TextUtils.isDigitsOnly(asset.releaseYear) || Integer.parseInt(asset.releaseYear) == 0)
			{
				releasedLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				releasedLayout.setVisibility(View.VISIBLE);
				releasedValueView.setText(asset.releaseYear);
			}

			// The language row is only shown when the asset reports an alternate language.
			if (asset.hasAlternateLanguage)
			{
				languageLayout.setVisibility(View.VISIBLE);
				bindLanguageSection();
			}
			else
			{
				languageLayout.setVisibility(View.GONE);
			}

			// A non-shareable asset hides both buttons; a shareable one makes Twitter visible and
			// leaves Facebook at its layout visibility.
			if (asset == null || asset.shareInfo == null || !asset.shareInfo.shareable)
			{
				facebookShareButton.setVisibility(View.GONE);
				twitterShareButton.setVisibility(View.GONE);
			} else
				twitterShareButton.setVisibility(View.VISIBLE);

			AssetSchedule schedule = asset != null ? asset.schedule : null;
			if (schedule != null)
			{
				if (schedule.airings != null)
				{
					// Present the first airing that starts after the current date/time
					Date dateNow;
					// Formatting the current time in GMT and parsing it back with the same
					// formatter drops any precision the pattern does not print, such as
					// milliseconds.
					DateFormat df = DateFormat.getDateTimeInstance();
					df.setTimeZone(TimeZone.getTimeZone("gmt"));
					try
					{
						dateNow = df.parse(df.format(new Date()));
					}
					catch (ParseException e)
					{
						dateNow = new Date();
					}

					// event1 is the first future airing; event2 is the next airing after it on the
					// same channel.
					ScheduleEntry event1 = null, event2 = null;
					// Linear search to find closest entry
					int i = 0;
					for (; i < schedule.airings.size(); ++i)
					{
						ScheduleEntry se = schedule.airings.get(i);

						// Skip entries whose channel mentions a time zone
						if (se.channel.contains("ZONE"))
							continue;

						Date dateParsed = DateParser.parseDate(se.startTime);
						// Closest event will be after now
						if (dateParsed == null || dateParsed.compareTo(dateNow) <= 0)
							continue;

						// The first qualifying entry in list order wins, so it is the soonest
						// airing only if airings are sorted by start time.
						event1 = se;
						break;
					}

					// Locate the next airing which has the same channel as the current airing
					for (int next = i + 1; next < schedule.airings.size(); ++next)
					{
						// Example: with four airings and event1 at index 1, indexes 2 and 3 are
						// checked for the same channel.
						ScheduleEntry se = schedule.airings.get(next);
						if (event1.channel.equals(se.channel))
						{
							event2 = se;
							break;
						}
					}

					if (event1 != null)
					{
						channelNameView.setText(event1.channel);
						airingScheduleView.setText(event1.scheduleText);
						hboChannelLayout.setVisibility(View.VISIBLE);
						hboOnDemandSeparator.setVisibility(View.VISIBLE);
					}
					else
					{
						hboChannelLayout.setVisibility(View.GONE);
						hboOnDemandSeparator.setVisibility(View.GONE);
					}

					// Cleared when there is no later airing on event1's channel.
					if (event2 != null)
						airingScheduleMoreView.setText(event2.scheduleText);
					else
						airingScheduleMoreView.setText("");
				}
				else
				{
					hboChannelLayout.setVisibility(View.GONE);
					hboOnDemandSeparator.setVisibility(View.GONE);
				}

				// HBO On Demand layout
				if (schedule.onDemand != null && schedule.onDemand.startDate!=null && schedule.onDemand.startDate.length()>0)
				{				
					// Landscape puts label and date on one line, padded with non-breaking spaces;
					// portrait puts the date under the label with a br tag.
					if(DeviceUtils.isLandscape)
					{
						if (schedule.onDemand.startDate != null)
							startDateView.setText(Html.fromHtml("<font color=#7c7c7c>START DATE&nbsp;&nbsp;&nbsp;</font> <font color=#ffffff>" + formatReleaseDate(schedule.onDemand.startDate) + "</font>"));
					
						if (schedule.onDemand.endDate != null)
							endDateView.setText(Html.fromHtml("<font color=#7c7c7c>END DATE&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</font> <font color=#ffffff>" + formatReleaseDate(schedule.onDemand.endDate) + "</font>"));							
					}
					else
					{
						if (schedule.onDemand.startDate != null)
							startDateView.setText(Html.fromHtml("<font color=#7c7c7c>START DATE</font><br> <font color=#ffffff>" + formatReleaseDate(schedule.onDemand.startDate) + "</font>"));
					
						if (schedule.onDemand.endDate != null)
							endDateView.setText(Html.fromHtml("<font color=#7c7c7c>END DATE</font><br> <font color=#ffffff>" + formatReleaseDate(schedule.onDemand.endDate) + "</font>"));					
					}
					
					
					hboOnDemandLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					// Hides the separator even if the airing block above made it visible, so this
					// step has to come after the airing section.
					hboOnDemandSeparator.setVisibility(View.GONE);
					hboOnDemandLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				hboChannelLayout.setVisibility(View.GONE);
				hboOnDemandSeparator.setVisibility(View.GONE);
				hboOnDemandLayout.setVisibility(View.GONE);
			}
		}
		// Runs even when asset is null, so the button always gets a label.
		updateWatchlistButton();
	}

	@SuppressLint("DefaultLocale")
	private void bindLanguageSection()
	{
		languageHeaderView.setText(getString(R.string.also_available_in).toUpperCase(Locale.getDefault()));
		languageValueView.setText(asset.getAlternateLanguage());
		// Taps on the language value are handled in onClick's languageValue case.
		languageValueView.setOnClickListener(this);
    }

	// Converts a yyyy-MM-dd date into MMM dd, yyyy; returns null if it cannot be parsed
	private String formatReleaseDate(String releaseDate)
	{
		String format = null;
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		// The output formatter uses the device's default zone, as the parser does by default, so
		// the parsed calendar day is printed unchanged.
		formatter.setTimeZone(cal.getTimeZone());
		SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try
		{
			// parse reads from the start of the string and ignores trailing text. A value that
			// does not parse leaves format null, and null is returned.
			date = toFormat.parse(releaseDate);
			format = formatter.format(date);
		}
		catch (ParseException e)
		{

		}
		return format;
	}



	/**
	 * Request code for a language tap; the watchlist login uses the literal 1001, and
	 * onActivityResult tells the two apart.
	 */
	private static final int REQUEST_CODE_LOGIN = 1;


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.addtowatchlist:
			// Blocks repeated taps. This class re-enables the button only in onActivityResult
			// after a login that did not succeed; on the other paths the layout is handed to
			// WatchListManager.toggleItem.
			addToWatchlistLayout.setClickable(false);

			if (AppSettings.getInstance().isLoggedIn()) {
				//show progress bar
				addToWatchlistLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				WatchListManager.getInstance().toggleItem(buildWatchlistItem(), addToWatchlistLayout);
				// Membership is checked right after toggleItem returns, and the asset view is
				// reported only if containsOffering is false at that moment.
				if (!WatchListManager.getInstance().containsOffering(asset.offeringId))
					new PlaybackMetricsReporter(getActivity()).reportAssetView(asset.assetId);
			} else {
				Intent myintent = new Intent(getActivity(), LoginActivity.class);
				myintent.putExtra("loginType", "loginUser");
				// Request code 1001 routes the login result to the watchlist branch of
				// onActivityResult.
				myintent.putExtra("loginResult", 1000);
				myintent.putExtra("ButtonType", "Add to Watchlist");
				if(asset!=null&&asset.episodeTitle!=null)
					myintent.putExtra("ButtonTypeVidName",asset.episodeTitle);

				startActivityForResult(myintent, 1001);
			}

			break;
		case R.id.twitterShare:
			// Does nothing while any share dialog is showing or a share is flagged as in progress,
			// so only one share flow is open at a time.
			if ((ShareManager.activeDialog != null && ShareManager.activeDialog.isShowing())||ShareManager.shareInProgress)
				break;
			if (ShareDialog.activeDialog != null && ShareDialog.activeDialog.isShowing())
				break;
			ShareDialog twitterDialog = new ShareDialog();
			twitterDialog.show(getActivity(), null, null);
			// The metric is sent when the dialog opens, not when a share completes.
			trackShare(getString(R.string.m_twitter), getString(R.string.m_tweet));
			break;
		case R.id.facebookShare:
			if ((ShareManager.activeDialog != null && ShareManager.activeDialog.isShowing())||ShareManager.shareInProgress)
				break;
			if (ShareDialog.activeDialog != null && ShareDialog.activeDialog.isShowing())
				break;
			// Set before the dialog is shown. This class never clears the flag, so both share
			// buttons stay blocked until other code resets it.
			ShareManager.shareInProgress=true;
			FacebookShareDialog shareDialog = new FacebookShareDialog(asset.shareInfo);
			shareDialog.show(true, null, getActivity());
			trackShare(getString(R.string.m_facebook), getString(R.string.m_share));
			break;
		case R.id.languageValue:
			if (!AppSettings.getInstance().isLoggedIn()) {
				Intent lang = new Intent(getActivity(), LoginActivity.class);
				lang.putExtra("loginType", "loginUser");
				lang.putExtra("loginResult", 1000);
				lang.putExtra("ButtonType", "Play");
				if(asset!=null&&asset.episodeTitle!=null)
					lang.putExtra("ButtonTypeVidName",asset.episodeTitle);

				startActivityForResult(lang, REQUEST_CODE_LOGIN);
			} else {
				// Switches to the language currently shown, refreshes the host page, then relabels
				// the value with the new alternate language.
				asset.switchLanguage(languageValueView.getText().toString());
				// Assumes the hosting activity is a HostActivity.
				HostActivity hostActivity = (HostActivity) getActivity();
				if(hostActivity != null) {
					hostActivity.refreshPage();
				}
				languageValueView.setText(asset.getAlternateLanguage());
            }
			break;
		default:
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 1001 resumes an Add to Watchlist tap and REQUEST_CODE_LOGIN resumes a language tap. Each
		// runs only if the user is now logged in; resultCode is not checked. Without a login the
		// watchlist button takes taps again.
		if (requestCode == 1001)
		{
            if (AppSettings.getInstance().isLoggedIn()) {
                // Unlike onClick, this path shows no progress bar and reports no asset view.
                WatchListManager.getInstance().toggleItem(buildWatchlistItem(), addToWatchlistLayout);
            } else {
                addToWatchlistLayout.setClickable(true);
            }
        }else if(requestCode == REQUEST_CODE_LOGIN){
			if (AppSettings.getInstance().isLoggedIn()) {
				asset.switchLanguage(languageValueView.getText().toString());
				HostActivity hostActivity = (HostActivity) getActivity();
				if(hostActivity != null) {
					hostActivity.refreshPage();
				}
				languageValueView.setText(asset.getAlternateLanguage());
            }
		}
	}

	/**
	 * Sends one share metric. A null asset leaves the page name null and skips the subtype and
	 * title; an empty title falls back to episodeTitle.
	 */
	private void trackShare(String network, String shareMode)
	{
		Bundle sharebundle = new Bundle();
		sharebundle.putString("Metrics_PageType", getString(R.string.m_video));
		String pageName = null;
		if (asset != null)
		{
			sharebundle.putString("Metrics_PageSubType", asset.episodeTitle);
			if (!TextUtils.isEmpty(asset.title))
				sharebundle.putString("Metrics_AssetTitle", asset.title);
			else
				sharebundle.putString("Metrics_AssetTitle", asset.episodeTitle);
			pageName = asset.getPageName();
		}

		sharebundle.putString("Metrics_PageName", pageName);
		sharebundle.putString("Metrics_AppLocation", getString(R.string.m_product_info));
		sharebundle.putString("Metrics_Social_Network", network);
		sharebundle.putString("Metrics_Social_ShareMode", shareMode);
		MetricsTracker.sendMetrics(sharebundle);
	}

	/**
	 * For an episode (season non-null) the title is the series title and the subtitle is "season /
	 * <short> episode"; otherwise the title is episodeTitle. preferredImage takes priority over
	 * image.
	 */
	private ContentItem buildWatchlistItem()
	{
		if (asset == null)
			return null;

		ContentItem item = new ContentItem();
		item.title = asset.episodeTitle;
		if (asset.season != null)
		{
			item.subtitle = asset.season + " / " + getString(R.string.episode_short) + " " + asset.episode;
			item.title = asset.title;
		}
		item.imageUrl = asset.image;
		item.assetId = asset.assetId;
		item.offeringKey = asset.offeringId;
		item.rating = asset.rating;

		if (asset != null)
		{
			if (asset.preferredImage != null)
				item.imageUrl = asset.preferredImage;
			else if (asset.image != null)
				item.imageUrl = asset.image;
		}

		// Example: with R.string.season reading Season, "Season 3" gives 3 and "4" gives 4. A
		// non-numeric season such as "Special" leaves seasonNumber at its default.
		try
		{
			if (asset.season != null)
			{
				// Strip the localized "season" label to get the number
				if (asset.season.contains(getString(R.string.season)))
				{
					item.seasonNumber = Integer.parseInt(asset.season.replace(getString(R.string.season), "").trim());
				}
				else
				{
					item.seasonNumber = Integer.parseInt(asset.season);
				}
			}
		}
		catch (NumberFormatException e)
		{
		}

		try
		{
			if (asset.episode != null)
				item.episodeNumber = Integer.parseInt(asset.episode);
		}
		catch (Exception e)
		{
		}

		item.seasonName = asset.season;
		return item;
	}

	/**
	 * Shows the remove label only when the user is logged in, an asset exists and its offering is
	 * in WatchListManager; otherwise it shows the add label.
	 */
	private void updateWatchlistButton()
	{
		TextView text = (TextView) addToWatchlistLayout.findViewById(R.id.textView);
		if (AppSettings.getInstance().isLoggedIn() && asset != null && WatchListManager.getInstance().containsOffering(asset.offeringId))
		{
			text.setText(getString(R.string.remove_from_watchlist));
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
		}
		else
		{
			text.setText(getString(R.string.add_to_watchlist));
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
		}
	}

}
