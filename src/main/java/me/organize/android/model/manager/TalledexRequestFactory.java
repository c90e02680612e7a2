/*
 * Creates DataDroid Request objects, with one static method per server call. Each request is
 * tagged with a REQUEST_TYPE constant and carries its arguments under the parameter keys that its
 * operation class defines. Callers pass these requests to TalledexRequestManager, and
 * TalledexRequestService turns the type back into an operation. TalledexRequestManager keys its
 * callback map by Request in a HashMap, so requests that Request.equals treats as equal share one
 * callback list.
 */
package me.organize.android.model.manager;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

import me.organize.android.model.operation.DeleteOperation;
import me.organize.android.model.operation.DocumentDetailsOperation;
import me.organize.android.model.operation.LoginOperation;
import me.organize.android.model.operation.LogoutOperation;
import me.organize.android.model.operation.ResetOperation;
import me.organize.android.model.operation.SignupOperation;
import me.organize.android.model.operation.UploadOperation;

/**
 * Builds the DataDroid Request for each server call. Every REQUEST_TYPE constant needs a matching
 * case in TalledexRequestService.getOperationForType, which returns null for a type it does not
 * know.
 */
public class TalledexRequestFactory {

    /**
     * All members are static, so no instance is needed to build requests.
     */
    public TalledexRequestFactory() {
        // Empty on purpose
    }

    // Request types
    public static final int REQUEST_TYPE_LOGIN = 1;
    /**
     * Values must stay distinct, because the service switch picks the operation by this number
     * alone.
     */
    public static final int REQUEST_TYPE_LOGOUT = 2;
    public static final int REQUEST_TYPE_SESSION_TOKEN = 3;
    public static final int REQUEST_TYPE_SIGN_UP = 4;
    public static final int REQUEST_TYPE_SYNCHRONIZATION = 5;
    public static final int REQUEST_TYPE_CONTACTS = 6;
    public static final int REQUEST_TYPE_FACETS = 7;
    public static final int REQUEST_TYPE_INBOX = 8;
    public static final int REQUEST_TYPE_ARCHIVE = 9;
    public static final int REQUEST_TYPE_DOCUMENT_DETAILS = 11;
    public static final int REQUEST_TYPE_DELETE_DOCUMENT = 12;
    public static final int REQUEST_TYPE_JOURNAL= 13;
    public static final int REQUEST_TYPE_UPLOAD = 14;
    public static final int REQUEST_TYPE_RESET = 15;
    public static final int REQUEST_TYPE_CATEGORIES = 16;

    /**
     * Username and password are stored as request parameters that travel with the request to the
     * service, where LoginOperation reads them.
     */
    public static Request loginRequest(String username, String password) {
        Request request = new Request(REQUEST_TYPE_LOGIN);
        request.put(LoginOperation.PARAM_USERNAME, username);
        request.put(LoginOperation.PARAM_PASSWORD, password);
        return request;
    }

    /**
     * Takes cookie and token as arguments instead of reading the session, because
     * OrganizeManager.logout clears the active session right after starting this request.
     */
    public static Request logoutRequest(String cookie, String token) {
        Request request = new Request(REQUEST_TYPE_LOGOUT);
        request.put(LogoutOperation.PARAM_COOKIE, cookie);
        request.put(LogoutOperation.PARAM_TOKEN, token);
        return request;
    }

    /**
     * Parameterless requests like this one carry only their type, so any two built by the same
     * method hold the same contents.
     */
    public static Request sessionTokenRequest() {
        Request request = new Request(REQUEST_TYPE_SESSION_TOKEN);
        return request;
    }

    public static Request signUpRequest(String email, String password, String firstname, String lastname) {
        Request request = new Request(REQUEST_TYPE_SIGN_UP);
        request.put(SignupOperation.PARAM_FIRST_NAME, firstname);
        request.put(SignupOperation.PARAM_LAST_NAME, lastname);
        request.put(SignupOperation.PARAM_MAIL, email);
        request.put(SignupOperation.PARAM_PASSWORD, password);
        // Memory caching is enabled here and for facets only, so DataDroid keeps the result of
        // these two request types in memory.
        request.setMemoryCacheEnabled(true);
        return request;
    }

    public static Request synchronizationRequest() {
        Request request = new Request(REQUEST_TYPE_SYNCHRONIZATION);
        return request;
    }

    /**
     * Sent by OrganizeManager's timed sync loop, with OrganizeManager itself as the listener.
     */
    public static Request journalRequest() {
        Request request = new Request(REQUEST_TYPE_JOURNAL);
        return request;
    }

    public static Request inboxRequest() {
        Request request = new Request(REQUEST_TYPE_INBOX);
        return request;
    }

    public static Request archiveRequest() {
        Request request = new Request(REQUEST_TYPE_ARCHIVE);
        return request;
    }

    public static Request contactsRequest() {
        Request request = new Request(REQUEST_TYPE_CONTACTS);
        return request;
    }

    public static Request categoriesRequest() {
        Request request = new Request(REQUEST_TYPE_CATEGORIES);
        return request;
    }

    /**
     * The document uuid is the only parameter, stored under DocumentDetailsOperation's key.
     */
    public static Request documentDetailsRequest(String uuid) {
        Request request = new Request(REQUEST_TYPE_DOCUMENT_DETAILS);
        request.put(DocumentDetailsOperation.PARAM_UUID, uuid);
        return request;
    }

    /**
     * The uuid goes under DeleteOperation's own key, not the details key, so each operation reads
     * it under the name it defines.
     */
    public static Request deleteRequest(String uuid) {
        Request request = new Request(REQUEST_TYPE_DELETE_DOCUMENT);
        request.put(DeleteOperation.PARAM_UUID, uuid);
        return request;
    }

    public static Request facetsRequest() {
        Request request = new Request(REQUEST_TYPE_FACETS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Only the username is sent for a reset; no password is involved.
     */
    public static Request resetRequest(String username) {
        Request request = new Request(REQUEST_TYPE_RESET);
        request.put(ResetOperation.PARAM_USERNAME, username);
        return request;
    }

    /**
     * The list is wrapped in a Bundle under PARAM_FILES_TO_UPLOAD, and that Bundle is stored under
     * PARAM_BUNDLE, so the operation has to unwrap both levels. A null list is stored as null.
     */
    public static Request uploadRequest(ArrayList<String> filesToUpload) {
        Request request = new Request(REQUEST_TYPE_UPLOAD);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(UploadOperation.PARAM_FILES_TO_UPLOAD, filesToUpload);
        request.put(UploadOperation.PARAM_BUNDLE, bundle);
        return request;
    }

}
