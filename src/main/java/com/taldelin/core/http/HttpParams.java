/*
 * String constants: mostly request parameter names, plus a few fixed values such as operation
 * words and a URL scheme prefix.
 */
package com.taldelin.core.http;

public class HttpParams {
    public static final String ROOT = "root";
    public static final String NODE = "node";
    public static final String CATEGORY = "category";
    public static final String SORT_ORDER_TYPE = "sortOrderType";
    public static final String TKEY = "tkey";
    public static final String PRODUCT_TKEY = "productTkey";
    public static final String VIDEO_TKEY = "videoTkey";
    /**
     * PIN and PIN_PARAM hold the same text, so either constant gives the same parameter name.
     */
    public static final String PIN = "pin";
    public static final String FORMAT = "fmt";
    public static final String SERVICE_CODE = "serviceCode";
    public static final String EMAIL = "email";
    public static final String TERM = "term";
    public static final String CDN = "cdn";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_COMMON_NAME = "deviceCommonName";
    public static final String PLATFORM_CODE = "platformCode";
    public static final String AFFILIATE = "affiliate";
    public static final String OP_TYPE = "opType";

    /**
     * OP_ADD here and OP_DELETE and OP_UPDATE below are the three operation words in this class.
     */
    public static final String OP_ADD = "add";
    public static final String RELAY_STATE = "RelayState";
    /**
     * Ends with the scheme separator, so a path appended to it forms a complete app link.
     */
    public static final String APP_URL_PREFIX = "examplemobile://";
    public static final String USER_DEFINED_VALUE = "USER_DEFINED";
    public static final String DEVICE_SERIAL_NUMBER = "deviceSerialNumber";
    public static final String NETWORK_CODE = "networkCode";
    public static final String PIN_PARAM = "pin";
    public static final String OFFSET_HOURS = "offsetHours";
    public static final String DEVICE_CODE = "deviceCode";
    public static final String UDID = "udid";
    public static final String TV = "tv";
    public static final String TH = "th";
    public static final String THEA = "thea";

    public static final String OP_DELETE = "delete";
    public static final String OP_UPDATE = "update";

    /**
     * NEW_PIN and OLD_PIN are names distinct from PIN.
     */
    public static final String NEW_PIN = "newPin";
    public static final String OLD_PIN = "oldPin";
}
