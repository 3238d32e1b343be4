/*
 * Hosts the Capacitor web app, registers the push-session and document plugins, creates the
 * "agenda_escolar" notification channel on Android 8 and later, and routes the Back button. Back
 * is first offered to the page's window.agendaBack.handleBack. If that does not return true,
 * confirmAgendaExit needs a second press within 2.5 seconds before asking to close.
 */
package com.teltarel.agendadigital;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Time of the last unconfirmed Back press; 0 means none is pending.
   */
  private long agendaLastBack = 0L;

  private void confirmAgendaExit() {
    long now = SystemClock.elapsedRealtime();
    // A press at 10,000 ms and another at 11,800 ms gives 1,800 ≤ 2,500, so the dialog shows; at
    // 13,000 ms instead, the timestamp renews and the toast repeats. Resetting to 0 makes a third
    // press start over.
    if (agendaLastBack != 0L && now - agendaLastBack <= 2500L) {
      agendaLastBack = 0L;
      new AlertDialog.Builder(this)
        .setTitle("Sair da Agenda Digital?")
        .setMessage("Deseja fechar o aplicativo? Seu acesso continuará conectado neste aparelho.")
        .setNegativeButton("Continuar no app", (dialog, which) -> dialog.dismiss())
        .setPositiveButton("Sair do app", (dialog, which) -> finish())
        .show();
      return;
    }
    agendaLastBack = now;
    Toast.makeText(this, "Toque em Voltar novamente para sair.", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Plugins are registered before super.onCreate, which creates the bridge that loads them.
    registerPlugin(AgendaPushSessionPlugin.class);
    registerPlugin(AgendaDocumentsPlugin.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("agenda_escolar", "Avisos da escola", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Novas comunicações da escola para a família");
      channel.enableVibration(true);
      channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
      channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (bridge == null || bridge.getWebView() == null) { confirmAgendaExit(); return; }
        // The callback gets the script's result as JSON text, so only a real boolean true counts
        // as handled; a missing handler or a thrown error yields false and falls through to the
        // exit flow.
        bridge.getWebView().evaluateJavascript("(() => { try { if (window.agendaBack && typeof window.agendaBack.handleBack === 'function') return window.agendaBack.handleBack(); } catch (_) {} return false; })()", value -> {
          if (!"true".equals(value)) confirmAgendaExit();
        });
      }
    });
  }
}
