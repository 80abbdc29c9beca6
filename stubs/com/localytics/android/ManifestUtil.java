// Stand-in for the manifest helper inside the Localytics Android SDK, which no package registry
// here serves: looks a service up among the services the package manager lists for this app.
package com.localytics.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

final class ManifestUtil {

    private ManifestUtil() {
    }

    /** True when a service is declared under exactly this class name. */
    static boolean isServiceInManifest(Context context, String className) {
        for (ServiceInfo service : getServices(context)) {
            if (className.equals(service.name)) {
                return true;
            }
        }
        return false;
    }

    /** True when a declared service is a subclass of the named class. */
    static boolean isServiceSubclassedInManifest(Context context, String className) {
        ClassLoader loader = context.getClassLoader();
        Class<?> baseClass;
        try {
            baseClass = Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            return false;
        }
        for (ServiceInfo service : getServices(context)) {
            try {
                Class<?> serviceClass = Class.forName(service.name, false, loader);
                if (serviceClass != baseClass && baseClass.isAssignableFrom(serviceClass)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // A declared service that is not on the class path cannot be a subclass.
            }
        }
        return false;
    }

    private static ServiceInfo[] getServices(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                return info.services;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Fall through: no services known.
        }
        return new ServiceInfo[0];
    }
}
