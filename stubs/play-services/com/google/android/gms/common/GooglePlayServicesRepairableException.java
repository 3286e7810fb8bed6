// Stand-in for Google Play services' exception: thrown when the services need an update or repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	/**
	 * No getConnectionStatusCode or intent, unlike Play services.
	 */
	public GooglePlayServicesRepairableException(int errorCode) {
		super("Google Play services need repair: " + errorCode);
	}
}
