package com.taldelin.support.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.taldelin.HBOApplication;
import com.taldelin.login.DeepLinkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.Analytics;
import com.taldelin.support.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * handleIntent() stores the link and resolve() turns it into page state pushed through Analytics.
 * reset() drops the instance, so the next getInstance() starts with no URI.
 */
public class DeepLinkHandler {

    public static final String GO_V1_ID = "goV1Id";
    public static final String GO_V2_ID = "goV2Id";
    private static final String VIDEO_TKEY_PARAM = "videoTkey";
    private static final String VIDEO_TYPE_PARAM = "videoType";
    private static final String LANG_PARAM = "lang";
    private static final String MOVIE_CODE = "MO";
    private static final String SERIES_CODE = "series";
    private static final String SEASON_CODE = "season";

    private static final String SERIES_SUFFIX = "/SERIES";
    private static final String COLLECTION_SUFFIX = "/COLLECTION";

    /**
     * Maps the media type from goV2Id to a category code. Series, season and episode share "ASE",
     * and unknown types fall back to MOVIE_CODE.
     */
    private static final Map<String, String> TYPE_CODES = new HashMap<>();
    static {
        TYPE_CODES.put("movie", MOVIE_CODE);
        TYPE_CODES.put("series", "ASE");
        TYPE_CODES.put("season", "ASE");
        TYPE_CODES.put("episode", "ASE");
        TYPE_CODES.put("comedy", "CO");
        TYPE_CODES.put("documentary", "DO");
        TYPE_CODES.put("family", "FA");
        TYPE_CODES.put("sport", "ST");
        TYPE_CODES.put("latenight", "LN");
    }

    private static final String TAG = "DeepLink";

    private Uri uri;
    private String payload;
    private List<String> stateCodes;
    private String stateCode;
    private String tKey;
    private String productType = "";
    private boolean stateManagementEnabled;

    private enum LinkType {
        SERIES,
        COLLECTION,
        NONE
    }

    private LinkType linkType;

    private static DeepLinkHandler instance;

