/*
 * Runs the startup sequence before the app list appears: server setup with time sync,
 * configuration, app list, app states and finally AppsActivity. The int state selects the step in
 * dispatchState. Each step method records its state before sending its request, and onSuccess runs
 * dispatchState again for the current state. When no services URL is stored, the first step opens
 * SettingsActivity instead.
 */
package com.valmelia.ui.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import com.valmelia.choreo.Choreo;
import com.valmelia.choreo.security.KeyDecoder;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.InitTask;
import com.valmelia.net.UrlBuilder;
import com.fcagroup.connect.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends NetworkActivity {

    static final String TAG = StartActivity.class.getSimpleName();
    private View label;
    private View progressBar;

    /**
     * dispatchState reads StartStepOrdinals.ordinals at state minus one, so every state value must
     * be at least 1 and within that table.
     */
    int state = StartStep.INITIAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        label = findViewById(R.id.iv_label);
        progressBar = findViewById(R.id.pb);
        dispatchState();
    }// end of onCreate

	private void dispatchState() {

		// the current step is mapped to its case number
		switch (StartStepOrdinals.ordinals[state - 1]) {
		case 1:

			final String servicesUrl = P.getChoreoServicesUrl();
			if (servicesUrl.isEmpty()) {
				final Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, 1);
			}
			else {
				// If listing or opening the certificate assets throws, Choreo.init is never called
				// and the error is only printed; the online check below still runs.
				try {
					Choreo.init(servicesUrl, KeyDecoder.keyForHost(servicesUrl),loadCertStreams());
				}
				catch (final IOException e) {
					e.printStackTrace();
				}

                // When offline, the error is shown through showError and no time sync starts; when
                // online, TimeSyncCallback receives the sync result.
                if (!A.isOnline()) {
                    showError(getString(R.string.err_0_offline), false);
                }
                else {
                    Choreo.syncTime(new TimeSyncCallback(this));
                }
			}
			break;

		case 2:
			loadConfig();
			break;

		case 3:
			requestAppList();
			break;

		case 4:
			requestAppStates();
			break;

		case 5:
			openApps();
			break;

		default:
			break;

		}// end of switch
	}//end of dispatchState

	@Override
	protected final void onSuccess(){
		dispatchState();
	}// end of onSuccess


	/**
	 * Opens every file under the certs asset folder. The streams are returned open, so whoever
	 * receives them must close them; an empty folder yields an empty list.
	 */
	private List<InputStream> loadCertStreams() throws IOException {
		final List<InputStream> streams = new ArrayList<InputStream>();
		final AssetManager manager = getAssets();
		final String asset = "certs"; // get all values from this sub directory
		final String[] certsList = manager.list(asset);
		for (final String cert : certsList) {
			streams.add(manager.open(asset + "/" + cert));
		}
		return streams;
	}

	final void loadConfig() {
		// The state is stored first so that onSuccess dispatches back to this step's case.
		state = StartStep.LOAD_CONFIG;
		progressBar.setVisibility(View.VISIBLE);
		label.setVisibility(View.GONE);

        InitTask request = new InitTask();
        request.listener = new StartupConfigCallback(this);
        // If the task already reports itself done, its stored result goes to the listener before
        // execute is called.
        if (request.done && request.listener != null) {
            request.listener.onDone(request.result);
        }
        request.execute();
	}

	final void requestAppList() {
		state = StartStep.LOAD_APPS;
        String countryCode = P.getCountryId();

		// The URL path carries the same client type and brand values as the update check, plus the
		// country id and the backend language code.
		final URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() +
            "account_services/api/3.0/static_content/apps" +
            "/client_type/3" +
            "/brand_id/10" +
            "/country_code/" + countryCode +
            "/language_code/" + A.getContext().getString(R.string.backend_language_code) );

		ApiRequest request =  new ApiRequest(url, (String) null);
		executeTask(request, new AppListSyncCallback(this));
	}

	final void requestAppStates() {
		state = StartStep.LOAD_APP_STATES;
		final URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() +
                "account_services/api/1.0/application/app_configurations");
		ApiRequest request =  new ApiRequest(url, (String) null);
        executeTask(request, new AppStateSyncCallback(this));
	}

	final void openApps() {
		// finish removes this screen, so Back from AppsActivity does not return to the startup
		// screen.
		state = StartStep.OPEN_APPS;
		Intent intent = new Intent(this, AppsActivity.class);
		startActivity(intent);
		finish();
	}
}
