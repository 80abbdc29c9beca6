// Stand-in for GcmTaskService from Google Play services GCM, which no package registry here
// serves: the base type of services that run scheduled tasks. Only the type is used.
package com.google.android.gms.gcm;

import android.app.Service;

/**
 * Lacks the abstract onRunTask that GCM's GcmTaskService declares.
 */
public abstract class GcmTaskService extends Service {
}
