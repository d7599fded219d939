/*
 * Builds a table of credits for UserSession's current item entirely in code. onAttach keeps the
 * activity as context, onCreate reads the item, and onCreateView creates a TableLayout that
 * addCreditSections fills. Each non-null list adds a title row and then its rows, in a fixed
 * order: cast and crew, producers, directors, writers, music, trivia. The view factories inflate
 * small layouts and cap their width at half the screen width on tablets. When there is no current
 * item, no view is returned.
 */
package com.taldelin.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.comparator.CreditComparator;
import com.taldelin.data.UserSession;
import com.taldelin.util.DeviceUtils;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.model.CastMember;
import com.taldelin.support.model.MusicCredit;
import com.taldelin.support.model.TriviaItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display the credits information for the current Video Asset.
 */
public class CreditsFragment extends Fragment
{
	private ContentItem asset;
	private TableLayout creditsTable;
	/**
	 * The activity from onAttach; every view factory inflates through it.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		asset = UserSession.getInstance().getCurrentItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		if (asset != null)
		{
			creditsTable = new TableLayout(context);
			creditsTable.setWeightSum((float) 0.99);
			creditsTable.setGravity(Gravity.CENTER);
			creditsTable.setPadding(0, 0, 0, DeviceUtils.dpToPx(10));
			addCreditSections();
			view = creditsTable;
		}
		// Null when there is no asset, so the fragment has no UI.
		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		context = activity;
	}

	private void addCreditSections()
	{
		// A non-null but empty list still adds its section title with no rows under it.
		if (asset.castAndCrew != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_cast_crew)));
			addCastRows(asset.castAndCrew);
		}

		if (asset.producers != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_producers)));
			addCastRows(asset.producers);
		}

		if (asset.directors != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_directors)));
			addCastRows(asset.directors);
		}

		if (asset.writers != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_writers)));
			addCastRows(asset.writers);
		}

		if (asset.music != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_music)));
			addMusicCredits(asset.music);
		}

		if (asset.trivia != null)
		{
			creditsTable.addView(createTitleView(context.getString(R.string.credits_did_you_know)));
			addTriviaItems(asset.trivia);
		}
	}

	private TextView createTitleView(String titleText)
	{
		TextView textView = ((TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.credits_title_text_view, null, false));
		if (AppSettings.getInstance().isTablet())
			textView.setMaxWidth(DeviceUtils.getScreenWidth() / 2);
		textView.setText(titleText);
		return textView;
	}

	private void addCastRows(List<CastMember> members)
	{
		for (int i = 0; i < members.size(); i++)
		{
			CastMember member = members.get(i);
			// role is used when non-empty, otherwise job. If the result matches the localized
			// actor string (ignoring case), the name is shown in both columns: for example, an
			// empty role, job Actor and name N gives the row "N | N".
			String jobTitle = member.role.length() > 0 ? member.role : member.job;
			if (jobTitle.equalsIgnoreCase(context.getString(R.string.c_actor)))
				jobTitle = member.name;
			TableRow row = createCastRow((float) 0.49);
			TextView tmpTv = createSubItemTitleView();
			// On phones only the title column is uppercased; the name column keeps its case.
			if (!AppSettings.getInstance().isTablet())
				jobTitle = jobTitle.toUpperCase(Locale.getDefault());
			tmpTv.setText(jobTitle);
			row.addView(tmpTv);
			tmpTv = createSubItemDescriptionView();
			tmpTv.setText(member.name);
			row.addView(tmpTv);
			creditsTable.addView(row);
		}
	}

	private void addMusicCredits(List<MusicCredit> credits)
	{
		Locale locale = Locale.getDefault();
		TextView tmpTv;
		// Sorts the caller's list in place, so asset.music stays in comparator order afterward.
		Collections.sort(credits, new CreditComparator());
		for (int j = 0; j < credits.size(); j++)
		{
			MusicCredit credit = credits.get(j);
			// An exact, case-sensitive match with the localized music string gives a single "music
			// by" line. Any other credit gets a title line, plus artist and composer lines when
			// those are non-empty.
			if (credit.title.equals(context.getString(R.string.c_music)))
			{
				tmpTv = createSubItemTitleView();
				tmpTv.setText(context.getString(R.string.music_by) + " " + ((AppSettings.getInstance().isTablet()) ? credit.composer : credit.composer.toUpperCase(locale)));
				creditsTable.addView(tmpTv);
			}
			else
			{
				tmpTv = createSubItemTitleView();
				tmpTv.setPadding(DeviceUtils.dpToPx(3), DeviceUtils.dpToPx(10), 0, 0);
				tmpTv.setText((AppSettings.getInstance().isTablet()) ? credit.title : credit.title.toUpperCase(locale));
				creditsTable.addView(tmpTv);
				if (credit.artist.length() > 0)
				{
					tmpTv = createSubItemDescriptionView();
					tmpTv.setText(context.getString(R.string.artist) + " " + credit.artist);
					creditsTable.addView(tmpTv);
				}

				if (credit.composer.length() > 0)
				{
					tmpTv = createSubItemDescriptionView();
					tmpTv.setText(context.getString(R.string.composer) + " " + credit.composer);
					creditsTable.addView(tmpTv);
				}
			}
		}
	}

	private void addTriviaItems(List<TriviaItem> trivia)
	{
		// Each trivia entry becomes one description line directly in the table, not inside a row.
		for (int i = 0; i < trivia.size(); i++)
		{
			TriviaItem item = trivia.get(i);
			TextView tmpTv = createSubItemDescriptionView();
			tmpTv.setText(item.text);
			creditsTable.addView(tmpTv);
		}
	}

	private TextView createSubItemTitleView()
	{
		TextView textView = ((TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.credits_sub_item_title_view, null, false));
		if (AppSettings.getInstance().isTablet())
			textView.setMaxWidth(DeviceUtils.getScreenWidth() / 2);
		return textView;
	}

	private TextView createSubItemDescriptionView()
	{
		TextView textView = ((TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.credits_sub_item_description_view, null, false));
		if (AppSettings.getInstance().isTablet())
			textView.setMaxWidth(DeviceUtils.getScreenWidth() / 2);
		return textView;
	}

	/**
	 * Cast rows get a weight sum of 0.49 inside the table's 0.99.
	 */
	private TableRow createCastRow(float weightSum)
	{
		TableRow row = new TableRow(context);
		row.setWeightSum(weightSum);
		return row;
	}
}
