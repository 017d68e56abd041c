package com.garsaza.SecondPhoneText;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.model.GCMController;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import emsgserver.EmsgServer;
import rednoteservice.RednoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app on its host, Robolectric: the manifest's launcher activity with its
 * application, run to resumed, then each screen it starts, with a finished screen's result handed
 * back to the screen that started it, and each service it starts. The entries of -Dclick (comma separated) are done in turn
 * on the screen on top, or on its dialog when one shows: a name (an R.id name or a shown text) is
 * clicked, and name=text types the text into that view. Each screen's view tree is printed.
 * The stand-in servers run on loopback meanwhile: the e-messaging server and the Rednote service
 * at the ports of the app's own addresses (emsgServerURL, rednoteMoodURL), and GreenMail for
 * SMTP and POP3, with the app's mail settings pointing at it. The device has the push service
 * (Google Play services), which the GCM stand-in stands for.
 * Run with: mvn -q test -Dtest=StartApp [-Dclick=Continue,initPwdEditTxt=1234]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> startedWith = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        run(System.getProperty("click", ""));
    }

    /** Starts the app, does the given entries and returns the screen on top, or null. */
    public Activity run(String entries) throws Exception {
        Host.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo pushService = new PackageInfo();
        pushService.packageName = GCMController.GMS_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(pushService);
        EmsgServer emsg = new EmsgServer(URI.create(app.getString(R.string.emsgServerURL)).getPort());
        RednoteServer rednote = new RednoteServer(URI.create(app.getString(R.string.rednoteMoodURL)).getPort());
        rednote.moods.put("song1", new RednoteServer.Mood("1", "happy", "HAP", "Happy"));
        GreenMail mail = new GreenMail(new ServerSetup[]{new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "localhost", ServerSetup.PROTOCOL_POP3)});
        emsg.start();
        rednote.start();
        mail.start();
        Host.prefs().edit().putString(SpaMailMsg.SMTP_HOST_KEY, "localhost").putInt(SpaMailMsg.SMTP_PORT_KEY, 3025)
                .putString(SpaPOP3Client.POP3_HOST_KEY, "localhost").putInt(SpaPOP3Client.POP3_PORT_KEY, 3110).commit();
        System.out.println("== servers: e-messaging " + app.getString(R.string.emsgServerURL) + ", Rednote "
                + app.getString(R.string.rednoteMoodURL) + ", SMTP localhost:3025, POP3 localhost:3110");
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            push(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
            settle();
            for (String entry : entries.split(",")) {
                if (entry.trim().isEmpty()) continue;
                String[] typed = entry.trim().split("=", 2);
                Dialog dialog = dialogOf(top());
                View root = dialog != null ? dialog.getWindow().getDecorView() : null;
                View v = root == null ? null : find(root, typed[0]);
                if (v == null) v = find(top().getWindow().getDecorView(), typed[0]);
                System.out.println("== " + (typed.length > 1 ? "type into " : "click ") + entry + " on " + top().getClass().getSimpleName());
                if (typed.length > 1) ((TextView) v).setText(typed[1]);
                else v.performClick();
                settle();
            }
            System.out.println("== e-messaging users: " + emsg.users.keySet());
            return screens.isEmpty() ? null : top();
        } finally {
            mail.stop();
            rednote.stop();
            emsg.stop();
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void push(Class<? extends Activity> cls, Intent intent) {
        if (!screens.isEmpty()) screens.peek().pause();
        screens.push(Robolectric.buildActivity(cls, intent).setup());
        startedWith.push(intent);
    }

    /** Lets background work end, then follows started and finished screens, and prints the top. */
    private void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 60 && (i < 6 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            Thread.sleep(50);
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("== service " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            }
        }
        while (!screens.isEmpty()) {
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                push(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } else if (next != null) {
                System.out.println("== opens outside the app: " + next);
            } else if (top().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                Intent request = startedWith.pop();
                done.pause().stop().destroy();
                if (screens.isEmpty()) break;
                try {
                    shadowOf(top()).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                } catch (RuntimeException startedForNoResult) {
                    // started with startActivity: no result to hand back
                }
                screens.peek().resume();
            } else {
                break;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        print(top());
    }

    /** The last dialog shown on the screen that still shows, or null. */
    private static Dialog dialogOf(Activity act) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c != act && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == act && shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private static View find(View v, String name) {
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f && v.getResources().getResourceEntryName(v.getId()).equals(name)) return v;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(name)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(Activity act) {
        System.out.println("== screen " + act.getClass().getName());
        print(act.getWindow().getDecorView(), "  ");
        Dialog dialog = dialogOf(act);
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
