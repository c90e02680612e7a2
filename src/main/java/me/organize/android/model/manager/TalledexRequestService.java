/*
 * Supplies DataDroid's request service with the operation behind each request: the library calls
 * getOperationForType with a request's type and runs the returned operation for that request. The
 * switch is the one place that ties each TalledexRequestFactory type to its operation class.
 */
package me.organize.android.model.manager;

import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.model.operation.ArchiveOperation;
import me.organize.android.model.operation.CategoriesOperation;
import me.organize.android.model.operation.ContactsOperation;
import me.organize.android.model.operation.DeleteOperation;
import me.organize.android.model.operation.DocumentDetailsOperation;
import me.organize.android.model.operation.FacetsOperation;
import me.organize.android.model.operation.InboxOperation;
import me.organize.android.model.operation.JournalOperation;
import me.organize.android.model.operation.LoginOperation;
import me.organize.android.model.operation.LogoutOperation;
import me.organize.android.model.operation.ResetOperation;
import me.organize.android.model.operation.SessionTokenOperation;
import me.organize.android.model.operation.SignupOperation;
import me.organize.android.model.operation.SynchronizationOperation;
import me.organize.android.model.operation.UploadOperation;

public class TalledexRequestService extends RequestService {

	public TalledexRequestService() {
		// Empty on purpose
	}

	/**
	 * Caps the service's worker pool at three threads, so at most three operations run at the same
	 * time.
	 */
	@Override
	protected int getMaximumNumberOfThreads() {
		return 3;
	}

	@Override
	public Operation getOperationForType(int requestType) {
		// A new operation is created for every request, so two requests never share an operation
		// object.
		switch (requestType) {		
			case TalledexRequestFactory.REQUEST_TYPE_LOGIN:
				return new LoginOperation();
			
			case TalledexRequestFactory.REQUEST_TYPE_SIGN_UP:
				return new SignupOperation();

            case TalledexRequestFactory.REQUEST_TYPE_LOGOUT:
                return new LogoutOperation();

            // Session token and synchronization types still have cases here, although
            // OrganizeManager's timed sync sends the journal type.
            case TalledexRequestFactory.REQUEST_TYPE_SESSION_TOKEN:
                return new SessionTokenOperation();

            case TalledexRequestFactory.REQUEST_TYPE_SYNCHRONIZATION:
                return new SynchronizationOperation();

            case TalledexRequestFactory.REQUEST_TYPE_CONTACTS:
                return new ContactsOperation();

            case TalledexRequestFactory.REQUEST_TYPE_FACETS:
                return new FacetsOperation();

            case TalledexRequestFactory.REQUEST_TYPE_INBOX:
                return new InboxOperation();

            case TalledexRequestFactory.REQUEST_TYPE_ARCHIVE:
                return new ArchiveOperation();

            case TalledexRequestFactory.REQUEST_TYPE_DELETE_DOCUMENT:
                return new DeleteOperation();

            case TalledexRequestFactory.REQUEST_TYPE_DOCUMENT_DETAILS:
                return new DocumentDetailsOperation();

            // Journal is the type that OrganizeManager's timed sync sends.
            case TalledexRequestFactory.REQUEST_TYPE_JOURNAL:
                return new JournalOperation();

            case TalledexRequestFactory.REQUEST_TYPE_RESET:
                return new ResetOperation();

            // Upload expects the nested Bundle built by TalledexRequestFactory.uploadRequest.
            case TalledexRequestFactory.REQUEST_TYPE_UPLOAD:
                return new UploadOperation();

            case TalledexRequestFactory.REQUEST_TYPE_CATEGORIES:
                return new CategoriesOperation();
		}
		return null;
	}
	
}
