/*
 * Builds and caches the Retrofit proxies used to reach the document server and its separate
 * api-info service. It also turns their raw HTTP traffic into strings, JSON or ConnectionException
 * errors. The document API's base URL is not fixed: requestApiInfo fetches it from the api-info
 * host and saves it as ApiInfo, getServerEndpoint reads it back, and getApi builds its proxy from
 * it once. Every request gets headers from the active Session. Every failure goes through
 * OrganizeServerErrorHandler, which broadcasts on 403 and re-checks api info so a maintenance flag
 * can log the user out. resetApi drops both proxies and the stored info, so the next getApi call
 * rebuilds against whatever endpoint is stored by then.
 */
package me.organize.android.api;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.model.dao.ApiInfo;
import me.organize.android.model.dao.Session;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.ApacheClient;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class OrganizeServer {

    public final static boolean STAGING = false;
    /**
     * Broadcast action sent by sendInvalidSessionNotification when a request gets 403. It is
     * prefixed with the class name so receivers can register for it by this exact string.
     */
    public static String INVALID_SESSION_NOTIFICATION = OrganizeServer.class.getName() + ".INVALID_SESSION_NOTIFICATION";
    /**
     * Upload size cap in bytes: 5,000,000, which is about 4.77 MiB.
     */
    public static final int MAX_UPLOAD_FILE_SIZE_BYTES = 5000000;
    /**
     * Pattern for the HTTP Date header, for example "Tue, 05 Mar ... GMT". The English locale
     * keeps day and month names parseable whatever the device language is.
     */
    private static SimpleDateFormat serverHeaderDateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    //retrofit

    private static RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
    /**
     * Built lazily under the class lock in getApi, and set back to null by resetApi.
     */
    private static Api api;
    /**
     * One provider shared by both adapters; each get() call returns a new OrganizeApacheClient.
     */
    private static final OrganizeClientProvider clientProvider = new OrganizeClientProvider();

    private static ApiServerInfo apiServerInfo;
    /**
     * Fixed host asked for /apiinfo, unlike the document API, whose host comes from the stored
     * ApiInfo.
     */
    private static final String API_INFO_ENDPOINT = "https://www.docs-vault.example";
    private static final String STAGING_ENDPOINT = "https://app.stage.docs-vault.example";

    /**
     * Maps a status code to a localized message for getErrorMessage. Key 0 is the "no response"
     * case, matching the status 0 that handleError reports when there is no response.
     */
    private static final Map<Integer, String> errors;

    static {
        errors = new HashMap<Integer, String>();
        errors.put(0, Utils.getString(R.string.no_response));
        errors.put(401, Utils.getString(R.string.wrong_credentials));
        errors.put(403, Utils.getString(R.string.not_signed_in));
        errors.put(404, Utils.getString(R.string.user_not_found));
        errors.put(406, Utils.getString(R.string.user_already_exists));
        errors.put(408, Utils.getString(R.string.timeout_error));
    }

    public interface Api {

        /**
         * Each search asks for rows 0 to 100000, so one request returns the whole list, newest
         * first.
         */
        @GET("/node/search/inbox?start=0&rows=100000&sort=created%20desc")
        Response inbox() throws ConnectionException;

        @GET("/node/search/todo?start=0&rows=100000&sort=created%20desc")
        Response reminders() throws ConnectionException;

        @GET("/node/search/?start=0&rows=100000&sort=created%20desc")
        Response allDocuments() throws ConnectionException;

        /**
         * flags_negated with the quoted value inbox selects nodes that do not carry the inbox
         * flag.
         */
        @GET("/node/search?flags_negated=%22inbox%22&start=0&rows=100000")
        Response archive() throws ConnectionException;

        @FormUrlEncoded
        @POST("/api/user/login")
        String login(@Field("username") String name, @Field("password") String pass) throws ConnectionException;

        @POST("/api/user/logout")
        Response logout(@retrofit.http.Header("Cookie") String cookie, @retrofit.http.Header("X-CSRF-Token") String CSRFToken) throws ConnectionException;

        @FormUrlEncoded
        @POST("/api/user/register")
        Response register(@Field("mail") String email, @Field("username") String name, @Field("pass") String pass, @Field("first_name") String firstName, @Field("last_name") String lastName) throws ConnectionException;

        @FormUrlEncoded
        @POST("/api/user/password_reset_email")
        Response resetPassword(@Field("name") String name) throws ConnectionException;

        @GET("/arjive_category")
        String categories() throws ConnectionException;

        @GET("/arjive_category/{uuid}")
        String category(@Path("uuid") String uuid) throws ConnectionException;

        @GET("/document/{uuid}")
        Response details(@Path("uuid") String uuid) throws ConnectionException;

        @GET("/node/summary")
        Response facets() throws ConnectionException;

        @Headers("Content-Type: application/json")
        @PUT("/document/{uuid}")
        void updateDocument(@Path("uuid") String uuid, @Body JSONObject document, Callback<String> callback);

        @DELETE("/document/{uuid}")
        Response delete(@Path("uuid") String uuid) throws ConnectionException;

        @GET("/restws/session/token")
        Response sessionToken() throws ConnectionException;

        @Multipart
        @POST("/node/upload")
        Response upload(@Part("files") TypedFile file) throws ConnectionException;

        @GET("/contacts/get_labels")
        Response contacts() throws ConnectionException;

        @GET("/node/journal/document")
        Response documentsJournal(@Query("since") long since) throws ConnectionException;

        /**
         * Declared as String, unlike documentsJournal, so it returns the converted body rather
         * than the Response.
         */
        @GET("/node/journal/arjive_category")
        String categoriesJournal(@Query("since") long since) throws ConnectionException;

        @GET("/node/display/{uuid}/preview-{size}.jpg")
        Response previewImage(@Path("uuid") String uuid, @Path("size") String size) throws ConnectionException;

        @GET("/node/api/1/suggest/user_tags")
        void tagsSuggestions(@Query("q") String q, Callback<Response> callback);
    }

    public interface ApiServerInfo {

        @GET("/apiinfo")
        void getApiServer(Callback<String> callback);

    }

    /**
     * The lock makes concurrent first calls build only one proxy. The endpoint is read only at
     * build time, so a later change to the stored ApiInfo has no effect until resetApi clears the
     * proxy.
     */
    public static Api getApi() {
        synchronized (OrganizeServer.class) {
            if (api == null) {
                api = new RestAdapter.Builder()
                        .setServer(getServerEndpoint())
                        .setClient(clientProvider)
                        .setRequestInterceptor(new OrganizeHeadersSetter())
                        .setConverter(new OrganizeServerConverter())
                        .setErrorHandler(new OrganizeServerErrorHandler())
                        .setLog(new OrganizeServerLog())
                        .setLogLevel(logLevel)
                        .build()
                        .create(Api.class);
            }
            return api;
        }
    }

    /**
     * Its error handler is created with true, so a failed api-info call does not start another
     * api-info request from handleError.
     */
    public static ApiServerInfo getApiServerInfo() {
        if (apiServerInfo == null) {
            apiServerInfo = new RestAdapter.Builder()
                    .setServer(API_INFO_ENDPOINT)
                    .setClient(clientProvider)
                    .setRequestInterceptor(new OrganizeHeadersSetter())
                    .setConverter(new OrganizeServerConverter())
                    .setErrorHandler(new OrganizeServerErrorHandler(true))
                    .setLog(new OrganizeServerLog())
                    .setLogLevel(logLevel)
                    .build()
                    .create(ApiServerInfo.class);
        }
        return apiServerInfo;
    }

    public static OrganizeClientProvider getClientProvider() {
        return clientProvider;
    }


    /**
     * Keeps the entity of the last response so the outer execute can consume it after Retrofit has
     * built its Response. Each get() creates a new instance, so this field belongs to a single
     * client.
     */
    private static class OrganizeApacheClient extends ApacheClient {

        private HttpEntity entity;

        public OrganizeApacheClient(HttpClient client) {
            super(client);
        }

        @Override
        protected HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
            HttpResponse response;
            try {
                response = super.execute(client, request);
                entity = response.getEntity();
            } finally {
                client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            }
            return response;
        }

        @Override
        public Response execute(Request request) throws IOException {
            Response response;

            try {
                response = super.execute(request);
            } finally {
                if (entity != null) {
                    try {
                        entity.consumeContent();
                        entity = null;
                    } catch (IOException ignored) {
                    }
                }
            }
            return response;
        }
    }

    private static class OrganizeClientProvider implements Client.Provider {

        @Override
        public Client get() {
            // Every call builds a fresh DefaultHttpClient from APICommunicator's current params.
            return new OrganizeApacheClient(getHttpClient(APICommunicator.getHttpParams()));
        }

        public HttpClient getHttpClient(HttpParams params) {
            return new DefaultHttpClient(params);
        }

    }

    private static class OrganizeHeadersSetter implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("User-Agent", String.format("docs-vault.example/%s (Android %s)", Utils.getAppVersion(), Build.VERSION.RELEASE));
            request.addHeader("Accept", "application/json, */*");
            Session activeSession = DatabaseManager.getInstance().getActiveSession();
            if (activeSession != null) {
                String cookie = activeSession.getCookie();
                if (Utils.notEmpty(cookie)) {
                    request.addHeader("Cookie", cookie);
                }
                String token = activeSession.getToken();
                if (Utils.notEmpty(token)) {
                    request.addHeader("X-CSRF-Token", token);
                }
            }
        }

    }

    public static class OrganizeServerConverter implements Converter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                String bodyContent;
                if (body == null) {
                    bodyContent = null;
                } else {
                    InputStream is = body.in();
                    bodyContent = IOUtils.toString(is, "UTF-8");
                }
                if (JSONObject.class.equals(type)) {
                    return new JSONObject(bodyContent);
                } else if (JSONArray.class.equals(type)) {
                    return new JSONArray(bodyContent);
                }

                return bodyContent;
            } catch (Exception ignored) { }
            return null;
        }

        @Override
        public TypedOutput toBody(Object object) {
            if (object instanceof String) {
                return new TypedString((String) object);
            } else if (object instanceof JSONObject) {
                return new TypedString(object.toString());
            } else {
                return null;
            }
        }
    }

    public static class OrganizeServerErrorHandler implements ErrorHandler {
        /**
         * False with the no-arg constructor. True only for api-info traffic, where it stops
         * handleError from calling requestApiInfo again.
         */
        private boolean handlerForApiInfo;

        public OrganizeServerErrorHandler() {
        }

        public OrganizeServerErrorHandler(boolean handlerForApiInfo) {
            this.handlerForApiInfo = handlerForApiInfo;
        }

        private void logError(RetrofitError cause) {
            Response response = cause.getResponse();
            if (response != null) {
                Utils.debugError(response.getStatus() + " " + response.getReason());
                if (cause.getBody() != null) {
                    Utils.debugError(cause.getBody().toString());
                }
            }
        }

        @Override
        public Throwable handleError(RetrofitError cause) {
            int status = 0;
            String message = "";
            if (cause == null || cause.getResponse() == null) {
                message = Utils.getString(R.string.no_response);
            } else {
                logError(cause);
                if (cause.getBody() != null) {
                    try {
                        JSONObject responseObject = new JSONObject(cause.getBody().toString());
                        message = responseObject.optString("error");
                    } catch (JSONException ignored) {

                    }
                }
                Response response = cause.getResponse();
                if (response != null) {
                    status = response.getStatus();
                    if (status == 403) {
                        sendInvalidSessionNotification();
                    }
                }
            }
            if (!handlerForApiInfo) {
                requestApiInfo(new OrganizeManager.Callback<Boolean>() {
                    @Override
                    public void invoke(Boolean wasSuccess, final Throwable error) {
                        if (!wasSuccess && error instanceof ServerOnMaintenanceException) {
                            Utils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = error.getLocalizedMessage();
                                    OrganizeManager.getInstance().logout(Utils.getContext(), message);
                                }
                            });
                        }
                    }
                });
            }
            return new ConnectionException(message, status);
        }
    }

    public static class OrganizeServerLog implements RestAdapter.Log {
        @Override
        public void log(String message) {
            Utils.debug(message);
        }
    }

    public static HttpClient getHttpClient(HttpParams params) {
        return clientProvider.getHttpClient(params);
    }

    /**
     * Reads the body as UTF-8. A null body gives null, and a read failure becomes
     * ConnectionException with an empty message and status 0.
     */
    public static String responseToString(Response response) throws ConnectionException {
        TypedInput body = response.getBody();
        if (body != null) {
            try {
                return IOUtils.toString(body.in(), "UTF-8");
            } catch (IOException e) {
                throw new ConnectionException("", 0);
            }
        }
        return null;
    }

    public static String getPreviewLink(String uuid, String size) {
        return getServerEndpoint() + String.format("/node/display/%s/preview-%s.jpg", uuid, size);
    }

    public static String getDownloadLink(String uuid, String name) {
        return getServerEndpoint() + String.format("/node/download/%s/%s", uuid, name);
    }

    /**
     * Receivers registered for INVALID_SESSION_NOTIFICATION get this; the handler sends it for
     * each 403.
     */
    public static void sendInvalidSessionNotification() {
        Intent invalidSessionIntent = new Intent(INVALID_SESSION_NOTIFICATION);
        TalledexApp.getContext().sendBroadcast(invalidSessionIntent);
    }

    public static String getServerEndpoint() {
        String endpoint = null;
        ApiInfo apiInfo = DatabaseManager.getInstance().getApiInfo();
        if (apiInfo != null && Utils.notEmpty(apiInfo.getEndpoint())) {
            endpoint = apiInfo.getEndpoint();
            if (!endpoint.startsWith("https://")) {
                endpoint = "https://" + endpoint;
            }
        }
        return endpoint;
    }

    /**
     * Both proxies are cleared under the same lock getApi uses, together with the stored ApiInfo
     * rows. The next getApi builds from getServerEndpoint at that time, so fresh info must be
     * stored through requestApiInfo before then.
     */
    public static void resetApi() {
        synchronized (OrganizeServer.class) {
            api = null;
            apiServerInfo = null;
            DatabaseManager.getInstance().getApiInfoDao().deleteAll();
        }
    }

    /**
     * Unmapped codes fall back to server_error. For example, 404 gives user_not_found and 500
     * gives server_error.
     */
    public static String getErrorMessage(int statusCode) {
        String error = errors.get(statusCode);
        if (error == null) {
            error = Utils.getString(R.string.server_error);
        }
        return error;
    }

    /**
     * Carries the server's maintenance message, which handleError passes to logout as the text to
     * show.
     */
    private static class ServerOnMaintenanceException extends Exception {
        public ServerOnMaintenanceException(String message) {
            super(message);
        }
    }

    /**
     * Returns the first header named Date, matched case-insensitively, parsed with
     * serverHeaderDateFormat. A parse failure is logged and gives null, and so does having no Date
     * header.
     */
    public static Date getServerDate(Response response) {
        for (Header header : Utils.emptyIfNull(response.getHeaders())) {
            if ("Date".equalsIgnoreCase(header.getName())) {
                try {
                    return serverHeaderDateFormat.parse(header.getValue());
                } catch (ParseException e) {
                    Utils.debugError(Log.getStackTraceString(e));
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Expects a top-level "android" object with "api_endpoint" and "api_version", plus an optional
     * "_maintenance" object with "active" and "message". "android" is read before the maintenance
     * check, so without it the callback gets a JSONException even during maintenance. When
     * maintenance is active, the callback gets false with ServerOnMaintenanceException and nothing
     * is stored. Otherwise the existing ApiInfo, or a new one, is updated and saved, and the
     * callback gets true. A cached Api proxy keeps its old endpoint until resetApi.
     */
    public static void requestApiInfo(final OrganizeManager.Callback<Boolean> callback) {
        getApiServerInfo().getApiServer(new Callback<String>() {
            @Override
            public void success(String json, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject jsonApi = jsonObject.getJSONObject("android");
                    String endpoint;
                    String apiVersion;
                    JSONObject maintenanceObject = jsonObject.optJSONObject("_maintenance");
                    boolean active = false;
                    String message = null;
                    if (maintenanceObject != null) {
                        active = maintenanceObject.optBoolean("active");
                        message = maintenanceObject.optString("message");
                    }

                    if (active) {
                        callback.invoke(false, new ServerOnMaintenanceException(message));
                        return;
                    }

                    ApiInfo apiInfo = DatabaseManager.getInstance().getApiInfo();
                    if (apiInfo == null) {
                        apiInfo = new ApiInfo();
                    }
                    endpoint = jsonApi.getString("api_endpoint");
                    apiVersion = jsonApi.getString("api_version");
                    apiInfo.setEndpoint(endpoint);
                    apiInfo.setVersion(apiVersion);

                    DatabaseManager.getInstance().getApiInfoDao().insertOrReplace(apiInfo);

                    callback.invoke(true, null);
                } catch (JSONException e) {
                    callback.invoke(false, e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Uses a handler created with true so this failure does not start a nested
                // api-info request; its status and message come back through the callback.
                Throwable throwable = new OrganizeServerErrorHandler(true).handleError(error);
                callback.invoke(false, throwable);
            }
        });
    }
}
