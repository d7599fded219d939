/*
 * Base of every request: a subclass fixes a type code and a URL, fills params or getBody, and
 * overrides parse. ServiceManager calls execute on a worker thread, which builds the URL, serves
 * or stores GET bodies in a shared static cache, sends through send, parses, and stamps the
 * status. deliver then runs on the main thread and routes the response to onResponse or onError
 * unless the task was cancelled. fromJson and listFromJson map JSON into model classes by
 * reflection for the parsers.
 */
package com.taldelin.core.http.task;

import android.net.Uri;

import com.taldelin.HBOApplication;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.HttpClient;
import com.taldelin.core.http.HttpRequest;
import com.taldelin.core.http.HttpRequestFactory;
import com.taldelin.core.http.HttpRequester;
import com.taldelin.login.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * One call to the server, the base of every request and task: a GET of its URL and parameters
 * (a POST when it has a form body), the answer parsed into its response, stamped with the type
 * code and request id, and handed to its listener on the main thread by ServiceManager.
 */
public abstract class HttpTask {
	/**
	 * Shared by all tasks and keyed by the full URL with its query, it holds the raw bodies of
	 * GETs made with useCache. No entry is ever removed here, and access is synchronized because
	 * tasks run on several threads.
	 */
	private static final Map<String, String> cache = new HashMap<>();
	/** How long a page's answer may take to arrive. */
	public static final int READ_TIMEOUT_MS = 30000;
	/**
	 * The type code names the kind of request; requestId starts equal to it and can be changed so
	 * a listener can tell apart two calls of one type.
	 */
	private final int type;
	private int requestId;
	private String url;
	private ResponseListener callback;
	private boolean useCache;
	private boolean forceRefresh;
	/**
	 * Written by cancel and read by deliver, which can run on different threads.
	 */
	private volatile boolean cancelled;
	/** Query parameters, named with HttpParams. */
	protected final Map<String, String> params = new LinkedHashMap<>();

	protected HttpTask(int type) {
		this.type = type;
		this.requestId = type;
	}

	/** A task whose URL is the base URL followed by the path in the string resource pathId. */
	protected HttpTask(int type, int pathId) {
		this(type);
		// The URL is fixed when the task is built, so a base URL changed afterwards does not
		// affect this task.
		setUrl(HttpRequester.getBaseUrl() + HBOApplication.getAppContext().getString(pathId));
	}

