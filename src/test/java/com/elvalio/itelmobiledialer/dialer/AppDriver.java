package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric the way Android would: the launcher from its MAIN/LAUNCHER
 * intent, each activity and service the app starts, and the permission dialogs answered by a user
 * who agrees.
 */
final class AppDriver {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Activity> activities = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int startId;
    /** Told what the user is asked and answers (the start command prints it). */
    java.util.function.Consumer<String> log = line -> { };

    /**
     * Makes a service of the app bindable: Robolectric creates no service on bindService, so the
     * driver creates it here, as the system would on the first bind, and hands out its binder.
     */
    <T extends Service> T bindable(Class<T> type) {
        Intent intent = new Intent(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
        return type.cast(start(new Intent(app, type)));
    }

    /** Closes what the run opened (activities newest first, then services), as leaving the app would. */
    void shutDown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                controllers.get(i).get().finish();
            }
        }
        for (Service service : services) {
            if (service instanceof com.elvalio.itelmobiledialer.service.DialerService) {
                // stopped here rather than on the service's worker, so no engine outlives the run
                com.elvalio.itelmobiledialer.signalling.SIPProvider engine =
                        ((com.elvalio.itelmobiledialer.service.DialerService) service).getProvider();
                if (engine != null) {
                    engine.stop();
                }
            }
            service.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        log.accept("start " + type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        Activity activity = controller.setup().get();
        activities.add(activity);
        return activity;
    }

    /**
     * One round of the system's work: runs the main thread's queue, starts the services and
     * activities the app asked for, and answers each permission request by granting it.
     */
    void step() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            }
        }
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !activity.isFinishing() && answered.add(request)) {
                int[] results = new int[request.requestedPermissions.length];
                log.accept("system asks for " + String.join(", ", request.requestedPermissions) + " -> Allow");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        for (Service running : services) {
            if (running.getClass().getName().equals(intent.getComponent().getClassName())) {
                log.accept("start service " + intent.getComponent().getShortClassName());
                running.onStartCommand(intent, 0, ++startId);
                return;
            }
        }
        log.accept("start service " + intent.getComponent().getShortClassName());
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get());
    }

    /** Steps until the condition holds, for at most timeoutMillis. */
    boolean await(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses the positive button of the newest dialog on screen, as a user going on would. */
    boolean agreeToDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        log.accept("dialog: " + String.join(" | ", texts) + " -> OK");
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Hosts a tab's activity as the tab activity's LocalActivityManager would (Robolectric starts
     * no child activities): the child is created with the tab activity as its parent and its window
     * is shown in the tab content.
     */
    <T extends Activity> T hostTab(android.app.TabActivity host, Class<T> type) {
        T child = startChild(host, type, new Intent(host, type));
        ViewGroup content = host.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        content.addView(child.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }

    /** Creates and resumes an activity with the given parent, its window left for the parent to show. */
    <T extends Activity> T startChild(Activity parent, Class<T> type, Intent intent) {
        log.accept("start " + type.getSimpleName() + " in " + parent.getClass().getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setParent(parent);
        controllers.add(controller);
        T child = controller.create().start().postCreate(null).resume().get();
        activities.add(child);
        return child;
    }

    <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i))) {
                return type.cast(activities.get(i));
            }
        }
        return null;
    }

    /** The texts a view tree shows, one per line. */
    static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add((view instanceof Button ? "[" + text + "]" : text.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
