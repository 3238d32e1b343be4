/*
 * Exposes PDF actions to the web layer under the plugin name "AgendaDocuments": share, open in a
 * viewer, or save to a user-chosen location. Every action first decodes and checks the base64
 * "base64" argument through pdf, and takes its display name from name. Share and open write the
 * bytes to a cache file and hand other apps a FileProvider URI with a read grant. Save opens the
 * system document picker, then decodes the same call's data again in savedPdf once a destination
 * is returned.
 */
package com.teltarel.agendadigital;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "AgendaDocuments")
public class AgendaDocumentsPlugin extends Plugin {
  /**
   * Rejects before decoding when the text is empty or over 28 MiB; a 20 MiB file encodes to
   * 27,962,028 base64 characters, so the text cap leaves room for line breaks. The decoded data
   * must then be 5 bytes to 20 MiB and begin with "%PDF-".
   */
  private byte[] pdf(PluginCall call) {
    String raw = call.getString("base64", "");
    if (raw.isEmpty() || raw.length() > 28 * 1024 * 1024) {
      throw new IllegalArgumentException("PDF inválido ou maior que 20 MB.");
    }
    byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
    if (bytes.length < 5 || bytes.length > 20 * 1024 * 1024 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') {
      throw new IllegalArgumentException("Arquivo PDF inválido.");
    }
    return bytes;
  }

  private String name(PluginCall call) {
    // Replaces slashes, backslashes, control characters and : * ? " < > | with "_", so "Aula 3/4"
    // becomes "Aula 3_4.pdf". Truncating to 160 before adding ".pdf" keeps names at most 164
    // characters.
    String raw = call.getString("name", "Documento.pdf").replaceAll("[\\\\/\\p{Cntrl}:*?\"<>|]", "_");
    if (raw.length() > 160) raw = raw.substring(0, 160);
    return raw.toLowerCase(Locale.ROOT).endsWith(".pdf") ? raw : raw + ".pdf";
  }

  private Uri cachedPdf(PluginCall call) throws Exception {
    // Decodes first, so invalid input throws before anything is written to disk.
    byte[] bytes = pdf(call);
    File dir = new File(getContext().getCacheDir(), "signed-documents");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Não foi possível preparar o documento.");
    File[] old = dir.listFiles();
    // Deletes cache files older than 24 hours on each call so shared copies do not pile up.
    if (old != null) for (File file : old) if (file.isFile() && file.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L) file.delete();
    // A unique temp name avoids overwriting a file another app may still be reading; the
    // user-facing name goes only into the URI's display name.
    File file = File.createTempFile("document-", ".pdf", dir);
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
    return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file, name(call));
  }

  @PluginMethod
  public void sharePdf(PluginCall call) {
    try {
      Uri uri = cachedPdf(call);
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("application/pdf");
      share.putExtra(Intent.EXTRA_STREAM, uri);
      share.putExtra(Intent.EXTRA_TITLE, name(call));
      // The ClipData plus the read flag lets the chosen app open the content URI.
      share.setClipData(ClipData.newUri(getContext().getContentResolver(), name(call), uri));
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(share, "Compartilhar PDF — escolha WhatsApp ou outro aplicativo"));
      call.resolve();
    } catch (Exception error) {
      // Any failure, including invalid PDF input, rejects with this same fixed message.
      call.reject("Não foi possível compartilhar. Tente salvar o PDF.");
    }
  }

  @PluginMethod
  public void openPdf(PluginCall call) {
    try {
      Uri uri = cachedPdf(call);
      Intent view = new Intent(Intent.ACTION_VIEW);
      view.setDataAndType(uri, "application/pdf");
      view.setClipData(ClipData.newUri(getContext().getContentResolver(), name(call), uri));
      view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(view, "Abrir documento PDF"));
      call.resolve();
    } catch (Exception error) {
      call.reject("Instale um leitor de PDF ou use Compartilhar PDF.");
    }
  }

  @PluginMethod
  public void savePdf(PluginCall call) {
    try {
      // Called only for validation, so bad input fails before the picker opens; the result is
      // decoded again in savedPdf.
      pdf(call);
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      create.addCategory(Intent.CATEGORY_OPENABLE);
      create.setType("application/pdf");
      create.putExtra(Intent.EXTRA_TITLE, name(call));
      // "savedPdf" names the callback method below, which receives this same call.
      startActivityForResult(call, create, "savedPdf");
    } catch (Exception error) {
      call.reject("Não foi possível abrir a seleção de pasta.");
    }
  }

  @ActivityCallback
  private void savedPdf(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Any result other than OK with a URI resolves as cancelled rather than rejecting.
    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
      try {
        // Mode "w" writes the PDF to the picked URI.
        try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "w")) {
          if (output == null) throw new IOException("Destino indisponível.");
          output.write(pdf(call));
          call.resolve();
        }
      } catch (Exception error) {
        call.reject("Não foi possível salvar o PDF na pasta escolhida.");
      }
      return;
    }
    JSObject cancelled = new JSObject();
    cancelled.put("cancelled", true);
    call.resolve(cancelled);
  }
}
