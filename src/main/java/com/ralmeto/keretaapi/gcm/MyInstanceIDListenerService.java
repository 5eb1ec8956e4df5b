/*
 * Starts RegistrationIntentService each time Firebase reports a new or refreshed instance ID
 * token, so the server receives the current token.
 */
package com.ralmeto.keretaapi.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
	
	@Override
	public void onTokenRefresh() {
		
		// update if token change
		Intent intent_regService = new Intent(this, RegistrationIntentService.class);
        startService(intent_regService);
	}
	
}
