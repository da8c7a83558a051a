package com.mitetia.t4android.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.os.PowerManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mitetia.api.MarketPickerGroup;
import com.mitetia.api.MarketPickerMarket;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.StrategyType;
import com.mitetia.stubs.device.AndroidKeyStoreProvider;
import com.mitetia.stubs.server.T4ReplacementServer;
import com.mitetia.t4android.R;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app as a user meets it: the replacement trading server on this machine, then the manifest's
 * launcher activity, under Robolectric. Robolectric runs one activity at a time and only records
 * what the app starts, so this plays the part of Android's activity and service managers: it opens
 * each started activity (stopping the one below, delivering results when it finishes) and keeps the
 * one T4Service alive from its first bind or start until it is stopped.
 */
public final class RunningApp implements AutoCloseable {
    public T4ReplacementServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> stack = new LinkedList<>();
    private ServiceController<T4Service> service;
    /** While T4Service is being destroyed, binds still reach it (its destroy runs pending bind callbacks). */
    private boolean destroying;
    private int startId;
    /** Told of each screen the app opens, once it is laid out. */
    public java.util.function.Consumer<Activity> onScreen = a -> { };

    private static final class Screen {
        final ActivityController<? extends Activity> controller; final int requestCode; boolean stopped;
        Screen(ActivityController<? extends Activity> controller, int requestCode) { this.controller = controller; this.requestCode = requestCode; }
        Activity activity() { return controller.get(); }
    }

    /** Every bind of T4Service reaches the service that is running now, created on demand (BIND_AUTO_CREATE). */
    private final class Binder extends T4Service.LocalBinder {
        Binder(T4Service outer) { outer.super(); }
        @Override public T4Service getService() { return service(); }
    }

    public RunningApp() throws Exception {
        if (Boolean.getBoolean("t4.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = T4ReplacementServer.startWhenFree();
        // The device trusts the server's self-signed certificate: the app's sockets come from the default SSL context.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(server.dir.resolve("truststore.p12"))) { trusted.load(in, T4ReplacementServer.STORE_PASSWORD.toCharArray()); }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        // A background exception fails the test it happens in, instead of ACRA ending the whole test JVM (System.exit).
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(org.acra.ACRA.PREF_DISABLE_ACRA, true).commit();
        org.acra.ACRA.getErrorReporter().setEnabled(false);
        // The device already exempts the app from battery optimisation, so no prompt comes between login and the main screen.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, T4Service.class), new Binder(service()));
        // The device's keystore, until close (Android's cipher names, such as AES/CBC/PKCS7Padding, come from the Conscrypt provider Robolectric installs).
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The server goes down and comes back on the same ports (its sessions and state start afresh). */
    public void restartServer() throws Exception {
        server.close();
        server = T4ReplacementServer.startWhenFree();
    }

    /** Opens the activity the manifest names for MAIN/LAUNCHER, with the intent a launcher sends. */
    public Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        return waitUntil(() -> true);
    }

    public Activity current() { return stack.isEmpty() ? null : stack.peek().activity(); }

    public <T extends Activity> T waitFor(Class<T> screen) {
        return screen.cast(waitUntil(() -> screen.isInstance(current())));
    }

    /** Runs the app (main looper, started activities and services) until done holds; 30 s at most. */
    public Activity waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            step();
            if (done.getAsBoolean()) return current();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on screen " + current() + ": " + texts());
        }
    }

    private void step() {
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        stopServiceIfStopped();
        // Robolectric lists binds with the starts; the app's starts of T4Service carry the login as extras.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getExtras() != null) service().onStartCommand(i, 0, ++startId);
        for (ShadowActivity.IntentForResult i; !stack.isEmpty() && (i = shadowOf(current()).getNextStartedActivityForResult()) != null; )
            open(i.intent, i.requestCode);
        for (Screen s : new ArrayList<>(stack)) if (s.activity().isFinishing()) close(s);
    }

    private void open(Intent intent, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("(leaves the app: " + intent + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (Screen s : stack) s.activity().finish();
        Screen below = stack.peek();
        if (below != null && !below.stopped) below.controller.pause();
        try {
            stack.push(new Screen(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), parcelled(intent)).setup(), requestCode));
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
        if (below != null && !below.stopped) { below.controller.stop(); below.stopped = true; }
        shadowOf(Looper.getMainLooper()).idle();
        onScreen.accept(current());
    }

    private void close(Screen s) {
        boolean top = s == stack.peek();
        if (!s.stopped) s.controller.pause().stop();
        s.controller.destroy();
        stack.remove(s);
        Screen next = stack.peek();
        if (top && next != null) {
            if (s.requestCode >= 0)
                shadowOf(next.activity()).callOnActivityResult(s.requestCode, shadowOf(s.activity()).getResultCode(), parcelled(shadowOf(s.activity()).getResultIntent()));
            next.controller.restart().resume();
            next.stopped = false;
        }
    }

