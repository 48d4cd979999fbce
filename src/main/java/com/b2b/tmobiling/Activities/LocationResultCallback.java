/*
 * Receives fused location results during login. It forwards one position, with the reply and
 * password held by the listener, to SignInNew.uploadLocation, or ends the attempt with a toast.
 */
package com.b2b.tmobiling.Activities;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

class LocationResultCallback extends LocationCallback {
    final LocationPermissionListener listener;

    LocationResultCallback(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);


        // Updates are removed on the first delivery, so at most one result is used per login
        // attempt.
        LocationServices.getFusedLocationProviderClient(listener.activity).removeLocationUpdates(this);
        if (locationResult != null && locationResult.getLocations().size() > 0) {

            // The last entry of the batch is taken as the newest fix; with three locations, index
            // 2 is used.
            int latestLocationIndex = locationResult.getLocations().size() - 1;
            double latitude =
                    locationResult.getLocations().get(latestLocationIndex).getLatitude();
            double longitude =
                    locationResult.getLocations().get(latestLocationIndex).getLongitude();
            Log.d(listener.activity.logTag, "onLocationResult: Latitude: " + latitude + "\n" + "Longitude: " + longitude);
            listener.activity.uploadLocation(latitude, longitude, listener.response, listener.password);
        } else {
            listener.activity.dismissProgress();
            Toast.makeText(listener.activity, "Problem in getting location.Try again", Toast.LENGTH_SHORT).show();
        }
    }
}
