package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan of the installed apps that receive texts. Apps of this app's family are kept apart from
 * the others; an app whose receiver priority is 999 or more can take a text before this one.
 */
public class ScanPkgList {

    public static final String SPA_PKG_PREFIX = "com.garsaza.";
    public static final String HANGOUTS_PKG = "com.google.android.talk";
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private final List<ScanPkgItem> addedApps;
    private final List<ScanPkgItem> spaApps = new ArrayList<ScanPkgItem>();
    private final List<ScanPkgItem> nonSpaApps = new ArrayList<ScanPkgItem>();

    public ScanPkgList() {
        this(new ArrayList<ScanPkgItem>());
    }

    public ScanPkgList(ArrayList<ScanPkgItem> apps) {
        addedApps = apps;
    }

    /** Adds one installed package to be scanned; false when it is not installed. */
    public boolean addInstalledApp(PackageManager pm, String pkgName) {
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            ScanPkgItem item = new ScanPkgItem();
            item.pkgName = pkgName;
            item.versionName = info.versionName == null ? "" : info.versionName;
            item.versionCode = info.versionCode;
            item.installDt = info.firstInstallTime;
            addedApps.add(item);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Scans the added packages only. */
    public void scanForSMS(PackageManager pm) {
        scanForSMS(pm, false, false);
    }

    /**
     * Finds the text receivers of every installed app, or of the added packages only, with their
     * priorities; print logs each app found.
     */
    public void scanForSMS(PackageManager pm, boolean allApps, boolean print) {
        spaApps.clear();
        nonSpaApps.clear();
        List<String> wanted = new ArrayList<String>();
        for (ScanPkgItem item : addedApps) wanted.add(item.pkgName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(SMS_RECEIVED), PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info : receivers) {
            String pkg = info.activityInfo.packageName;
            if (!allApps && !wanted.contains(pkg)) continue;
            ScanPkgItem item = find(pkg);
            if (item == null) {
                item = new ScanPkgItem();
                item.pkgName = pkg;
                item.appName = String.valueOf(info.loadLabel(pm));
                (pkg.startsWith(SPA_PKG_PREFIX) ? spaApps : nonSpaApps).add(item);
            }
            item.recPriority = Math.max(item.recPriority, info.priority);
            item.filtersFound += info.activityInfo.name + " ";
            if (print) item.print();
        }
    }

    private ScanPkgItem find(String pkg) {
        for (ScanPkgItem item : spaApps) if (item.pkgName.equals(pkg)) return item;
        for (ScanPkgItem item : nonSpaApps) if (item.pkgName.equals(pkg)) return item;
        return null;
    }

    public List<ScanPkgItem> getSpaApps() {
        return spaApps;
    }

    public List<ScanPkgItem> getNonSpaApps() {
        return nonSpaApps;
    }

    public boolean has999App() {
        for (ScanPkgItem item : nonSpaApps) if (item.recPriority == 999) return true;
        return false;
    }

    public boolean hasOver999App() {
        for (ScanPkgItem item : nonSpaApps) if (item.recPriority > 999) return true;
        return false;
    }

    public boolean hasThisSpaApp(Context ctx) {
        for (ScanPkgItem item : spaApps) if (item.pkgName.equals(ctx.getPackageName())) return true;
        return false;
    }

    public boolean warnHangoutsInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(HANGOUTS_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** From KitKat on, texts can be kept from other apps only while the messaging manager is the default SMS app. */
    public boolean warnKitKat() {
        return SDSmsManager.hasKitKat()
                && !SpaTextApp.SDMM_PKG_NAME.equals(Telephony.Sms.getDefaultSmsPackage(SpaTextApp.getContext()));
    }

    public boolean warnSdsmsBeta() {
        return warnKitKat() && SDSmsManager.betaEnabled();
    }

    public boolean warnSdsmsDefault() {
        return warnKitKat();
    }
}
