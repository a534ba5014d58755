/*
 * Drives the IDE's nightly agent download. One shared instance answers button-state queries from
 * the last lookup result held by NightlyLookup. It runs at most one download at a time on a
 * single-thread executor, guarded by downloadRunning. A download fetches fresh build info, then
 * either reuses an agent already extracted into the cache folder for that build's timestamp, or
 * downloads the zip to a temp file and unpacks it there. Progress goes to a NightlySetupListener
 * as state changes, and cancellation is polled from that listener between steps and while the
 * stream is copied.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.zip.ZipUtil;

public class NightlyDownloadManager
{

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyDownloadManager.class);
  private static final String NIGHTLY_URL = "https://updates.example/jrebel/jrebel-nightly.zip";
  /**
   * Created eagerly; the constructor is package-private, so code outside the package goes through
   * getInstance.
   */
  private static final NightlyDownloadManager instance = new NightlyDownloadManager();

  /**
   * Each button state pairs an enabled flag with the tooltip that explains why the button is
   * disabled.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false,
      "Downloading nightly build ..");

  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false,
      "Cannot download nightly build info from the server.");

  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false,
      "You are already running on latest nightly build.");

  /**
   * The only enabled state, so it carries no tooltip.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_CAN_DOWNLOAD = Pair.of(true, null);

  /**
   * Download tasks run one after another on this single background thread.
   */
  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-download-%d");

  private final NightlyLookup nightlyLookup = new NightlyLookup();

  /**
   * Set by a successful compareAndSet in downloadLatest and cleared by stopSuccess, stopError or
   * the cancel handler. It also suppresses lookups and the download button while set.
   */
  private final AtomicBoolean downloadRunning = new AtomicBoolean(false);

  NightlyDownloadManager()
  {
  }

  public static NightlyDownloadManager getInstance()
  {
    return instance;
  }

  /**
   * While a download runs, the listener is neither registered nor called back, so callers must not
   * wait on it.
   */
  public void refresh(NightlyLookupListener listener)
  {
    // no lookup while a download is in progress
    if (!downloadRunning.get()) {
      nightlyLookup.refresh(listener);
    }
  }

  /**
   * The checks run in a fixed order: a running download wins over missing build info, and missing
   * info wins over the same-version check.
   */
  @NotNull
  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(@Nullable File currentExternalAgent)
  {
    if (downloadRunning.get()) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (getLastResponse() == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    if (isSameVersion(getLastResponse(), currentExternalAgent)) {
      return BUTTON_STATE_ALREADY_LATEST;
    }
    return BUTTON_STATE_CAN_DOWNLOAD;
  }

  /**
   * Looks for the agent jars inside the cache folder for the response's timestamp. Both the
   * jrebel/jrebel.jar and jrebel/legacy/jrebel.jar files must exist, and the current agent must be
   * one of them. File.equals compares pathnames, so a differently written path to the same jar
   * does not match.
   */
  private boolean isSameVersion(@NotNull NightlyDto lastResponse, @Nullable File currentExternalAgent)
  {
    // if no agent setup, we are not on nightly, so return false
    if (currentExternalAgent == null || !currentExternalAgent.isFile()) {
      return false;
    }
    File expectedPath = getTargetDir(lastResponse);
    File griffinAgent = getGriffinAgent(expectedPath);
    File legacyAgent = getLegacyAgent(expectedPath);
    if (griffinAgent == null || legacyAgent == null) {
      return false;
    }

    return griffinAgent.equals(currentExternalAgent) || legacyAgent.equals(currentExternalAgent);
  }

  @Nullable
  public NightlyDto getLastResponse()
  {
    return nightlyLookup.getLastResponse();
  }

  /**
   * NEW is reported before the flag is claimed. A second caller arriving during a download
   * therefore sees NEW and then ERROR on its own listener, while the first download continues.
   */
  public void downloadLatest(final NightlySetupListener listener)
  {
    updateState(listener, NightlyDownloadState.NEW);
    if (downloadRunning.compareAndSet(false, true)) {
      executor.submit(() -> downloadLatestImpl(listener));
    } else {
      updateState(listener, NightlyDownloadState.ERROR);
      log.warn("Download already in progress");
    }
  }

  /**
   * Uses the stable release version from the last lookup, so nothing shows until a lookup has
   * succeeded.
   */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedGriffinJar)
  {
    NightlyDto lastResponse = getLastResponse();
    if (lastResponse == null) {
        log.debug("Cannot update - no valid response from server");
        return StableButtonState.NOT_VISIBLE;
    }
    return getStableUpdateButtonState(externalJRebelJar, embeddedGriffinJar, lastResponse.releaseVersion);
  }

  /**
   * The button shows only when the external jar path is valid, a latest stable version is known,
   * and the external agent is a snapshot. It is enabled only when both the embedded and the
   * external agent are older than that stable version. If either is already at or past it, the
   * button shows but is disabled.
   */
  public StableButtonState getStableUpdateButtonState(@Nullable File externalJRebelJar, @NotNull File embeddedGriffinJar, @Nullable Version latestStableVersion) {
    if (!AgentValidationUtil.isValidJRebelPath(externalJRebelJar)) {
      log.debug("Cannot update - {} is not a file", externalJRebelJar);
      return StableButtonState.NOT_VISIBLE;
    }

    if (latestStableVersion == null) {
      log.warn("Cannot update - could not detect latest stable version");
      return StableButtonState.NOT_VISIBLE;
    }

    try {
        Version externalVersion = getVersion(externalJRebelJar);
        if (externalVersion.isSnapshot()) {
            Version embeddedVersion = getVersion(embeddedGriffinJar);
            if (embeddedVersion.isBefore(latestStableVersion) && externalVersion.isBefore(latestStableVersion)) {
                log.debug("Can update - is snapshot and newer version available");
                return StableButtonState.VISIBLE_ENABLED;
            } else {
                log.debug("Can update - is snapshot and newer version available");
                return StableButtonState.VISIBLE_DISABLED;
            }
        }
    } catch (Exception e) {
        log.error("Failed to compare versions", e);
    }
    return StableButtonState.NOT_VISIBLE;
  }

  @NotNull
  public String getNightlyButtonText(@NotNull JRebelClientSettings.AgentSelection agentSelection)
  {
    // An EXTERNAL selection means an external agent is already in use, so the text offers an
    // update; every other selection offers a switch.
    return agentSelection == JRebelClientSettings.AgentSelection.EXTERNAL ? "Update nightly build" : "Switch to latest nightly build";
  }

  @NotNull
  public String getDownloadConfirmationTextForSwing(@NotNull NightlyDto dto)
  {
    String format = "<html><div style='width:400px;'>%s</div></html>";
    // Swing renders this as HTML, so the SWT text is wrapped in a 400px-wide div to make it wrap,
    // and its newlines become <br/> tags because HTML ignores them.
    return String.format(format, getDownloadConfirmationTextForSwt(dto)).replace("\n", "<br/>");
  }

  @NotNull
  public String getDownloadConfirmationTextForSwt(@NotNull NightlyDto dto)
  {
    String format = "You are about to download and switch to the latest JRebel agent nightly build " +
        "(%s built on %s). Use this to get bleeding edge updates and fixes.\n\n" +
        "The nightly build might be not as stable as the latest JRebel production release. " +
        "We advise to switch to production release when available.";
    return String.format(format, dto.nightlyVersion, dto.nightlyTimestamp);
  }

  private Version getVersion(@Nullable File jrebelJar) {
    return new JRebel(jrebelJar).getVersion();
  }

  /**
   * Runs on the executor thread. Cancellation is checked after each stage, and every outcome ends
   * in stopSuccess, stopError or the CANCELLED state, each of which clears downloadRunning.
   */
  private void downloadLatestImpl(NightlySetupListener listener)
  {
    try {
      updateState(listener, NightlyDownloadState.CHECKING_LATEST_VERSION);
      // Always asks the server again, even if a response is cached, and blocks this thread until
      // the lookup reports back.
      NightlyDto dto = getFreshNightlyDto();
      if (dto == null) {
        log.error("Couldn't download nightly as version endpoint didn't return valid response");
        stopError(listener);
        return;
      }

      throwErrorIfCancelled(listener);

      File targetDir = getTargetDir(dto);
      // The cache folder is keyed by timestamp, so an existing folder that holds the main agent
      // jar is reused without downloading. A folder without that jar is deleted and filled again.
      if (targetDir.exists()) {
        File griffinAgent = getGriffinAgent(targetDir);
        if (griffinAgent != null) {
          log.info("Using previously downloaded agent at {}", griffinAgent);
          stopSuccess(listener, griffinAgent);
          return;
        }

        log.info("Deleting existing target directory as it didn't contain agent");
        FileUtils.deleteDirectory(targetDir);
      }

      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.DOWNLOADING);
      File zippedFile = downloadAgentZip(dto, listener);

      throwErrorIfCancelled(listener);

      updateState(listener, NightlyDownloadState.EXTRACTING);

      extract(zippedFile, targetDir);

      throwErrorIfCancelled(listener);

      // Checked after unpacking, because the zip may not have put the jar at jrebel/jrebel.jar.
      File griffinAgent = getGriffinAgent(targetDir);
      if (griffinAgent == null) {
        log.error("Something went wrong, agent not downloaded");
        stopError(listener);
      } else {
        log.info("Completed nightly download, agent ready at {}", griffinAgent);
        stopSuccess(listener, griffinAgent);
      }
    } catch (CancellationException e) {
      log.warn("Downloading was canceled");
      downloadRunning.set(false);
      updateState(listener, NightlyDownloadState.CANCELLED);
    } catch (Exception e) {
      log.error(e);
      stopError(listener);
    }
  }

  /**
   * Unchecked, so it can be thrown from inside ProxyInputStream.read and the stream copy. Since it
   * is not an IOException, the catch in downloadToFile lets it through to downloadLatestImpl.
   */
  private void throwErrorIfCancelled(NightlySetupListener listener) throws CancellationException
  {
    if (listener.isCancelled()) {
      throw new CancellationException();
    }
  }

  /**
   * Listener failures are logged and swallowed, so a faulty callback cannot abort the download or
   * skip the cleanup steps.
   */
  private void updateState(NightlySetupListener listener, NightlyDownloadState state)
  {
    log.debug("New state: {}", state);
    try {
      listener.onStateChange(state);
    } catch (Exception e) {
      log.error("Got error while notifying of new state", e);
    }
  }

  /**
   * The flag is cleared first so that callbacks see no download in progress. Then the switch time
   * is recorded, the listener gets the agent, the user is notified, and COMPLETE is the last state
   * sent.
   */
  private void stopSuccess(NightlySetupListener listener, File agent)
  {
    downloadRunning.set(false);
    // Stores the current epoch time in milliseconds under the ide.switched-to-nightly preference.
    PreferencesWrapper.getInstance().getLongPref("ide.switched-to-nightly", null).setValue(System.currentTimeMillis());
    try {
      listener.onAgentReady(agent);
    } catch (Exception e) {
      log.error("Got error while notifying of agent being ready", e);
    }

    String title = "Nightly build download complete";
    String message = "JRebel nightly build agent downloaded." +
        " To start using the nightly build agent, please restart your JVM.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer(title, message))
        .immediate().send();

    updateState(listener, NightlyDownloadState.COMPLETE);
  }

  /**
   * Mirrors stopSuccess: the flag is cleared, an error notification is shown, and ERROR is the
   * last state reported.
   */
  private void stopError(NightlySetupListener listener)
  {
    downloadRunning.set(false);

    String title = "Nightly build download failed";
    String message = "Downloading JRebel nightly build agent has failed. Check the logs for details.";
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
        .setMessage(new HtmlMessageProducer(title, message))
        .immediate().send();

    updateState(listener, NightlyDownloadState.ERROR);
  }

  /**
   * Returns the jar only when it exists as a regular file; otherwise returns null.
   */
  @Nullable
  private File getLegacyAgent(File targetDir)
  {
    File agent = new File(new File(new File(targetDir, "jrebel"), "legacy"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }
    return null;
  }

  @Nullable
  private File getGriffinAgent(File targetDir)
  {
    File agent = new File(new File(targetDir, "jrebel"), "jrebel.jar");
    if (agent.isFile()) {
      return agent;
    }
    return null;
  }

  /**
   * Each nightly timestamp gets its own folder under nightly_cache in the JRebel user home, which
   * lets a finished download be reused.
   */
  File getTargetDir(NightlyDto dto)
  {
    return new File(new File(JRebelCommon.getUserHomeDir(), "nightly_cache"), dto.nightlyTimestamp);
  }

  private File downloadAgentZip(NightlyDto dto, NightlySetupListener listener) throws IOException
  {
    // The timestamp only goes into the temp-file prefix; createTempFile adds a unique part to the
    // name.
    File tempFile = File.createTempFile("jrebel-nightly-" + dto.nightlyTimestamp, ".zip");
    log.debug("Starting download, will save to {}", tempFile);

    // The download URL is fixed, so the dto only serves to name the file.
    downloadToFile(NIGHTLY_URL, tempFile, listener);

    log.debug("Received zip file, size {}", tempFile.length());
    return tempFile;
  }

  /**
   * Builds a new client per call with the proxy chosen for this URL, and closes it in the finally
   * block. A status other than 200 throws IllegalStateException, which is not caught here.
   */
  private void downloadToFile(String url, File file, NightlySetupListener listener) throws IOException
  {
    ProxySettings proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url));
    CloseableHttpClient client = new HttpClientBuilder().withProxySettings(proxySettings).build();
    try {
      HttpResponse response = client.execute(new HttpGet(url));
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);

      if (statusCode != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException(String.format("Download failed for '%s', with status: %s", url, response.getStatusLine()));
      }

      InputStream in = cancelableInputStream(response, listener);
      OutputStream out = new FileOutputStream(file);
      IOUtils.copyLarge(in, out);
      IOUtils.closeQuietly(out);
    } catch (IOException e) {
      log.warn("Couldn't query update site for new version", e);
    } finally {
      try {
        client.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * The cancel check runs before each read(byte[]) call. The other read overloads go straight to
   * the wrapped entity stream.
   */
  private InputStream cancelableInputStream(HttpResponse response, final NightlySetupListener listener) throws IOException
  {
    return new ProxyInputStream(response.getEntity().getContent()) {
      @Override
      public int read(byte[] b) throws IOException
      {
        throwErrorIfCancelled(listener);
        return super.read(b);
      }
    };
  }

  private void extract(File zippedFile, File targetDir)
  {
    log.debug("Started extracting agent zip to {}", targetDir);
    ZipUtil.unpack(zippedFile, targetDir);
    log.debug("Completed extracting");
  }

  /**
   * Joins a running lookup or starts one. The latch is released on either success or error, and
   * await has no timeout. On error the lookup has already set lastResponse to null, so the caller
   * receives null.
   */
  private NightlyDto getFreshNightlyDto() throws InterruptedException
  {
    final CountDownLatch latch = new CountDownLatch(1);
    nightlyLookup.refresh(new NightlyLookupListener() {
      @Override
      public void gotResponse(NightlyDto dto)
      {
        latch.countDown();
      }

      @Override
      public void gotError()
      {
        latch.countDown();
      }
    });
    latch.await();
    return nightlyLookup.getLastResponse();
  }

  /**
   * Pairs visibility with enablement; a hidden button is also disabled.
   */
  public enum StableButtonState {
    NOT_VISIBLE(false, false),

    VISIBLE_DISABLED(true, false),

    VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    private StableButtonState(boolean visible, boolean enabled)
    {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible()
    {
      return visible;
    }

    public boolean isEnabled()
    {
      return enabled;
    }
  }

  private static class CancellationException extends RuntimeException
  {

    private static final long serialVersionUID = 1L;

  }

}
