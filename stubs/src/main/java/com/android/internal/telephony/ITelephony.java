// Stand-in for the device's telephony service interface, whose SDK 35 form lacks
// cancelMissedCallsNotification(); the device's own service is not rebuilt.
package com.android.internal.telephony;

public interface ITelephony {
    void cancelMissedCallsNotification();
}
