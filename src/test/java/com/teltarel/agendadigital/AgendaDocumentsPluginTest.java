/*
 * Drives the AgendaDocuments plugin through the real bridge under Robolectric and checks both the
 * answers sent to the page and the Android intents the plugin starts. Each test builds a
 * PluginCall that carries base64 data and a name, and invokes it on the plugin the bridge holds.
 * It then recovers the JSON response from the last JavaScript the bridge evaluated on the WebView.
 * Share and open must go through a chooser that grants read access to a content URI whose bytes
 * and display name match the input. Save goes through a document picker, and the test feeds the
 * picker's result back itself.
 */
package com.teltarel.agendadigital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgendaDocumentsPluginTest {
  /**
   * A minimal byte sequence that starts with the PDF header; the tests expect it to be accepted
   * and other content, such as an HTML fragment, to be rejected.
   */
  private static final byte[] PDF = "%PDF-1.4\n%teste\n".getBytes(StandardCharsets.US_ASCII);
  private static final String BASE64 = Base64.getEncoder().encodeToString(PDF);
  /**
   * Created anew in start() for each test, so the started-activity queues hold only that test's
   * intents.
   */
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // FileProvider keeps each authority's roots statically; each test has a new cache folder.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    // The field is private, so reflection must open it before get(null) can read the static value.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    activity = MainActivityTest.start();
  }

  /** Invokes a method on the plugin the bridge holds, answering through a bridge message handler. */
  private void call(String method, String base64, String name) throws Exception {
    Bridge bridge = activity.getBridge();
    JSObject data = new JSObject().put("base64", base64).put("name", name);
    // The MessageHandler turns the plugin's resolve or reject into JavaScript evaluated on the
    // WebView, which response() later reads; "7" is the callback id.
    PluginCall call = new PluginCall(new MessageHandler(bridge, bridge.getWebView(), null), "AgendaDocuments", "7", method, data);
    bridge.getPlugin("AgendaDocuments").invoke(method, call);
  }

  /** The answer the page last received. */
  private JSONObject response() throws Exception {
    // Runs queued main-thread work first, so an answer posted to the looper has been evaluated
    // before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // The script wraps the JSON in a call, so the text between the first '(' and the last ')' is
    // parsed; for a script f({"success":true}) this yields {"success":true}.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private void assertRejected(String message) throws Exception {
    JSONObject response = response();
    assertFalse(response.getBoolean("success"));
    assertEquals(message, response.getJSONObject("error").getString("message"));
  }

  private Intent chosen(String action) {
    // The plugin must start a chooser rather than the target intent directly; the real intent is
    // unwrapped from EXTRA_INTENT and must carry the read grant, or the receiving app could not
    // open the content URI.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(action, target.getAction());
    assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    return target;
  }

  private void assertCachedPdf(Uri uri) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(PDF, in.readAllBytes());
    }
    // The display name shows how the name was sanitized: "Aula 3/4" becomes "Aula 3_4.pdf", with
    // the slash replaced and the extension added.
    try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("Aula 3_4.pdf", cursor.getString(0));
    }
  }

  private Intent picker() {
    // The picker is started for a result, so it sits in this queue and not in the plain
    // started-activity queue.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    return picker;
  }

  @Test
  public void sharePdfOffersTheFileToOtherApps() throws Exception {
    call("sharePdf", BASE64, "Aula 3/4");
    assertTrue(response().getBoolean("success"));
    Intent share = chosen(Intent.ACTION_SEND);
    assertEquals("application/pdf", share.getType());
    // Sharing passes the file through EXTRA_STREAM, while openPdf passes it as the intent data.
    assertCachedPdf(share.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void openPdfOffersTheFileToViewers() throws Exception {
    call("openPdf", BASE64, "Aula 3/4");
    assertTrue(response().getBoolean("success"));
    assertCachedPdf(chosen(Intent.ACTION_VIEW).getData());
  }

  @Test
  public void savePdfWritesToThePickedPlaceOrResolvesCancelled() throws Exception {
    call("savePdf", BASE64, "Aula 3/4");
    Intent picker = picker();
    assertEquals("Aula 3_4.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    File target = new File(activity.getFilesDir(), "salvo.pdf");
    // Delivering a file URI in the app's own files folder as the picked document lets the test
    // read the written bytes straight from disk.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertTrue(response().getBoolean("success"));
    assertArrayEquals(PDF, Files.readAllBytes(target.toPath()));

    // A second save checks the cancel path: the page is answered with data.cancelled set to true
    // instead of a rejection.
    call("savePdf", BASE64, "Aula 3/4");
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
    assertTrue(response().getJSONObject("data").getBoolean("cancelled"));
  }

  @Test
  public void invalidPdfRejectsEachActionWithoutWritingOrOpening() throws Exception {
    String notPdf = Base64.getEncoder().encodeToString("<html>".getBytes(StandardCharsets.US_ASCII));
    // An empty string and valid base64 of non-PDF bytes must both fail, and each method uses its
    // own message.
    for (String data : new String[] { "", notPdf }) {
      call("sharePdf", data, "a");
      assertRejected("Não foi possível compartilhar. Tente salvar o PDF.");
      call("openPdf", data, "a");
      assertRejected("Instale um leitor de PDF ou use Compartilhar PDF.");
      call("savePdf", data, "a");
      assertRejected("Não foi possível abrir a seleção de pasta.");
    }
    assertNull(shadowOf(activity).getNextStartedActivity());
    // No intent may have been started, and the cache folder must not even exist; list() returns
    // null for a missing directory.
    assertNull(new File(activity.getCacheDir(), "signed-documents").list());
  }

  @Test
  public void namesKeepTheirPdfEndingAndAreCutTo160() throws Exception {
    call("savePdf", BASE64, "Boletim.PDF");
    assertEquals("Boletim.PDF", picker().getStringExtra(Intent.EXTRA_TITLE));
    // A 170-character name is cut to 160 before ".pdf" is added, while a name already ending in
    // ".PDF" keeps its case and gets no second extension.
    call("savePdf", BASE64, "a".repeat(170));
    assertEquals("a".repeat(160) + ".pdf", picker().getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test
  public void sharingDeletesCacheFilesOlderThanADay() throws Exception {
    File dir = new File(activity.getCacheDir(), "signed-documents");
    dir.mkdirs();
    File old = new File(dir, "old.pdf");
    File recent = new File(dir, "recent.pdf");
    Files.write(old.toPath(), PDF);
    Files.write(recent.toPath(), PDF);
    // Ages of 25 and 23 hours fall on either side of a 24-hour cutoff, so only the older file is
    // expected to be deleted.
    long hour = 60 * 60 * 1000L;
    old.setLastModified(System.currentTimeMillis() - 25 * hour);
    recent.setLastModified(System.currentTimeMillis() - 23 * hour);
    call("sharePdf", BASE64, "a");
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

  @Test
  public void unwritableDestinationRejects() throws Exception {
    call("savePdf", BASE64, "a");
    // The sem-pasta folder is never created, so the write to this URI fails and the plugin must
    // reject with the save message.
    Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "sem-pasta/a.pdf"));
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(missing));
    assertRejected("Não foi possível salvar o PDF na pasta escolhida.");
  }
}
