/*
 * Intent service that cancels all article downloads held by LocalDownloadManager on its worker
 * thread. It ignores the content of the intent it receives.
 */
package de.tordevo.rocket.model.services;

import android.app.IntentService;
import android.content.Intent;

import de.tordevo.rocket.model.data.LocalDownloadManager;

public class CancelDownloadService extends IntentService {

	public CancelDownloadService() {
		super("CancelDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		LocalDownloadManager.getInstance(getApplicationContext()).cancelArticleDownloads();
	}

}
