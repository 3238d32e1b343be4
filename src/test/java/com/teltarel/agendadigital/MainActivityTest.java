package com.teltarel.agendadigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity as the launcher does; the bridge needs a WebView package. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsBridgeWithPluginsAndChannel() {
    MainActivity activity = start();
    assertNotNull(activity.getBridge().getPlugin("AgendaDocuments"));
    assertNotNull(activity.getBridge().getPlugin("AgendaPushSession"));
    assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
    NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("agenda_escolar");
    assertEquals("Avisos da escola", channel.getName());
    assertEquals("Novas comunicações da escola para a família", channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertTrue(channel.shouldVibrate());
    assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
  }
}
