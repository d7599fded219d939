/*
 * Sends page and action metrics to MetricsTracker as Bundles keyed by Metrics_ names. Page type
 * and subtype come from AppState's current category and subcategory, and getSubPageName replaces a
 * pull-down subcategory with its saved selection. Action names are string resources formatted with
 * a user prefix built from the account or profile name, which is empty when no profile exists.
 */
package com.taldelin.metrics;

import android.os.Bundle;
import android.text.TextUtils;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.NavElement;

public class PageMetrics
{

	public static String getPageKey()
	{
		// Gives the page type alone when currentSubCategory is null or empty, otherwise "type|sub".
		// For example, "movies" and "drama" give "movies|drama". The sub part comes from
		// getSubPageName, so for a pull-down it is the saved selection.
		return AppState.getInstance().currentCategory + (TextUtils.isEmpty(AppState.getInstance().currentSubCategory) ? "" : "|"
				+ getSubPageName());
	}

	/**
	 * The action resource gets the user prefix; the page resource is used as it stands.
	 */
	public static void trackAction(int actionName, int pageName)
	{
		trackAction(getFormattedString(actionName),
				getStringRes(pageName));
	}

	public static void trackAction(String actionName, String pageName)
	{
		Bundle bundle = new Bundle();

		bundle.putString("Metrics_ActionName", actionName);

		// The same page name fills both page type and page name.
		bundle.putString("Metrics_PageType", pageName);
		bundle.putString("Metrics_PageName", pageName);

		MetricsTracker.logAction(bundle);
	}

	public static void trackTwitterFollow(String name, String pageName)
	{
		Bundle bundle = new Bundle();

		bundle.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		// Uses the raw currentSubCategory, not the pull-down selection that trackSubPage reports.
		bundle.putString("Metrics_PageSubType", AppState.getInstance().currentSubCategory);
		bundle.putString("Metrics_TwitterFollowName", name);
		bundle.putString("Metrics_PageName", pageName);

		MetricsTracker.logTwitterFollow(bundle);
	}

	public static void trackSubPage()
	{
		Bundle bundle = new Bundle();
		bundle.putString("Metrics_PageType", AppState.getInstance().currentCategory);
		// Subtype and page key both go through getSubPageName, so a pull-down reports its saved
		// selection.
		bundle.putString("Metrics_PageSubType", getSubPageName());
		bundle.putString("Metrics_PageName", getPageKey());

		MetricsTracker.logSubPage(bundle);
	}

	public static void trackPage(String pageName)
	{
		Bundle bundle = new Bundle();
		// On the settings page while logged in, fixed settings strings replace the current
		// category and subcategory.
		if (AppState.getInstance().currentPage == AppState.PageType.SettingsPage
				&& AppSettings.getInstance().isLoggedIn())
		{
			bundle.putString("Metrics_PageType",
					HBOApplication.getAppContext().getString(R.string.m_settings));
			bundle.putString("Metrics_PageSubType",
					HBOApplication.getAppContext().getString(R.string.m_settings_signin_signout));
		}
		else
		{
			bundle.putString("Metrics_PageType", AppState.getInstance().currentCategory);
			bundle.putString("Metrics_PageSubType", AppState.getInstance().currentSubCategory);
		}

		bundle.putString("Metrics_PageName", pageName);

		MetricsTracker.logPage(bundle);
	}

	private static String getSubPageName()
	{
		String subPageKey = null;
		// With no sub type this returns null. A missing nav element falls back to currentSubCategory.
		if (AppState.getInstance().currentSubCategory != null)
		{
			// if sub type is a pull-down menu,
			// get actual sub type from the saved pull-down selection
			NavElement navElement = AccountManager.getInstance().findElement(AppState.getInstance().currentCategory,
					AppState.getInstance().currentSubCategory);
			// A null element, or one of another type, keeps currentSubCategory as the sub page
			// name.
			if (
					navElement != null
							&& navElement.type.equalsIgnoreCase("pullDownMenu")
					)
			{
				subPageKey = AppState.getInstance().pullDownSubType;
			}
			else
			{
				subPageKey = AppState.getInstance().currentSubCategory;
			}
		}
		return subPageKey;
	}

	private static String getStringRes(int stringId)
	{
		return HBOApplication.getAppContext().getString(stringId);
	}

	public static String getFormattedString(int resId)
	{
		// The prefix fills the resource's format placeholder; if the resource is "%sPlay" and the
		// user name is u, the result is "u_Play", and with no profile it is "Play".
		return String.format(getStringRes(resId), getUserPrefix());
	}

	private static StringBuilder getUserPrefix()
	{
		StringBuilder result = new StringBuilder();
		if (AppSettings.getInstance().hasProfile())
		{
			String username = UserSession.getInstance().getAccountInfo().getUserName();
			// A null account user name falls back to the profile's name; the underscore is
			// appended either way.
			result.append((username == null ? UserSession.getInstance().getProfile().name : username) + "_");
		}
		return result;
	}
}
