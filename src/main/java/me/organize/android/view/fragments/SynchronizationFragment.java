/*
 * Runs a full synchronization as soon as its view is created and shows a progress message
 * meanwhile. A failure replaces that message with the reported one and a retry button, which
 * starts the same request again. Success hands control to the host when it is a HomeActivity.
 */
package me.organize.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.foxykeep.datadroid.requestmanager.Request;

import me.organize.android.R;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.TalledexRequestManager;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.widgets.InformationView;

public class SynchronizationFragment extends Fragment implements TalledexRequestManager.Callback, View.OnClickListener {
	
	public static final String TAG = SynchronizationFragment.class.getName()+".tag";
	
	private InformationView informationView;
	
	public static SynchronizationFragment newInstance() {
        return new SynchronizationFragment();
	}
	
	/**
	 * Resets the view to the in-progress state before each request, so a retry clears the previous
	 * error. This fragment receives the result callbacks.
	 */
	private void startSynchronization() {
        informationView.setInfoMessage(getString(R.string.sync_in_progress));
        informationView.getProgressBar().setVisibility(View.VISIBLE);
        Request request = TalledexRequestFactory.synchronizationRequest();
        TalledexRequestManager.from(getActivity()).startRequest(request, this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(informationView.getButton())) {
			startSynchronization();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.synchronization_fragment, null);
        informationView = (InformationView) view.findViewById(R.id.informationView);
        informationView.getButton().setOnClickListener(this);
        startSynchronization();
        return view;
    }
	
	@Override
	public void requestFailed(Request request, String message, int errorCode) {
		// Hides the progress bar and labels the button retry; onClick maps that button back to
		// startSynchronization.
		informationView.setErrorMessage(message, getString(R.string.retry));
		informationView.getProgressBar().setVisibility(View.GONE);
	}

	@Override
	public void requestSucceed(Request request, Bundle data) {
		FragmentActivity activity = getActivity();
		if (activity instanceof HomeActivity) {
			((HomeActivity)activity).onFullSynchronizationComplete();
		}
	}

}
