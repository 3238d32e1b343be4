/*
 * Checks MainActivity's startup and its Back handling under Robolectric. The documents plugin
 * tests reuse start(), which must set a WebView package before the activity is built. Each Back
 * test presses Back, answers the script the activity evaluates with a JavaScript value string, and
 * then idles the looper. An answer of "true" means the page handled Back. With "false" or "null",
 * the first press shows a toast and a second press within the time window opens the exit dialog.
 */
package com.teltarel.agendadigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity as the launcher does; the bridge needs a WebView package. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() runs create, start and resume and makes the activity visible, so the bridge and its
    // plugins exist when it returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsBridgeWithPluginsAndChannel() {
    MainActivity activity = start();
    assertNotNull(activity.getBridge().getPlugin("AgendaDocuments"));
    assertNotNull(activity.getBridge().getPlugin("AgendaPushSession"));
    assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
    // The channel is looked up by id, so if the id used by MainActivity differs this returns null
    // and the next line fails.
    NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("agenda_escolar");
    assertEquals("Avisos da escola", channel.getName());
    assertEquals("Novas comunicações da escola para a família", channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertTrue(channel.shouldVibrate());
    assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
  }

  /** Presses Back and hands the page's answer to the script's callback. */
  private static void back(MainActivity activity, String answer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    // Back makes the activity evaluate a script whose callback the shadow keeps; passing the
    // answer string here acts as the page's reply, and idle() runs whatever the activity posts in
    // response.
    shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog exitDialog() {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Sair da Agenda Digital?", shadowOf(dialog).getTitle());
    return dialog;
  }

  @Test
  public void backAsksThePageThenConfirmsExit() {
    MainActivity activity = start();
    // The first unhandled Back only shows a toast; a second one within the window opens the exit
    // dialog, whose positive button finishes the activity.
    back(activity, "false");
    assertEquals("Toque em Voltar novamente para sair.", ShadowToast.getTextOfLatestToast());
    back(activity, "false");
    exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets any work posted by the click run before isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backHandledByThePageKeepsTheApp() {
    MainActivity activity = start();
    // When the page reports that it handled Back, neither press counts toward exiting.
    back(activity, "true");
    back(activity, "true");
    assertEquals(0, ShadowToast.shownToastCount());
    assertNull(ShadowAlertDialog.getLatestDialog());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void continuarNoAppKeepsTheAppRunning() {
    MainActivity activity = start();
    // A "null" answer is treated like "false", so two presses reach the dialog.
    back(activity, "null");
    back(activity, "null");
    AlertDialog dialog = exitDialog();
    assertEquals("Continuar no app", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void secondBackAfterTwoAndAHalfSecondsShowsTheToastAgain() {
    MainActivity activity = start();
    back(activity, "false");
    // 2501 ms is just past the 2.5-second window, so the second press counts as a first press
    // again and shows another toast instead of the dialog.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2501));
    back(activity, "false");
    assertEquals(2, ShadowToast.shownToastCount());
    assertNull(ShadowAlertDialog.getLatestDialog());
  }
}
