/*
 * Builds one signed HTTP request and runs it synchronously on the calling thread. The constructor
 * picks GET, POST with a form body, or DELETE, and adds the Accept header plus the active
 * session's cookie and CSRF token. execute logs the request and calls run. A status of 200 becomes
 * a ServerResponse holding the body and the parsed server Date header; any other status throws a
 * ConnectionException. run leaves status, body and date in fields that execute reads afterwards,
 * so each instance serves one call.
 */
package me.organize.android.api;

import android.content.Intent;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.organize.android.TalledexApp;
import me.organize.android.model.dao.Session;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class APIRequest implements Runnable {

    public static class ServerResponse {
        public String responseString;
        public Date serverDate;

        public ServerResponse(String responseString, Date serverDate) {
            this.responseString = responseString;
            this.serverDate = serverDate;
        }
    }

    public final static String METHOD_GET = "GET", METHOD_POST = "POST", METHOD_DELETE = "DELETE";

    /**
     * The broadcast action used by sendInvalidSessionNotification, built from the class name.
     */
    private static String INVALID_SESSION_NOTIFICATION = APIRequest.class.getName() + ".INVALID_SESSION_NOTIFICATION";
    private static final boolean DEBUG_SLEEP = false;

    /**
     * Parses HTTP dates such as "Tue, 15 Nov 1994 08:12:31 GMT". The English locale keeps day and
     * month names independent of the device language. One static instance is shared by all
     * requests.
     */
    private static SimpleDateFormat serverHeaderDateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    private HttpRequestBase mHttpRequest;
    private String mResponse;
    private Date mDate;
    /**
     * Stays 0 when no response arrives (for example after an I/O error), so execute then throws
     * with code 0.
     */
    private int mCode;

    public APIRequest(String url, List<NameValuePair> nameValuePairs) {
        // A non-null parameter list means POST, and null means GET.
        this(nameValuePairs != null ? METHOD_POST : METHOD_GET, url, nameValuePairs);
    }

    public static void sendInvalidSessionNotification() {
        Intent intent = new Intent(INVALID_SESSION_NOTIFICATION);
        TalledexApp.getContext().sendBroadcast(intent);
    }

    public static void signRequest(HttpRequestBase httpRequest) {
        httpRequest.setHeader("Accept", "application/json, */*");
        Session session = DatabaseManager.getInstance().getActiveSession();
        if (session != null) {
            String cookie = session.getCookie();
            if (Utils.notEmpty(cookie)) {
                httpRequest.addHeader("Cookie", cookie);
            }
            String token = session.getToken();
            if (Utils.notEmpty(token)) {
                httpRequest.addHeader("X-CSRF-Token", token);
            }
        }
    }

    public APIRequest(String httpMethod, String url, List<NameValuePair> nameValuePairs) {
        // Compares by reference, so only the METHOD_POST and METHOD_DELETE constants, or equal
        // string literals, match. Any other string, or POST with null parameters, produces a GET.
        if (httpMethod == METHOD_POST && nameValuePairs != null) {
            mHttpRequest = new HttpPost(url);
            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                ((HttpPost) mHttpRequest).setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the POST is sent with no body.
                Utils.debugError(Log.getStackTraceString(e));
            }
        } else if (httpMethod == METHOD_DELETE) {
            mHttpRequest = new HttpDelete(url);
        } else {
            mHttpRequest = new HttpGet(url);
        }

        // Signing happens at construction, so the request carries whichever session is active
        // then, not the one active at execution time.
        signRequest(mHttpRequest);
    }

    public ServerResponse execute() throws ConnectionException {
        Utils.debug("Request: " + mHttpRequest.getURI().toString());
        // Logging the body reads the entity's content. UrlEncodedFormEntity is repeatable, so the
        // body can still be sent afterwards.
        if (mHttpRequest instanceof HttpEntityEnclosingRequestBase) {
            HttpEntityEnclosingRequestBase httpPost = (HttpEntityEnclosingRequestBase) mHttpRequest;
            HttpEntity entity = httpPost.getEntity();
            if (entity != null) {
                try {
                    Utils.debug("Body: " + IOUtils.toString(entity.getContent(), "UTF-8"));
                } catch (IOException e) {
                    Utils.debugError(Log.getStackTraceString(e));
                }
            }
        }

        run();
        // Only exactly 200 counts as success; 201 or 204, for example, also throw.
        if (mCode == 200) {
            Utils.debug("Response: " + mResponse);
            return new ServerResponse(mResponse, mDate);
        } else {
            if (Utils.notEmpty(mResponse)) {
                Utils.debugError(mResponse);
            }
            Utils.debugError("server error: " + mCode);
            throw new ConnectionException("", mCode);
        }
    }

    @Override
    public void run() {
        String url = mHttpRequest.getRequestLine().getUri();
        // Lowers the priority of whichever thread runs the request, including a direct caller of
        // execute, and never restores it.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // A fresh client is created for every call, using the shared 10-second timeouts.
        HttpClient httpClient = new DefaultHttpClient(APICommunicator.getHttpParams());
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            HttpResponse httpResponse = httpClient.execute(mHttpRequest);
            mCode = httpResponse.getStatusLine().getStatusCode();

            // BasicResponseHandler throws a ClientProtocolException for status 300 and above. In
            // that case mCode is already set, mResponse keeps its earlier value, and the catch
            // below prints the trace.
            mResponse = responseHandler.handleResponse(httpResponse);
            if (mCode != 200) {
                return;
            }
            // The Date header is parsed only for 200 responses; in other cases mDate is not
            // assigned.
            Header date = httpResponse.getFirstHeader("Date");
            try {
                mDate = serverHeaderDateFormat.parse(date.getValue());
            } catch (ParseException e) {
                Utils.debugError(Log.getStackTraceString(e));
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Any I/O error, not only a timeout, lands here and leaves mCode unchanged.
            Utils.debugError(url + " timeout");
        }
    }
}
