/*
 * Sends the series key and product type as parameters and parses the reply into a
 * DataTaskResponse. It keeps both values for the getters, so whoever holds the request can tell
 * which series and type an answer belongs to.
 */
package com.taldelin.requests;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpParams;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.tasks.response.DataTaskResponse;

import org.json.JSONObject;

/**
 * Loads a series page (25): the seasons of a series (product type CATEGORY), one season (BUNDLE)
 * or a collection (PACKAGE), each with its episodes.
 */
public class SeriesRequest extends HttpTask {
	private final String seriesTkey;
	private final String productType;

	public SeriesRequest(String seriesTkey, String productType) {
		super(25, R.string.path_series);
		this.seriesTkey = seriesTkey;
		this.productType = productType;
		params.put(HttpParams.TKEY, seriesTkey);
		// The product type is sent under the CATEGORY parameter name. For example,
		// SeriesDetailPage passes its product_type argument here.
		params.put(HttpParams.CATEGORY, productType);
	}

	public String getSeriesTkey() {
		return seriesTkey;
	}

	public String getProductType() {
		return productType;
	}

	@Override
	protected ServiceResponse parse(String body) throws Exception {
		return new DataTaskResponse(new JSONObject(body));
	}
}
