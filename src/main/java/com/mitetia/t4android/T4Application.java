/*
 * Process-wide setup and static lookups for the app. onCreate records the application context and
 * debuggable flag, registers an AndroidHost with Host, initialises studies, Firebase and ACRA
 * crash reporting, and asynchronously fetches the Firebase instance ID and messaging token into
 * static fields. Other classes reach the context through getContext or instance, look up resources
 * by name, and obtain an installation ID that prefers a stored file over the Firebase instance ID.
 */
package com.mitetia.t4android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mitetia.AndroidHost;
import com.mitetia.Host;
import com.mitetia.application.chart.studies.StudyFactory;
import com.mitetia.application.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * ACRA sends crash reports as JSON in an HTTP POST to the configured endpoint once ACRA.init runs
 * in onCreate.
 */
@AcraCore(reportFormat = StringFormat.JSON)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://server.sim.example/Servers/Acra.aspx")
public class T4Application extends Application {

  private static final String INSTALLATION = "INSTALLATION";
  private static final String TAG = "T4Application";
  /**
   * Set in onCreate; getContext and instance return null before then.
   */
  private static Context context;
  private static boolean sIsDebuggable;
  private static String sID;
  private static String sInstanceID;
  private static String sMessagingToken;

  public void onCreate() {
    super.onCreate();
    T4Application.context = this;
    // Tests the FLAG_DEBUGGABLE bit of the application flags, which is set for debug builds.
    sIsDebuggable = (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    AndroidHost ah = new AndroidHost();
    Host.registerHostInterface(ah);
    StudyFactory.init();

    FirebaseApp.initializeApp(this);
    ACRA.init(this);

    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) {
        // On failure the static ID and token stay null, so getInstanceID and getMessagingToken
        // return null until a successful result arrives.
        if (!task.isSuccessful() || task.getResult() == null) {
          Log.w(TAG, "onCreate(), getInstanceId failed", task.getException());
          return;
        }

        sInstanceID = task.getResult().getId();
        sMessagingToken = task.getResult().getToken();

        Log.d(TAG, "onCreate(), instanceID: " + sInstanceID);
        Log.d(TAG, "onCreate(), messaging token received: " + (sMessagingToken != null));
      }
    });
  }

  public static T4Application instance() {
    return (T4Application) T4Application.getContext();
  }

  public static Context getContext() {
    return context;
  }

  public String getStringResourceByName(String resName) {
    String packageName = getPackageName();
    int resId = getResources().getIdentifier(resName, "string", packageName);
    // getIdentifier returns 0 when no string has this name.
    return getString(resId);
  }

  public int getStringResourceId(String resName) {

    // A null or empty name is looked up as the resource named "empty" instead.
    if (resName == null || resName.length() == 0) {
      resName = "empty";
    }

    String packageName = getPackageName();
    return getResources().getIdentifier(resName, "string", packageName);
  }

  public int getDrawableResourceId(String resName) {
    String packageName = getPackageName();
    return getResources().getIdentifier(resName, "drawable", packageName);
  }

  public Drawable getDrawableResourceById(String resName) {

    int resId = getDrawableResourceId(resName);
    return ContextCompat.getDrawable(getContext(), resId);
  }

  public static boolean isDebuggable() {
    return sIsDebuggable;
  }

  /**
   * A versionName ending in the letter "b" marks a beta. If the package info cannot be read, or
   * the name does not end that way, debuggable builds still count as beta.
   */
  public static boolean isBeta() {

    PackageInfo pInfo = null;
    try {
      pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "onPrepareOptionsMenu() Error.", e);
    }

    if (pInfo != null) {
      boolean isBeta = pInfo.versionName.endsWith("b");
      if (isBeta) {
        return true;
      }
    }

    return isDebuggable();
  }

  public static void playInterfaceClick(float volume) {

    // Plays the system key-click effect at the given volume, only when interface sounds are
    // enabled in the settings.
    if (AppSettings.instance.General.PlayInterfaceSounds) {
      AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
    }
  }

  /**
   * Synchronized so that concurrent first calls read the file once. The value is cached only when
   * it comes from the file; without the file the Firebase instance ID is returned uncached, so
   * later calls check the file again. I/O errors are rethrown unchecked.
   */
  public synchronized static String installationID() {
    if (sID == null) {

      File installation = new File(context.getFilesDir(), INSTALLATION);
      try {
        if (!installation.exists()) {
          return getInstanceID();
        } else {
          sID = readInstallationFile(installation);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    return sID;
  }

  /**
   * Reads the whole file, sized by its length cast to int, and decodes it with the platform
   * default charset.
   */
  private static String readInstallationFile(File installation) throws IOException {
    RandomAccessFile f = new RandomAccessFile(installation, "r");
    byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
  }

  public static String getInstanceID() {
    return sInstanceID;
  }

  public static String getMessagingToken() {
    return sMessagingToken;
  }
}
