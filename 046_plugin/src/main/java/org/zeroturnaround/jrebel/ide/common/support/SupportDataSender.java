package org.zeroturnaround.jrebel.ide.common.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.talnolio.javarebel.conf.RebelConf;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.metrics.message.SupportMessageBuilder;

/**
 * Packs a support ticket (the form's text and the chosen log files) into a zip and posts it to the
 * support address, the setting {@value #SUPPORT_URL_SETTING}; reports each stage to its listener and
 * the outcome to the usage statistics.
 */
public class SupportDataSender {

  public static final String SUPPORT_URL_SETTING = "rebel.ide.support_url";

  public enum Stage {
    INIT, PACK, SEND, COMPLETED, ERROR, CANCELED
  }

  public enum IDE {
    INTELLIJ, ECLIPSE, NETBEANS
  }

  public interface StageListener {
    void onStageChanged(@NotNull SupportDataSender sender, @NotNull Stage stage, @Nullable String note);
  }

  private final BooleanSupplier cancelled;
  private final SupportFormData data;
  private final StageListener listener;
  private final IDE ide;

  public SupportDataSender(BooleanSupplier cancelled, SupportFormData data, StageListener listener, IDE ide) {
    this.cancelled = cancelled;
    this.data = data;
    this.listener = listener;
    this.ide = ide;
  }

  public void syncPackAndSend() throws IOException {
    listener.onStageChanged(this, Stage.INIT, null);
    String url = RebelConf.getProperty(SUPPORT_URL_SETTING);
    if (url == null) {
      finish(Stage.ERROR, "No support address is set (" + SUPPORT_URL_SETTING + ")", null);
      return;
    }
    listener.onStageChanged(this, Stage.PACK, null);
    byte[] zip = pack();
    if (cancelled.getAsBoolean()) {
      finish(Stage.CANCELED, null, zip.length);
      return;
    }
    listener.onStageChanged(this, Stage.SEND, null);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/zip");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(zip);
    }
    int code = connection.getResponseCode();
    if (code / 100 == 2) {
      finish(Stage.COMPLETED, null, zip.length);
    } else {
      finish(Stage.ERROR, "The support address answered " + code, zip.length);
    }
  }

  private byte[] pack() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("ticket.txt"));
      zip.write(("ide: " + ide + "\nemail: " + data.getEmail() + "\n\n" + data.getComment() + "\n").getBytes(StandardCharsets.UTF_8));
      for (File file : data.getAttachments()) {
        zip.putNextEntry(new ZipEntry("logs/" + file.getName()));
        zip.write(Files.readAllBytes(file.toPath()));
      }
    }
    return bytes.toByteArray();
  }

  private void finish(Stage stage, @Nullable String note, @Nullable Integer zipSize) {
    IdeMetricsInstance.getInstance().sendMessage(new SupportMessageBuilder(String.valueOf(System.currentTimeMillis()), 1,
        zipSize == null ? null : zipSize / 1024, note, stage == Stage.COMPLETED));
    listener.onStageChanged(this, stage, note);
  }
}
