/*
 * Takes a snapshot of device, OS, app and user details once, in the constructor.
 * obtainStaticDeviceData fills the fields from Build, a system property, Identity and the package
 * manager. toString prints most of these values for reading.
 */
package com.cyvazo.sdk.smartlook.session.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvazo.sdk.smartlook.core.AppContext;
import com.cyvazo.sdk.smartlook.core.Identity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceMetadata {
    private static final String SDK_VERSION = "0.9.0.1.6.9-beta";
    private int app_version_code;
    private String app_version_name;
    private String bundle_id;
    private String device;
    private String fingerprint;
    private String os;
    private String os_version;
    private String platform = "Android";
    private String sdk_version = SDK_VERSION;
    private String timezone;
    public String userAgent;
    private String userid;

    public DeviceMetadata() {
        obtainStaticDeviceData();
    }

    private void obtainStaticDeviceData() {
        this.device = Build.MANUFACTURER + " " + Build.MODEL;
        this.os_version = Build.VERSION.RELEASE;
        // The OS name comes from scanning the public int constants of Build.VERSION_CODES for the
        // one equal to SDK_INT, so SDK_INT 28 matches P and gives "P 28". A later match overwrites
        // an earlier one, no match leaves os null, and a field that cannot be read is skipped.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    this.os = field.getName() + " " + Build.VERSION.SDK_INT;
                }
            } catch (Exception e) {
            }
        }
        // The http.agent system property; it may be null.
        this.userAgent = System.getProperty("http.agent");
        this.fingerprint = Build.FINGERPRINT;
        this.userid = Identity.getUserIdentifier();
        setTimeZone();
        this.bundle_id = AppContext.getContext().getPackageName();
        try {
            // If the package lookup fails, app_version_code stays 0 and app_version_name stays
            // null.
            PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(this.bundle_id, PackageManager.GET_META_DATA);
            this.app_version_code = packageInfo.versionCode;
            this.app_version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void setTimeZone() {
        // The GMT calendar only supplies the current instant. The formatter's zone is left at the
        // default, so "z" prints the device's own zone abbreviation, such as "CET".
        Date time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        this.timezone = new SimpleDateFormat("z", Locale.getDefault()).format(time);
    }

    @Override
    public final String toString() {
        // Leaves out bundle_id, app_version_code and app_version_name.
        return "UserMetadata{platform='" + this.platform + '\'' + ", sdk_version='" + this.sdk_version + '\'' + ", device='" + this.device + '\'' + ", os_version='" + this.os_version + '\'' + ", os='" + this.os + '\'' + ", userAgent='" + this.userAgent + '\'' + ", fingerprint='" + this.fingerprint + '\'' + ", userid='" + this.userid + '\'' + ", timezone='" + this.timezone + '\'' + '}';
    }
}