    /** Android hands an intent to the activity it starts, and a result back, as a copy made through a Parcel (transient fields of Serializable extras are lost). */
    private static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            copy.setExtrasClassLoader(RunningApp.class.getClassLoader());
            return copy;
        } finally { p.recycle(); }
    }

    /** The running T4Service (started on demand, as a bind with BIND_AUTO_CREATE would). */
    public T4Service service() {
        stopServiceIfStopped();
        if (service == null) service = Robolectric.buildService(T4Service.class).create();
        return service.get();
    }

    private void stopServiceIfStopped() {
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (service != null && !destroying && (stopped || shadowOf(service.get()).isStoppedBySelf())) destroyService();
    }

    private void destroyService() {
        destroying = true;
        try { service.destroy(); } finally { destroying = false; service = null; }
    }

    /** The dialog showing over the current screen, if any. */
    public Dialog dialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The dialogs showing over the current screen (those left by screens that have closed are not seen). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == current())) shown.add(d);
        return shown;
    }

    /** The texts a user sees now: the current screen's, then those of the dialogs over it. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() != null) collect(current().getWindow().getDecorView(), out);
        for (Dialog d : dialogs()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(t.length()) : t.getText();
            if (s.length() == 0 && t instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown view (dialog first) with this id, or the shown clickable one (or list row text) with this text. */
    public View find(Object idOrText) {
        View found = dialog() == null ? null : find(dialog().getWindow().getDecorView(), idOrText);
        if (found == null) found = find(current().getWindow().getDecorView(), idOrText);
        if (found == null) throw new AssertionError("no " + idOrText + " on " + current() + ": " + texts());
        return found;
    }

    private static View find(View v, Object idOrText) {
        if (!v.isShown()) return null;
        if (idOrText instanceof Integer ? v.getId() == (Integer) idOrText
                : v instanceof TextView && (v.isClickable() || row(v) != null) && idOrText.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), idOrText);
            if (f != null) return f;
        }
        return null;
    }

    public void type(int id, String text) { ((EditText) find(id)).setText(text); }

    /** Taps the view, or the list row it sits in. */
    public void tap(Object idOrText) {
        View v = find(idOrText), row = v.isClickable() ? null : row(v);
        if (row == null) v.performClick();
        else {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        step();
    }

    private static View row(View v) {
        for (; v.getParent() instanceof View; v = (View) v.getParent()) if (v.getParent() instanceof AdapterView) return v;
        return null;
    }

    /** On the market picker: opens the group of this strategy type and picks its first market. */
    public void pickMarket(StrategyType type) {
        ExpandableListView list = waitFor(MarketPickerActivity.class).findViewById(R.id.market_picker);
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        int g = 0;
        while (((MarketPickerGroup) groups.getGroup(g)).strategyType != type) g++;
        int group = g;
        list.expandGroup(group);
        waitUntil(() -> groups.getChild(group, 0) != MarketPickerMarket.Empty);
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
    }

    /** A finger on the sensor while the app's biometric prompt shows: the system tells the prompt, which answers the app with its own CryptoObject. */
    public void touchFingerprintSensor() {
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        Object system = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
        ReflectionHelpers.callInstanceMethod(system, "onAuthenticationSucceeded", ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        step();
    }

    /** Picks an item of the current screen's options menu. */
    public void menu(int id) { shadowOf(current()).clickMenuItem(id); step(); }

    /** The Back key: it cancels the dialog on top, if any, else goes back from the current screen. */
    public void back() {
        if (dialog() != null) dialog().onBackPressed(); else current().onBackPressed();
        step();
    }

    /** Logs in from the login screen as a user does: firm, user name, password, then "Log in". */
    public void logIn(String firm, String user, String password) {
        LoginActivity login = waitFor(LoginActivity.class);
        if (login.findViewById(R.id.firm_row).isShown()) type(R.id.login_firm, firm);
        if (login.findViewById(R.id.username_row).isShown()) type(R.id.login_username, user);
        type(R.id.login_password, password);
        tap("Log in");
    }

    @Override public void close() {
        try {
            shadowOf(Looper.getMainLooper()).idle();            // callbacks already posted reach the screens while they are open
            for (Screen s : new ArrayList<>(stack)) { s.activity().finish(); close(s); }
            if (service != null) destroyService();
        } finally {
            Security.removeProvider("AndroidKeyStore");   // a test in another Robolectric sandbox cannot use this one's classes
            server.close();
        }
    }
}