	public void setCallback(ResponseListener callback) {
		this.callback = callback;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** A cached answer to the same GET is reused. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/** The server is asked even when a cached answer exists. */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/** Nothing is delivered to the listener after this. */
	public void cancel() {
		cancelled = true;
	}

	/** The form body of a POST; null makes the call a GET. */
	protected String getBody() {
		return null;
	}

	/** A form body of name and value pairs, the values encoded. */
	protected static String form(String... namesAndValues) {
		StringBuilder body = new StringBuilder();
		// Arguments come in name and value pairs and need an even count; names are not encoded,
		// for example form("h", "3", "n", null) gives "h=3&n=".
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1];
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(value == null ? "" : Uri.encode(value));
		}
		return body.toString();
	}

	/** Reads the body of a successful answer into this task's response. */
	protected ServiceResponse parse(String body) throws Exception {
		return new ServiceResponse();
	}

	/** Makes the call on the calling thread (never the main one) and returns the response. */
	public ServiceResponse execute() {
		ServiceResponse response = null;
		// Starts at 1, no network, and stays there when the connection check fails, because
		// nothing below runs then.
		int errorType = 1;
		String message = null;
		if (NetworkUtils.isConnected()) {
			try {
				String target = new HttpRequester().buildRequestUrl(url, params);
				String form = getBody();
				String body = null;
				synchronized (cache) {
					// Only GETs read the cache; forceRefresh skips this read but not the write
					// below, so a forced call refreshes the stored body.
					if (form == null && useCache && !forceRefresh) {
						body = cache.get(target);
					}
				}
				if (body == null) {
					// A form body makes the call a POST carrying the stored sign-in token; a GET
					// gets the token through send's fallback.
					body = send(form == null ? HttpRequestFactory.get(target)
							: HttpRequestFactory.post(target, null, HttpClient.getAuthToken(), form));
					// The raw body is stored before parse runs, whatever parse then makes of it.
					if (form == null && useCache) {
						synchronized (cache) {
							cache.put(target, body);
						}
					}
				}
				response = parse(body);
				errorType = 0;
			} catch (Exception e) {
				errorType = 2;
				message = e.getMessage();
			}
		}
		// A failed call still yields a base response, so deliver always has something to route.
		if (response == null) {
			response = new ServiceResponse();
		}
		// Stamping comes last, so a parser's own message survives on success, where message is
		// null.
		response.setStatus(type, requestId, errorType, message);
		return response;
	}

	/** Hands the response to the listener unless the task was cancelled. */
	public void deliver(ServiceResponse response) {
		// A task with no callback runs only for its side effects, such as a token its parser
		// stores.
		if (cancelled || callback == null) {
			return;
		}
		if (response.getErrorType() == 0) {
			callback.onResponse(response);
		} else {
			callback.onError(response);
		}
	}

	private static String send(HttpRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		// The request's own token wins; otherwise the stored sign-in token is used, and having
		// neither means no Authorization header.
		String token = request.getToken() != null ? request.getToken() : HttpClient.getAuthToken();
		if (token != null) {
			connection.setRequestProperty("Authorization", token);
		}
		// Method 1 is a GET with no body; 7 is sent as PUT and any other code as a POST, which
		// needs a non-null body written as UTF-8 form data.
		if (request.getMethod() != 1) {
			connection.setRequestMethod(request.getMethod() == 7 ? "PUT" : "POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(request.getBody().getBytes("UTF-8"));
			out.close();
		}
		int status = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream, which can be null, hence the
		// check below.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = "";
		if (in != null) {
			// The \A delimiter matches only at the start of input, so one next() returns the whole
			// stream; an empty stream has no token and leaves text empty.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
		}
		connection.disconnect();
		if (status >= 400) {
			// The server's error text becomes the exception message that execute puts on the
			// response; an empty 404, for example, gives "HTTP 404".
			throw new IOException(text.length() > 0 ? text : "HTTP " + status);
		}
		return text;
	}

	/**
	 * Fills a new instance of a model class from a JSON object whose keys are the field names:
	 * strings, numbers, booleans, nested models and lists of them.
	 */
	public static <T> T fromJson(JSONObject json, Class<T> type) {
		try {
			// The model needs an accessible no-argument constructor; reflection failures come out
			// as IllegalArgumentException.
			T item = type.newInstance();
			// Walks up the class chain so inherited fields are filled too; an absent key or JSON
			// null leaves a field at its default, and static fields are skipped.
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					Object value = json.opt(field.getName());
					if (value != null && value != JSONObject.NULL && !Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(item, convert(value, field.getType(), field.getGenericType()));
					}
				}
			}
			return item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The models of a JSON array; an absent array gives an empty list. */
	public static <T> ArrayList<T> listFromJson(JSONArray array, Class<T> type) {
		ArrayList<T> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(fromJson(array.optJSONObject(i), type));
		}
		return list;
	}

	private static Object convert(Object value, Class<?> type, Type generic) {
		String text = String.valueOf(value);
		if (type == String.class) {
			return text;
		} else if (type == int.class || type == Integer.class) {
			// Numbers are converted directly and strings are parsed, so 3.9 gives 3 for an int
			// field and "42" gives 42; a non-numeric string throws NumberFormatException.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
		} else if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
		} else if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
		} else if (type == boolean.class || type == Boolean.class) {
			// Only the text "true", in any case, gives true; the number 1, for example, gives
			// false.
			return Boolean.parseBoolean(text);
		} else if (List.class.isAssignableFrom(type)) {
			// The element class comes from the field's declared type argument, so the field must
			// be declared with a class there, such as List<MusicCredit>.
			Class<?> element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
			ArrayList<Object> list = new ArrayList<>();
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.opt(i), element, element));
			}
			return list;
		}
		// Every other type is treated as a nested model and needs a JSON object value.
		return fromJson((JSONObject) value, type);
	}
}
