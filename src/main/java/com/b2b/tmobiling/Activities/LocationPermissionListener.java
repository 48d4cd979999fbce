/*
 * Turns the result of the coarse-location request into a one-shot location lookup for SignInNew's
 * login flow. When permission is held and GPS is on, it starts fused updates using the
 * LocationRequest that SignInNew.requestLocationUpdates built. It passes itself to
 * LocationResultCallback so the stored login reply and password reach the upload step. With GPS
 * off it shows the location dialog. If permission is still missing, it cancels the login and
 * points to app settings.
 */
package com.b2b.tmobiling.Activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

class LocationPermissionListener implements MultiplePermissionsListener {
    /**
     * The reply and password are only carried through LocationResultCallback into
     * SignInNew.uploadLocation, which hands them back to processLogin.
     */
    final SignInNew activity;
    final String response;
    final String password;

    LocationPermissionListener(SignInNew activity, String response, String password) {
        this.activity = activity;
        this.response = response;
        this.password = password;
    }

    /**
     * SignInNew requests with onSameThread, so this runs on the thread that called check().
     */
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

        Log.d(activity.logTag, "onPermissionsChecked: 1");
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(activity.logTag, "onPermissionsChecked: coarse is enabled");
        } else {
            Log.d(activity.logTag, "onPermissionsChecked: coarse not enabled");

        }
        // check if all permissions are granted
        if (report.areAllPermissionsGranted() || ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Only coarse location is requested, so either condition of this branch lets the flow
            // go on.
            Log.d(activity.logTag, "onPermissionsChecked: 2");
            activity.locationManager =
                    (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Log.d(activity.logTag, "onPermissionsChecked: 3");

            //check whether gps  is enable or not
            Log.d(activity.logTag, "onPermissionsChecked: 4");
            // The GPS provider must be on even though only coarse permission is asked for;
            // otherwise the attempt stops here with the dialog dismissed.
            if (activity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d(activity.logTag, "onPermissionsChecked: 5");


                // The permission is read again just before the location call, which throws a
                // SecurityException without it.
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){

                    Log.d(activity.logTag, "onPermissionsChecked: error");

                    return;
                }
                Log.d(activity.logTag, "onPermissionsChecked: done");
                // activity.locationRequest must already be set by requestLocationUpdates. Results
                // arrive on the main looper, so the callback can touch dialogs and toasts.
                LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(activity.locationRequest, new LocationResultCallback(this), Looper.getMainLooper());
                Log.d(activity.logTag, "onPermissionsChecked: done1");


            } else {
                activity.dismissProgress();
                Log.d(activity.logTag, "onPermissionsChecked: false");


                AppUtils.showLocationPermissionDialog(activity);

            }
        }   // location permission still missing
        // This check is independent of the branch above, so a missing permission always cancels
        // any queued req_login request and opens the settings dialog.
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // show alert dialog navigating to Settings
            Log.d(activity.logTag, "onPermissionsChecked: denied" + report.getDeniedPermissionResponses().toString());
            activity.dismissProgress();
            AppController.getInstance().cancelAll("req_login");
            AppUtils.showAppSettingsDialog(activity);
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // No custom rationale is shown; the request goes straight on to the system prompt.
        token.continuePermissionRequest();
    }
}
