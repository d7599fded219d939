/*
 * Builds its body from the current session's account info at send time, so the PIN and any ratings
 * must be stored there before submitting. The JSON reply becomes a ParentalControlResponse.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.data.UserSession;
import com.taldelin.requests.responses.ParentalControlResponse;
import com.taldelin.support.model.AccountInfo;

import org.json.JSONObject;

/**
 * Saves the parental controls of the account record (53): its PIN and, when asked, its four
 * ratings. The server answers ERROR "30-44" to a wrong PIN.
 */
public class SavePinRequest extends HttpTask {
	private final boolean withRatings;

	public SavePinRequest(boolean withRatings) {
		super(53, R.string.path_parental);
		this.withRatings = withRatings;
	}

	@Override
	protected String getBody() {
		// The account info is read when the body is built, not at construction, so changes made
		// after the request was created are still sent.
		AccountInfo info = UserSession.getInstance().getAccountInfo();
		String body = form(HttpParams.PIN, info.getPin());
		// With withRatings false only the PIN pair is sent. With it true, the four rating pairs
		// follow after an ampersand, in the order SubMovies, SubTVShows, PrimaryMovies,
		// PrimaryTVShows.
		return !withRatings ? body : body + "&" + form("SubMovies", info.getSubMoviesRating(), "SubTVShows",
				info.getSubTvRating(), "PrimaryMovies", info.getPrimaryMoviesRating(), "PrimaryTVShows",
				info.getPrimaryTvRating());
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new ParentalControlResponse(new JSONObject(body));
	}
}