    public static DeepLinkHandler getInstance() {
        if(instance == null){
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }


    public boolean handleIntent(Intent intent) {
        final boolean result;
        // A disabled feature, a null intent or missing data drops the whole handler state and
        // reports false.
        if (DeepLinkUtils.isDisabled() || intent == null || intent.getData() == null) {
            reset();
            result = false;
        } else {
            // setUri must run first because resolve() depends on uri, path and payload.
            setUri(intent.getData());
            storeCampaign(intent.getData());
            Analytics.getInstance().reset();
            result = true;
        }
        return result;
    }


    private String path;

    private void setUri(Uri uri) {
        this.uri = uri;
        this.path = uri.getPath();
        this.tKey = null;
        // payload is the first path segment unless it contains a dot; null selects the path-based
        // branch in resolveStateCode().
        this.payload = getFirstPathSegment(uri);
    }

    /**
     * Queries and stores campaign data if found within the deep link URI.
     * @param data URI to query for campaign data
     */
    private void storeCampaign(Uri data) {
        // The stored campaign is replaced on every link, and becomes null when the link has no
        // "camp" parameter.
        campaign.capture( data );
    }

    private final CampaignTracker campaign = new CampaignTracker();
    /**
     * Contains any campaign-related value from the current deep link. This method returns the current value and then
     * clears the last campaign value. Successive calls to this method will return null until a new DeepLink containing
     * a campaign related value is encountered.
     * @return Present if provided by the current deep link.
     */
    public String getCampaign() {
        return campaign.consume();
    }

    /**
     * Track campaign-related Deep Link info
     */
    private static class CampaignTracker {
        /**
         * Query params key that can contain campaign related value
         */
        private static final String CAMP_QUERY_PARAM = "camp";

        /**
         * Campaign info possibly provided within the current deep link
         */
        private String campaignValue;

        /**
         * Queries and stores campaign data if found within the deep link URI.
         * @param data URI to query for campaign data
         */
        public void capture( final Uri data ) {
            final String campValue = data.getQueryParameter(CAMP_QUERY_PARAM);
            this.campaignValue = campValue;
        }

        /**
         * Contains any campaign-related value from the current deep link. This method returns the current value and then
         * clears the last campaign value. Successive calls to this method will return null until a new DeepLink containing
         * a campaign related value is encountered.
         * @return Present if provided by the current deep link.
         */
        public String consume() {
            // Read-once: the value is cleared, so a second call returns null.
            String tmpCampaignValue = campaignValue;
            campaignValue = null;
            return tmpCampaignValue;
        }
    }

    public void resolve() {

        if (uri == null)
            return;

        this.stateManagementEnabled = AppSettings.getInstance().isStateManagementEnabled();

        // The saved category and sub category codes are blanked before new ones are loaded, so
        // values from an earlier link do not linger.
        if (stateManagementEnabled) {
            PreferenceStore.putStrings(HBOApplication.getAppContext(),
                    new String[]{"selected_sub_category_state_code", "selected_category_state_code"},
                    new String[] {"", ""});
            loadStateCodesFromPhone();
        } else {
            loadStateCodesFromMenu();
        }

        // No matching state code means no category state is saved and no page is routed.
        if (stateCode == null)
            return;

        if (stateCode.contains(".")) {
            // Sub category deep link: category and sub category state codes separated by a dot
            String stateCodes[] = stateCode.replace(".", " ").split(" ");

            String category = updateStateForCategory(stateCodes[0]);
            updateStateForSubCategory(category, stateCode);

        } else {
            updateStateForCategory(stateCode);
        }

        routeByLinkType();
    }

    private void routeByLinkType() {
        // With no key after the state code, only category state is set.
        if(TextUtils.isEmpty(tKey))
            return;

        switch (linkType) {
            case NONE:
                updateStateForProductInfoPage(tKey);
                break;
            case COLLECTION:
                updateStateForDetailsPage(tKey, -1);
                break;
            case SERIES:
                // "KEY/3" opens details for KEY at season 3. "KEY/abc" or "KEY/0" opens the
                // product info page for "abc" or "0". "KEY/" splits into one part and opens
                // details with no season.
                if(tKey.contains("/")) {
                    String[] pair = tKey.split("/");
                    if (!TextUtils.isEmpty(pair[0])) {
                        if(pair.length > 1 && !TextUtils.isEmpty(pair[1])) {
                            int currentSeason = -1;
                            try {
                                currentSeason = Integer.parseInt(pair[1]);
                            } catch (NumberFormatException nfe) {
                                // not a season number, treated as a product key
                            }

                            if(currentSeason > 0) {
                                updateStateForDetailsPage(pair[0], currentSeason);
                            } else {
                                updateStateForProductInfoPage(pair[1]);
                            }

                        } else {
                            updateStateForDetailsPage(pair[0], -1);
                        }
                    }

                } else {
                    updateStateForDetailsPage(tKey, -1);
                }
                break;
        }
    }

    /**
     * With state management on, the code is saved and returned unchanged; otherwise the resolved
     * category is returned.
     */
    private String updateStateForCategory(String stateCode) {
		if(stateManagementEnabled) {
            PreferenceStore.putStrings(HBOApplication.getAppContext(),
                    new String[]{"selected_category_state_code"},
                    new String[] {stateCode});
        } else {
            stateCode = AccountManager.getInstance().resolveCategory(stateCode);
        }
        return stateCode;
    }

    private void updateStateForSubCategory(String category, String stateCode) {
        RequestParams params = new RequestParams();
        params.setType(1);

        if(stateManagementEnabled) {
            PreferenceStore.putStrings(HBOApplication.getAppContext(),
                    new String[]{"selected_sub_category_state_code"},
                    new String[] {stateCode});
        } else {
            NavElement categoryElement = AccountManager.getInstance().findElement(category);
            String subCategory = AccountManager.getInstance().findSubCategory(categoryElement, stateCode);

            params.put("currentCategory", category);
            params.put("currentSubCategory", subCategory);
        }

        params = Analytics.getInstance().prepareState(params);
        Analytics.getInstance().pushState(params);
    }

    private void updateStateForDetailsPage(String tKey, int season) {
        RequestParams params = new RequestParams();
        params.setType(2);
        params.put("series_tkey", tKey);
        // A season of 0 or less is sent as an empty string.
        params.put("initial_season", season > 0 ? String.valueOf(season) : "");
        params.put("product_type", productType);

        params = Analytics.getInstance().prepareState(params);
        Analytics.getInstance().pushState(params);
    }

    private void updateStateForProductInfoPage(String tKey) {
        RequestParams params = new RequestParams();
        params.setType(0);
        params.put("productTKey", tKey);

        copyQueryParam(uri, VIDEO_TKEY_PARAM, params, "video_tKey");
        copyQueryParam(uri, VIDEO_TYPE_PARAM, params, "video_type");
        copyQueryParam(uri, LANG_PARAM, params, "video_lang");

        params = Analytics.getInstance().prepareState(params);
        Analytics.getInstance().pushState(params);
    }

    /**
     * A parameter absent from the URI is not copied; the return value tells whether it was.
     */
    private static boolean copyQueryParam(Uri uri, String uriKey, RequestParams params, String key) {
        String value = uri.getQueryParameter(uriKey);
        if(value != null) {
            params.put(key, value);
            return true;
        }
        return false;
    }

    private String resolveStateCode() {

        if(uri == null)
            return null;

        if(payload == null) {

            // The suffix is removed from the path before matching. For example,
            // "/movies/SERIES/ABC" becomes "/movies/ABC"; candidate "movies" then matches
            // "/movies/" and tKey is "ABC".
            if(path.contains(SERIES_SUFFIX)) {
                linkType = LinkType.SERIES;
                path = path.replace(SERIES_SUFFIX, "");
                productType = "CATEGORY";

            } else if(path.contains(COLLECTION_SUFFIX)) {
                linkType = LinkType.COLLECTION;
                productType = "PACKAGE";
                path = path.replace(COLLECTION_SUFFIX, "");

            } else {
                linkType = LinkType.NONE;
            }

            // Candidates are tried in list order and the first one found in the path wins.
            for (final String candidate : stateCodes) {

                final String candidatePattern = "/" + candidate.replace(SERIES_SUFFIX, "").replace(COLLECTION_SUFFIX, "") + "/";

                if (!path.contains(candidatePattern)) {
                    continue;
                }

                final int pos = path.indexOf(candidatePattern) + candidatePattern.length();
                // When nothing follows the matched code, the link has no tKey.
                if (pos < path.length() ) {
                    tKey = path.substring(pos);
                }
                return candidate;
            }

        } else {

            Map<String, String> dataMap = parsePayload(payload);

            if (dataMap != null) {

                // tKey comes from goV1Id. Without a goV2Id of at least three colon-separated
                // parts the link names no page.
                tKey = dataMap.get(GO_V1_ID);

                String goV2Id = dataMap.get(GO_V2_ID);
                String mediaType = extractGoV2Part(goV2Id);
                if (mediaType == null)
                    return null;

                switch (mediaType) {
                    case SERIES_CODE:
                        linkType = LinkType.SERIES;
                        productType = "CATEGORY";
                        break;
                    case SEASON_CODE:
                        linkType = LinkType.SERIES;
                        productType = "BUNDLE";
                        break;
                    default:
                        linkType = LinkType.NONE;
                        break;
                }

                // For example, goV2Id "a:b:series" gives SERIES, CATEGORY and code "ASE".
                return TYPE_CODES.containsKey(mediaType) ? TYPE_CODES.get(mediaType) : MOVIE_CODE;

            }
        }

        return null;
    }

    private void loadStateCodesFromMenu() {
        stateCodes = new ArrayList<>();

        // Codes are collected from top-level categories and one level of children, with null
        // entries or codes skipped.
        if (AccountManager.getInstance() == null)
            return;

        final ArrayList<NavElement> root = AccountManager.getInstance().getMenuItems();

        if (root != null) {
            // Collect the state codes of the categories and their sub categories
            for (final NavElement category : root) {
                if (category == null || category.stateCode == null)
                    continue;

                stateCodes.add(category.stateCode);

                if (category.children == null)
                    continue;

                for (final NavElement subcategory : category.children) {
                    if (subcategory == null || subcategory.stateCode == null)
                        continue;

                    stateCodes.add(subcategory.stateCode);
                }
            }
        }

        stateCode = resolveStateCode();
    }

    private void loadStateCodesFromPhone() {

        // Returns early and leaves stateCodes and stateCode unchanged.
        if (CategoryTabs.getInstance().categories == null)
            return;

        stateCodes = new ArrayList<>();

        // Only the category at index 1 and two levels below it are collected.
        NavElement movieCategory = CategoryTabs.getInstance().categories.get(1);

        if(movieCategory == null || movieCategory.children == null)
            return;

        for (final NavElement subcategory : movieCategory.children){

            if(subcategory == null)
                continue;

            if (subcategory.stateCode != null) {
                stateCodes.add(subcategory.stateCode);
            }

            if(subcategory.children == null)
                continue;

            for (final NavElement element : subcategory.children) {
                if (element.stateCode != null) {
                    stateCodes.add(element.stateCode);
                }
            }
        }

        stateCode = resolveStateCode();

    }

    /**
     * The first path segment as a payload; null when the path has none or it contains a dot.
     */
    public static String getFirstPathSegment(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        final String firstSegment = segments.isEmpty() ? null : segments.get(0);
        // no segment, or a segment containing a dot, is not a payload
        if( firstSegment == null || firstSegment.contains( "." ) ) {
            return null;
        }
        return firstSegment;
    }

    public static Map<String, String> parsePayload(String payload) {
        // The input must be URL-safe Base64; the decoded bytes are read with the platform default
        // charset.
        try {
            byte data[] = Base64.decode(payload, Base64.URL_SAFE);
            String dataStr = new String(data);

            com.fasterxml.jackson.core.JsonParser jParser = new JsonFactory().createParser(dataStr);

            // Only a top-level START_OBJECT yields a map; any other start, bad Base64 or an
            // IOException yields null. A repeated field keeps its last value.
            if (jParser.nextToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                Map<String, String> m = new HashMap<>();
                // loop through tokens
                while (jParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                    String fieldname = jParser.getCurrentName();
                    m.put(fieldname, jParser.nextTextValue());
                }
                jParser.close();
                return m;
            }

        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /**
     * "x:y:z" returns "z"; null for no id or fewer than three parts.
     */
    public static String extractGoV2Part(String goV2Id) {
        String[] s = goV2Id == null ? new String[0] : goV2Id.split(":");
        return s.length > 2 ? s[2] : null;
    }

}
