/*
 * Works out which cloud platform, if any, the process runs on, and stores the answer as the
 * "cloud_platform" preference. run calls detectCloud, which first sends a HEAD request to each
 * endpoint key of probesByEndpoint. It then runs the platform probes registered for every endpoint
 * that answered. One thread pool and one HTTP client serve both phases and live only for that
 * call. Each probe returns a label or null and catches its own errors, and reportCloud writes the
 * resulting label, "none" or "other_cloud".
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.BasicHttpClientResponseHandler;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.cloud.CloudDetector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class CloudPlatformDetector implements CloudDetector
{
    private static final Logger logger;
    private static final String DEFAULT_METADATA_URL = "http://169.254.169.254";
    private static final String ALIBABA_METADATA_URL = "http://100.100.100.200";
    /**
     * Keyed by endpoint base URL in insertion order, so the first endpoint is checked first; each
     * probe takes the shared client and returns a platform label or null.
     */
    private final Map<String, List<Function<CloseableHttpClient, String>>> probesByEndpoint;
    
    /**
     * The first endpoint carries four probes and the second one, so detectCloud sizes its pool to
     * 4 + 1 = 5 threads.
     */
    public CloudPlatformDetector() {
        (this.probesByEndpoint = new LinkedHashMap<String, List<Function<CloseableHttpClient, String>>>()).put("http://169.254.169.254", Arrays.asList(this::probeAws, this::probeGoogle, this::probeAzure, this::probeOracle));
        this.probesByEndpoint.put("http://100.100.100.200", Arrays.asList(this::probeAlibaba));
    }
    
    /**
     * Any exception from detection or from storing the preference is logged as a warning and not
     * rethrown.
     */
    @Override
    public void run() {
        try {
            CloudPlatformDetector.logger.trace("Starting detection", new Object[0]);
            final String cloudPlatform = this.detectCloud();
            this.reportCloud(cloudPlatform);
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.warn("Cloud platform detection failed", e);
        }
    }
    
    // First finds reachable metadata endpoints, then runs the platform probes registered for them
    private String detectCloud() {
        // One thread per registered probe across all endpoints, so every phase-two probe can run
        // at once; finally shuts the pool down on every path, early returns included.
        final ExecutorService executor = Executors.newFixedThreadPool(this.probesByEndpoint.values().stream().mapToInt(l -> l.size()).sum(), new NamedThreadFactory("cloud-detect"));
        try (final CloseableHttpClient client = this.createHttpClient()) {
            // The stream is sequential, so each endpoint's future is joined before the next is
            // submitted and the HEAD checks run one after another; unreachable endpoints give null
            // and are dropped.
            final List<String> availableEndpoints = this.probesByEndpoint.keySet().stream().map(endpoint -> CompletableFuture.supplyAsync(() -> this.probe(client, endpoint), executor)).map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
            if (availableEndpoints.isEmpty()) {
                CloudPlatformDetector.logger.debug("NOT running on cloud.", new Object[0]);
                return "none";
            }
            final List<Function<CloseableHttpClient, String>> probes = new ArrayList<Function<CloseableHttpClient, String>>();
            // Only probes of endpoints that answered are run; e.g. if only the first endpoint
            // answered, its four probes run and the fifth does not.
            availableEndpoints.forEach(endpoint -> probes.addAll(this.probesByEndpoint.get(endpoint)));
            // findAny on a parallel stream leaves open which label is returned when several probes
            // match; if every probe gives null, the Optional is empty.
            final Optional<String> cloudPlatform = probes.parallelStream().map(probe -> CompletableFuture.supplyAsync(() -> probe.apply(client), executor)).map(CompletableFuture::join).filter(Objects::nonNull).findAny();
            if (cloudPlatform.isPresent()) {
                final String platform = cloudPlatform.get();
                CloudPlatformDetector.logger.info("Running on cloud: {}", new Object[] { platform });
                return platform;
            }
            // Reaching only the second endpoint with no matching probe counts as no cloud; any
            // other reachable set without a match falls through to "other_cloud".
            if (availableEndpoints.size() == 1 && availableEndpoints.contains("http://100.100.100.200")) {
                CloudPlatformDetector.logger.debug("NOT running on cloud.", new Object[0]);
                return "none";
            }
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.error("Cloud detection failure", e);
        }
        finally {
            executor.shutdownNow();
        }
        CloudPlatformDetector.logger.debug("The cloud platform is unknown", new Object[0]);
        return "other_cloud";
    }
    
    /**
     * Any HTTP response, whatever its status, marks the endpoint reachable and returns it; only an
     * exception yields null, and the status is used only for logging.
     */
    private String probe(final CloseableHttpClient client, final String endpoint) {
        try {
            final Integer status = client.execute(ClassicRequestBuilder.head(endpoint).build(), response -> response.getCode());
            CloudPlatformDetector.logger.trace("{} response status: {}", new Object[] { endpoint, status });
            return endpoint;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("{} error: {}", new Object[] { endpoint, e.toString() });
            return null;
        }
    }
    
    /**
     * A PUT first obtains a session token, which the following GET sends in its header.
     * BasicHttpClientResponseHandler throws for a status of 300 or more, so a failed step gives
     * null; a body without "instanceId" also gives null.
     */
    private String probeAws(final CloseableHttpClient client) {
        try {
            final String token = client.execute(ClassicRequestBuilder.put("http://169.254.169.254/latest/api/token").addHeader("X-aws-ec2-metadata-token-ttl-seconds", "21600").build(), new BasicHttpClientResponseHandler());
            final String response = client.execute(ClassicRequestBuilder.get("http://169.254.169.254/latest/dynamic/instance-identity/document").addHeader("X-aws-ec2-metadata-token", token).build(), new BasicHttpClientResponseHandler());
            CloudPlatformDetector.logger.trace("AWS response body: {}", new Object[] { response });
            return (response != null && response.contains("instanceId")) ? "AWS" : null;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("AWS error: {}", new Object[] { e.toString() });
            return null;
        }
    }
    
    /**
     * Same token-then-read sequence against the second endpoint; any body that StringUtils.hasText
     * accepts yields "Alibaba".
     */
    private String probeAlibaba(final CloseableHttpClient client) {
        try {
            final String token = client.execute(ClassicRequestBuilder.put("http://100.100.100.200/latest/api/token").addHeader("X-aliyun-ecs-metadata-token-ttl-seconds", "180").build(), new BasicHttpClientResponseHandler());
            final String response = client.execute(ClassicRequestBuilder.get("http://100.100.100.200/latest/meta-data/instance-id").addHeader("X-aliyun-ecs-metadata-token", token).build(), new BasicHttpClientResponseHandler());
            CloudPlatformDetector.logger.trace("Alibaba response body: {}", new Object[] { response });
            return StringUtils.hasText(response) ? "Alibaba" : null;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("Alibaba error: {}", new Object[] { e.toString() });
            return null;
        }
    }
    
    /**
     * One GET with the Metadata-Flavor header; an error status or connection failure reaches the
     * catch and gives null.
     */
    private String probeGoogle(final CloseableHttpClient client) {
        try {
            final String response = client.execute(ClassicRequestBuilder.get("http://169.254.169.254/computeMetadata/v1/instance/id").addHeader("Metadata-Flavor", "Google").build(), new BasicHttpClientResponseHandler());
            CloudPlatformDetector.logger.trace("Google response body: {}", new Object[] { response });
            return StringUtils.hasText(response) ? "Google" : null;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("Google error: {}", new Object[] { e.toString() });
            return null;
        }
    }
    
    /**
     * One GET with the Metadata header and a fixed api-version query; the body is checked only
     * with StringUtils.hasText.
     */
    private String probeAzure(final CloseableHttpClient client) {
        try {
            final String response = client.execute(ClassicRequestBuilder.get("http://169.254.169.254/metadata/instance?api-version=2023-07-01").addHeader("Metadata", "true").build(), new BasicHttpClientResponseHandler());
            CloudPlatformDetector.logger.trace("Azure response body: {}", new Object[] { response });
            return StringUtils.hasText(response) ? "Azure" : null;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("Azure error: {}", new Object[] { e.toString() });
            return null;
        }
    }
    
    /**
     * One GET with a fixed Authorization header; a body hasText rejects gives null, so the search
     * in detectCloud goes on.
     */
    private String probeOracle(final CloseableHttpClient client) {
        try {
            final String response = client.execute(ClassicRequestBuilder.get("http://169.254.169.254/opc/v2/instance/").addHeader("Authorization", "Bearer Oracle").build(), new BasicHttpClientResponseHandler());
            CloudPlatformDetector.logger.trace("Oracle response body: {}", new Object[] { response });
            return StringUtils.hasText(response) ? "Oracle" : null;
        }
        catch (final Exception e) {
            CloudPlatformDetector.logger.trace("Oracle error: {}", new Object[] { e.toString() });
            return null;
        }
    }
    
    /**
     * Each call builds a new client; detectCloud closes it through try-with-resources.
     */
    private CloseableHttpClient createHttpClient() {
        return HttpClientFactory.createClient(2000, new NoProxyProvider()).build();
    }
    
    /**
     * Writes the value in one preferences transaction under the metadata directory; a failure here
     * propagates to run, which logs it.
     */
    private void reportCloud(final String cloudPlatform) {
        final Preferences preferences = PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir());
        final PreferencesTransaction pt = new PreferencesTransaction();
        pt.put("cloud_platform", cloudPlatform);
        preferences.run(pt);
    }
    
    static {
        logger = LoggerFactory.getLogger("CloudDetect");
    }
}
