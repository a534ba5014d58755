/*
 * Turns reporting calls into report messages and delivers them. Most public methods wrap message
 * creation in a MessageBuilder and queue it on the executor with messageDelay. The queued task
 * builds the message with the licence info current at run time, passes it through the filters and
 * sends it to the segmentIOBackend. On success it runs the global, then the per-call success
 * callbacks; on failure it runs the global, then the per-call error callbacks. Activation is sent
 * at once on the caller's thread instead. Preferences hold the startup counter, first-seen times
 * and the last reported stats date, while static fields throttle reloads and stats and allow one
 * startup message per loaded class.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.builder.StatsMessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

/**
 * Usage metrics reporting.
 */
public class MixpanelMetrics implements Metrics {

	/**
	 * Milliseconds a reload report blocks the next ones: a reload at t=10000 makes every call
	 * before t=15000 return without sending.
	 */
	private static final long MIN_RELOAD_INTERVAL = 5000;
	/**
	 * True only when the system property rebel.test.metrics is exactly "true"; stats runs then
	 * ignore the stored last date and never update it.
	 */
	private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));

	private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
	private static final String STARTUP_FIRST_TIME = "first-startup-time";

	private static final String STARTUP_COUNT_KEY = "last-startup-count";
	private static final String LAST_STATS_DATE_KEY = "last-stats-date";

	private final MetricsExecutor executor;

	/**
	 * Static, so shared by every instance in the same class loader. It is set before the message
	 * is queued, so a failed send is not retried in this run.
	 */
	private static volatile boolean startupMessageSent = false;
	/**
	 * Time in milliseconds before which sendReloadMessage returns at once; it is static, so it
	 * spans instances.
	 */
	private static volatile long nextReloadEventAllowedAt = 0;
	/**
	 * Time in milliseconds before which sendStatsMessage returns at once; each accepted call moves
	 * it forward by minStatsInterval.
	 */
	private static volatile long nextStatsCheckAllowedAt = 0;

	private final SDKLicenceInfoProvider licenceInfoProvider;

	private final MessageBackend segmentIOBackend;
	private final MessageBackend browserController;
	private final Preferences preferences;

	private final UserMetadata userMetadata;
	private final JRebelMetadata jRebelMetadata;
	private final List<MetricsFilter> filters;
	private final List<MessagingErrorCallback> globalErrorCallbacks;
	private final List<MessagingCallback> globalSuccessCallbacks;
	private final int messageDelay;
	private final MetricsStatistics stats;

	private final StatsPersister statsPersister;

	private final long minStatsInterval;

	MixpanelMetrics(
			Preferences preferences,
			UserMetadata userMetadata,
			JRebelMetadata jRebelMetadata,
			MetricsExecutor executor,
			List<MetricsFilter> filters,
			List<MessagingErrorCallback> globalErrorCallbacks,
			List<MessagingCallback> globalSuccessCallbacks,
			int messageDelay,
			SDKLicenceInfoProvider licenceInfoProvider,
			MessageBackend segmentIOBackend,
			MessageBackend browserController,
			MetricsStatistics stats,
			long minStatsInterval) {
		this.licenceInfoProvider = licenceInfoProvider;
		this.preferences = preferences;
		// Every send in this class goes through these wrappers rather than the backends passed in.
		this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOBackend);
		this.browserController = new LazyInitMessageBackendDecorator(browserController);
		this.userMetadata = userMetadata;
		this.jRebelMetadata = jRebelMetadata;
		this.filters = filters;
		this.globalErrorCallbacks = globalErrorCallbacks;
		this.globalSuccessCallbacks = globalSuccessCallbacks;
		this.messageDelay = messageDelay;
		this.stats = stats;
		this.executor = executor;
		// The executor is started here, so queued tasks may run as soon as the constructor ends;
		// shutdown stops it.
		this.executor.start();

		this.statsPersister = new StatsPersister(preferences);
		this.minStatsInterval = minStatsInterval;
	}

	@Override
	public void persistVmStatsProperties() {
		// The empty braces make an anonymous StatisticsMessage subclass. Its properties are saved
		// here and merged back into stats messages later sent with sentByIde set.
		StatisticsMessage message = new StatisticsMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats) {};
		statsPersister.store(message.getProperties());
	}

	@Override
	public void sendActivationMessage(
			final Licensing.SDKLicenseInfo info,
			final Map<String, Object> additionalProperties,
			final MessagingErrorCallback registerErrorCallback,
			final MessagingErrorCallback activateErrorCallback) {
		// Register goes to browserController without the filters. send has already run the error
		// callbacks before rethrowing IOException, so ignoring it here is enough, and activation
		// is still attempted.
		try {
			send(new RegisterMessage(info, userMetadata, jRebelMetadata), browserController, Collections.<MessagingCallback>emptyList(),
					Collections.singletonList(registerErrorCallback));
		} catch (IOException e) {
			// failure already reported to the error callbacks
		}

		try {
			// Unlike register, activation goes through the filters and then to the segmentIO
			// backend.
			filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences, stats, additionalProperties), segmentIOBackend,
					Collections.<MessagingCallback>emptyList(), Collections.singletonList(activateErrorCallback));
		} catch (IOException e) {
			// failure already reported to the error callbacks
		}
	}

	@Override
	public void sendReloadMessage() {
		long now = System.currentTimeMillis();
		// Example: the last accepted reload at t=20000 set the bound to 25000, so a call at 23000
		// is dropped and one at 25000 is sent.
		if (now < nextReloadEventAllowedAt) {
			return;
		}
		nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;
		sendAsync(new MessageBuilder() {
			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
				return new ReloadMessage(info, preferences, userMetadata, jRebelMetadata, stats);
			}
		});
	}

	@Override
	public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
		sendAsync(new MessageBuilder() {
			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
				return new ConfiguredMessage(info, getFirstTime(CONFIGURED_FIRST_TIME), isDirectoryMonitored, userMetadata, jRebelMetadata, stats);
			}
		});
	}

	@Override
	public void sendStartupMessage() {
		if (startupMessageSent) {
			return;
		}
		startupMessageSent = true;
		// Example: stored "4" gives count 5. The success callback stores 5, so a failed send
		// leaves 4 and the next process start reports 5 again.
		final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
		sendAsync(new MessageBuilder() {
			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
				return new StartupMessage(info, getFirstTime(STARTUP_FIRST_TIME), count, userMetadata, jRebelMetadata, stats);
			}
		}, Collections.<MessagingCallback>singletonList(new MessagingCallback() {
			@Override
			public void callback(ReportMessage message) {
				// update counter on success
				preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
			}
		}));
	}

	@Override
	public void sendStatsMessage() {
		// Default stats run: not from the IDE, no extra properties, no extra callbacks.
		sendStatsMessage(false, Collections.<String, Object>emptyMap());
	}

	@Override
	public void sendStatsMessage(final boolean sentByIde, final Map<String, ?> additionalProperties, final MessagingCallback... callbacks) {
		long now = System.currentTimeMillis();
		if (now < nextStatsCheckAllowedAt) {
			return;
		}
		nextStatsCheckAllowedAt = now + minStatsInterval;

		// A null lastDate means stats were never reported, or test mode is on.
		final String lastDate = IS_TESTING_METRICS ? null : preferences.get(LAST_STATS_DATE_KEY);
		long untilTimestamp = getStatsUntilTimestamp(sentByIde);

		final LinkedList<StatsMessageBuilder> messages = createStatsMessages(lastDate, untilTimestamp);
		if (messages.isEmpty()) {
			return;
		}
		// Without a last date only the newest daily is sent. Example: three dailies collapse to
		// the last one.
		if (lastDate == null && messages.size() > 1) {
			final StatsMessageBuilder builder = messages.getLast();
			messages.clear();
			messages.add(builder);
		}

		// Each daily gets its own queued send and callbacks, so each success records that daily's
		// date.
		for (final StatsMessageBuilder builder : messages) {
			MessagingCallback callback = new MessagingCallback() {
				@Override
				public void callback(ReportMessage message) {
					// update date on success
					if (!IS_TESTING_METRICS) {
						// This marks the date as reported, so the next createStatsMessages starts
						// from it.
						preferences.put(LAST_STATS_DATE_KEY, builder.getDaily().getDate());
					}

					// remove specific properties from preferences
					List<String> propertiesToRemove = new ArrayList<String>();
					// These keys are cleared only after a stats message is accepted, so a failed
					// send keeps them for the next attempt.
					propertiesToRemove.addAll(RemoteStatsUtil.getRemovableProperties());
					propertiesToRemove.addAll(MigrateStatsUtil.getRemovableProperties());
					propertiesToRemove.addAll(DebuggerUtil.getRemovableProperties());
					propertiesToRemove.addAll(SpringStatsListener.getRemovableProperties());
					propertiesToRemove.addAll(JVMLanguageStatsListener.getRemovableProperties());
					propertiesToRemove.addAll(Arrays.asList(IDE_AGENT_AUTOSWITCH_REASON, IDE_AGENT_AUTOSWITCH_TIME));
					PreferencesReaderUtil.clearKeys(preferences, propertiesToRemove);
				}
			};

			final List<MessagingCallback> messagingCallbacks = new ArrayList<MessagingCallback>();
			// Caller callbacks are added first, so send runs them before the date update and key
			// cleanup.
			messagingCallbacks.addAll(Arrays.asList(callbacks));
			messagingCallbacks.add(callback);

			final Map<String, Object> storedAndAdditionalProps = new HashMap<String, Object>();
			if (sentByIde) {
				// From the IDE, the properties saved by persistVmStatsProperties go in first, so
				// equal keys in additionalProperties overwrite them.
				storedAndAdditionalProps.putAll(statsPersister.load());
			}
			storedAndAdditionalProps.putAll(additionalProperties);

			sendAsync(new MessageBuilder() {
				@Override
				public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
					return builder
							.setSendByIde(sentByIde)
							.setAdditionalProperties(storedAndAdditionalProps)
							.build(info, userMetadata, jRebelMetadata);
				}
			}, messagingCallbacks);
		}
	}

	// if not sent by ide while the ide sends stats too, only report up to one day ago
	private long getStatsUntilTimestamp(boolean sentByIde) {
		// Example: when the IDE has recorded that it sends stats, an agent-side call at time T
		// reports only up to T minus 86400000 ms.
		if (!sentByIde && preferences.get(IDE_SENDING_STATS_TIMESTAMP) != null) {
			return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		} else {
			return System.currentTimeMillis();
		}
	}

	private LinkedList<StatsMessageBuilder> createStatsMessages(String firstDate, long untilDate) {
		// firstDate may be null; the range rules are those of
		// MetricsStatistics.getDailyStatistics.
		List<MetricsStatistics.Daily> dailies = stats.getDailyStatistics(firstDate, untilDate);
		LinkedList<StatsMessageBuilder> builders = new LinkedList<StatsMessageBuilder>();

		if (dailies.isEmpty()) {
			return builders;
		}

		// Containers and startup count are read once and shared by every builder in this run.
		String[][] usedContainers = stats.getUsedContainers();
		long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

		for (MetricsStatistics.Daily daily: dailies) {
			StatsMessageBuilder builder = new StatsMessageBuilder()
					.setDaily(daily)
					.setUsedContainers(usedContainers)
					.setPreferences(preferences)
					.setStats(stats)
					.setDailies(dailies)
					.setStartupCount(startupCount);
			builders.add(builder);
		}

		return builders;
	}

	@Override
	public ReportMessage createStatsMessage() {
		return createStatsMessage(System.currentTimeMillis());
	}

	public ReportMessage createStatsMessage(long untilDate) {
		// Builds without sending. There is no throttle, no filters and no test-mode check, and the
		// stored date is not updated.
		String fromDate = preferences.get(LAST_STATS_DATE_KEY);
		LinkedList<StatsMessageBuilder> builders = createStatsMessages(fromDate, untilDate);
		if (!builders.isEmpty()) {
			return builders.getLast().build(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata);
		}

		// With no dailies in range, a plain statistics message is returned instead of a daily one.
		return new StatisticsMessage(MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats) {};
	}

	@Override
	public void sendMulticastMessage() {
		sendAsync(new MessageBuilder() {
			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
				return new MulticastMessage(info, userMetadata, jRebelMetadata, stats);
			}
		});
	}

	@Override
	public void sendMessage(MessageBuilder messageBuilder) {
		// Caller-supplied builders get no callbacks beyond the global ones.
		sendAsync(messageBuilder);
	}

	private void sendAsync(MessageBuilder messageBuilder) {
		sendAsync(messageBuilder, null);
	}

	private void sendAsync(MessageBuilder messageBuilder, Collection<MessagingCallback> callbacks) {
		sendAsync(messageBuilder, callbacks, null);
	}

	private void sendAsync(final MessageBuilder messageBuilder, final Collection<MessagingCallback> callbacks,
			final Collection<MessagingErrorCallback> errorCallbacks) {
		// Licence info is read when the task runs, after messageDelay, not when it is queued.
		executor.add(new Runnable() {
			@Override
			public void run() {
				try {
					filterAndSend(messageBuilder.build(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata),
							segmentIOBackend, callbacks, errorCallbacks);
				} catch (IOException e) {
					// The IOException has already gone to the error callbacks. It is rethrown
					// unchecked on the executor's thread.
					throw new RuntimeException(e);
				}
			}
		}, messageDelay);
	}

	private void filterAndSend(ReportMessage message, final MessageBackend backend, final Collection<MessagingCallback> callbacks,
			final Collection<MessagingErrorCallback> errorCallbacks) throws IOException {
		// The first filter that asks to discard stops delivery silently: no success or error
		// callback runs.
		for (MetricsFilter filter : this.filters) {
			if (filter.shouldDiscardMessage(message)) {
				return;
			}
		}
		send(message, backend, callbacks, errorCallbacks);
	}

	private void send(
			ReportMessage message,
			final MessageBackend backend,
			final Collection<MessagingCallback> callbacks,
			final Collection<MessagingErrorCallback> errorCallbacks) throws IOException {
		try {
			backend.sendMessage(message);

			// Global callbacks run before the per-call ones. An exception thrown by any success
			// callback is caught below and reported as a failed message, although the backend
			// accepted it.
			for (MessagingCallback successCallback : globalSuccessCallbacks) {
				successCallback.callback(message);
			}
			if (callbacks != null) {
				for (MessagingCallback callback : callbacks) {
					callback.callback(message);
				}
			}
		} catch (Exception e) {
			for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks) {
				globalErrorCallback.callback(message, e);
			}
			if (errorCallbacks != null) {
				for (MessagingErrorCallback callback : errorCallbacks) {
					callback.callback(message, e);
				}
			}
			// Only IOException reaches the caller; any other exception ends here once the error
			// callbacks have run.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}
	}

	@Override
	public void sendConnectivityMessage(final boolean isOffline) {
		sendAsync(new MessageBuilder() {
			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
				return new ConnectivityMessage(info, isOffline, userMetadata, jRebelMetadata, stats);
			}
		});
	}

	private long getFirstTime(String key) {
		String first = preferences.get(key);
		long time;
		// The first call stores the current time, and later calls return that same stored value.
		// Example: stored "1000" always gives 1000.
		if (first == null) {
			time = System.currentTimeMillis();
			preferences.put(key, Long.toString(time));
		} else {
			time = Long.valueOf(first);
		}
		return time;
	}

	@Override
	public void shutdown() {
		this.executor.stop();
	}

}
