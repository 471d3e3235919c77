/*
 * Serves as the base for Volley requests whose URL is built from the caller's base URL, an
 * endpoint name and query pairs, and whose reply is parsed with one configured Gson into either a
 * Class or a generic Type. An optional body object is sent as JSON. The caller's RequestParameter
 * supplies the timeout, retries, login, app version and debug flag. Parsed replies are reported to
 * the caller's logger as successful. Failures go through deliverError, which builds a
 * RequestError, tries to attach the server's CocosoftErrorResponse, hands it to the subclass and
 * logs a failure.
 */
package com.zendavio.cocosoftrestapi.requests;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zendavio.cocosoftrestapi.entities.CocosoftErrorResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class GsonRequest<T> extends Request<T> {
	/** Charset for request. */
	private static final String PROTOCOL_CHARSET = "utf-8";

	public static final int SUCCESS_CODE_NO_ANSWER = 100;
	public static final int SUCCESSCODE_LOGIN_FAILED = 101;

	/**
	 * Set only in parseNetworkResponse; it stays 0 when a request fails before a response is
	 * parsed.
	 */
	private int statusCode;
	/**
	 * Each constructor sets exactly one of cls and type, and parsing uses cls whenever it is
	 * non-null.
	 */
	private Class<T> cls;
	private Type type;
	private Gson mGson;
	private RequestParameter requestParameter;
	private Object bodyObject;
	private Long networkTime;
	private RequestCaller requestCaller;

	public static Pair<String, String> newParam(String name, Object value) {
		return Tools.newParam(name, value);
	}

	/**
	 * 
	 * @param caller
	 *            provides the request parameter (baseUrl, credentials, etc.) and logs the request
	 */
	public GsonRequest(RequestCaller caller, int method, String name, Class<T> cls, Pair<String, String>... params) {
		// The query parameters are folded into the URL here because Volley fixes the URL at
		// construction. The error listener is null because failures are routed through the
		// overridden deliverError instead.
		super(method, Tools.createURL(caller.getRequestParameter().getBaseURL(), name, params), null);
		this.requestParameter = caller.getRequestParameter();
		this.requestCaller = caller;
		this.cls = cls;
		// init reads the timeout and retries from requestParameter, so it must run after that
		// field is assigned.
		init();
	}

	public GsonRequest(RequestCaller caller, int method, String name, Type type, Pair<String, String>... params) {
		super(method, Tools.createURL(caller.getRequestParameter().getBaseURL(), name, params), null);
		this.requestParameter = caller.getRequestParameter();
		this.requestCaller = caller;
		this.type = type;
		init();
	}

	public Long getNetworkTime() {
		return networkTime;
	}

	public RequestParameter getRequestParameter() {
		return requestParameter;
	}

	public int getStatusCode() {
		return statusCode;
	}

	private void init() {
		mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter()).create();
		// On each retry Volley adds the current timeout times 1.1 to it, so a 10000 ms timeout
		// grows to 21000 ms and then to 44100 ms.
		DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(requestParameter.getTimeout(),
				requestParameter.getRetries(), 1.1f) {
			@Override
			public void retry(VolleyError error) throws VolleyError {
				// A 401 is thrown straight out, so wrong credentials end the request at once while
				// other errors use the normal retry count.
				if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
					throw new VolleyError(error.networkResponse);
				} else
					super.retry(error);
			}
		};
		setRetryPolicy(defaultRetryPolicy);
	}

	public Gson getGson() {
		return mGson;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		statusCode = response.statusCode;

		try {
			// Volley checks shouldCache only after parsing, so replies over 10000 bytes are still
			// kept out of its cache from here.
			if (response.data.length > 10000) {
				setShouldCache(false);
			}

			networkTime = response.networkTimeMs;

			if (requestParameter.isDebug())
				Log.d("GsonRequest",
						Tools.getNameOfMethod(getMethod()) + " " + getUrl() + " responds " + response.statusCode);
			// A 201 reply carries no body to parse. The result is the last segment of the Location
			// header, so ".../Reservations/42" yields "42", cast unchecked to T. No cache entry is
			// created for 201 replies.
			if (response.statusCode == 201) {
				String location = response.headers.get("Location");
				if (location == null) {
					callRequestLogger(true);
					return Response.success(null, null);
				} else {
					String[] splitLocation = location.split("/");

					String id = splitLocation[splitLocation.length - 1];
					callRequestLogger(true);
					return Response.success((T) id, null);
				}
			} else {
				// The charset comes from the Content-Type header, and Volley's parser supplies its
				// default when none is given.
				String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				T responseGson;
				if (cls != null)
					responseGson = mGson.fromJson(json, cls);
				else
					responseGson = mGson.fromJson(json, type);

				// This is null when the headers forbid caching, and then nothing is stored even if
				// shouldCache is still true.
				Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

				Response<T> responseObject = Response.success(responseGson, cacheEntry);
				callRequestLogger(true);
				return responseObject;
			}
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Logger exceptions are swallowed, so logging cannot change whether a request succeeds or how
	 * its error is delivered.
	 */
	private void callRequestLogger(boolean requestSuccessful) {
		try {
			requestCaller.logNetworkRequest(getMethod(), getUrl(), networkTime, requestSuccessful);
		} catch (Exception e) {
			// logging failures are ignored
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map is built per call. Basic auth is added only when a login exists, encoded
		// with NO_WRAP so no line break lands in the header value.
		HashMap<String, String> headers = new HashMap<String, String>();
		Login login = requestParameter.getLogin();
		if (login !=  null) {
			String credentials;
			String encodedString;
			credentials = String.format("%s:%s", login.getUsername(), login.getPassword());
			encodedString = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			headers.put("Authorization", encodedString);
		}
		Locale locale = Locale.getDefault();
		headers.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
		headers.put("X-App-Version", requestParameter.getAppVersion());

		return headers;
	}

	public void setBodyObject(Object bodyObject) {
		this.bodyObject = bodyObject;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A body object is serialised with the same Gson, so the Date and DateTime adapters also
		// apply to outgoing data. Without one, Volley's default form body is used.
		byte[] body = null;

		if (bodyObject != null) {
			String jsonGson = mGson.toJson(bodyObject);
			Log.d("GsonRequest", "Content: " + jsonGson);
			try {
				body = jsonGson.getBytes(PROTOCOL_CHARSET);
				return body;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else
			body = super.getBody();
		return body;
	}

	@Override
	public String getBodyContentType() {
		return "application/json";
	}

	@Override
	public void deliverError(VolleyError error) {
		// For timeouts and connection failures networkResponse is null. The resulting exception is
		// caught, so the RequestError is still delivered, just without a server error body.
		RequestError requestError = new RequestError();
		requestError.setVolleyError(error, getUrl(), Tools.getNameOfMethod(getMethod()));
		try {
			String json = new String(error.networkResponse.data,
					HttpHeaderParser.parseCharset(error.networkResponse.headers));
			CocosoftErrorResponse cocosoftErrorResponse = mGson.fromJson(json, CocosoftErrorResponse.class);
			requestError.setCocosoftErrorResponse(cocosoftErrorResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The subclass receives the error before the failure is logged.
		deliverRequestError(requestError);
		callRequestLogger(false);
	}

	/**
	 * Receives every failed request, since the constructors register no Volley error listener.
	 */
	public abstract void deliverRequestError(RequestError requestError);
}
