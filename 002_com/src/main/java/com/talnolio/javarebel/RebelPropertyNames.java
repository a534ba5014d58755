/*
 * Holds the string keys of the "rebel." settings as constants. Interface fields are implicitly
 * public static final, so any class that implements this interface sees them alongside the
 * constants of RebelConstants. Within keys, dots and underscores both serve as separators, so a
 * key copied by hand must keep its exact characters.
 */
package com.talnolio.javarebel;

public interface RebelPropertyNames extends RebelConstants
{
    public static final String ENABLE_TEST_HACKS = "rebel.enable_test_hacks";
    public static final String FORKED = "rebel.forked";
    public static final String HEARTBEAT_FREQUENCY = "rebel.heartbeat_frequency";
    public static final String CCD_RECHECK_INTERVAL = "rebel.ccd.recheck_interval";
    public static final String DISK_INFO = "rebel.disk_info";
    public static final String DETECT_RESOURCE_LEAK = "rebel.detect_resource_leak";
    public static final String DETECT_CLOSED_ZIP = "rebel.detect_closed_zip";
    public static final String LOG_LICENSING = "rebel.log.licensing";
    public static final String RELOAD_BUNDLES = "rebel.reload_bundles";
    public static final String MONITOR_STOPWATCH = "rebel.monitor_stopwatch";
    public static final String PRINT_STARTUP = "rebel.print_startup";
    /**
     * The profiler keys share the "rebel.profiler." prefix, and PROFILER_TRACE_NOTIFY adds
     * ".notify" to PROFILER_TRACE's value.
     */
    public static final String PROFILER_ROOTS = "rebel.profiler.roots";
    public static final String PROFILER_TRACE = "rebel.profiler.trace";
    public static final String PROFILER_TRACE_NOTIFY = "rebel.profiler.trace.notify";
    public static final String PROFILER_PERF = "rebel.profiler.perf";
    public static final String PROFILER_INVOCATION = "rebel.profiler.invocation";
    public static final String PROFILER_STRIPE = "rebel.profiler.stripe";
    public static final String RELOAD_CHECK_INTERVAL = "rebel.reload_check_interval";
    public static final String RESOURCE_LRU = "rebel.resource_lru";
    public static final String RESOURCE_TRACE = "rebel.resource.trace";
    /**
     * RESOURCE_CACHE and RESOURCES_CACHE differ by one letter and are separate keys;
     * RESOURCE_TRACE uses a dot where RESOURCE_LRU uses an underscore.
     */
    public static final String RESOURCE_CACHE = "rebel.resource_cache";
    public static final String RESOURCES_CACHE = "rebel.resources_cache";
    public static final String PRESERVE_RESOURCE_ORDER = "rebel.preserve_resource_order";
    public static final String FILTER_ALL_RESOURCES = "rebel.filter_all_resources";
    public static final String SERVLET_CONTEXT_CACHE = "rebel.servlet_context_cache";
    public static final String USE_REBEL_XML = "rebel.use_rebel_xml";
    /**
     * TEMP_REUSE joins with an underscore while TEMP_DIR nests with a dot, so the two keys do not
     * share the "rebel.temp." prefix.
     */
    public static final String TEMP_REUSE = "rebel.temp_reuse";
    public static final String TEMP_DIR = "rebel.temp.dir";
    public static final String FATAL_PLUGIN_LOADING = "rebel.fatal_plugin_loading";
    public static final String LOAD_EMBEDDED_PLUGINS = "rebel.load_embedded_plugins";
    /**
     * PLUGIN, PLUGINS and PLUGINS_BASE are three distinct keys despite their near-identical
     * values.
     */
    public static final String PLUGIN = "rebel.plugin";
    public static final String PLUGINS = "rebel.plugins";
    public static final String PLUGINS_BASE = "rebel.plugins_base";
    /**
     * All environment keys start with "rebel.env."; ENV_IDE's value is a string prefix of all four
     * other ENV_IDE_ values.
     */
    public static final String ENV_IDE = "rebel.env.ide";
    public static final String ENV_IDE_PRODUCT = "rebel.env.ide.product";
    public static final String ENV_IDE_VERSION = "rebel.env.ide.version";
    public static final String ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";
    public static final String ENV_OPERATING_SYSTEM = "rebel.env.operating_system";
    public static final String ENV_JAVA_VERSION = "rebel.env.java_version";
    public static final String ENV_IDE_SERVER_START = "rebel.env.ide_server_start";
    public static final String ENV_SERVER = "rebel.env.server";
    public static final String ENV_MAVEN = "rebel.env.maven";
    public static final String STATS = "rebel.stats";
    public static final String USAGE_REPORTING = "rebel.usage_reporting";
    public static final String USER = "rebel.user";
    public static final String UUID = "rebel.uuid";
    public static final String VERSION = "rebel.version";
    public static final String DISABLE_VERSION_UPDATE_CHECK = "rebel.disable_version_update_check";
    public static final String DISABLE_RESOLVE_UNRESOLVED = "rebel.disable_resolve_unresolved";
    /**
     * NOTIFICATION_URL and NOTIFICATION_DISABLE share the "rebel.notification." prefix, while
     * IDE_PLUGIN_HTTP_URL, placed between them, sits under "rebel.ide.".
     */
    public static final String NOTIFICATION_URL = "rebel.notification.url";
    public static final String IDE_PLUGIN_HTTP_URL = "rebel.ide.plugin.http.url";
    public static final String NOTIFICATION_DISABLE = "rebel.notification.disable";
    public static final String USE_BUILD_INFO = "rebel.use_build_info";
    /**
     * PACKAGES, PACKAGES_EXCLUDE and PACKAGES_INCLUDE sit directly under "rebel.", while
     * CLASSLOADER_PACKAGES_EXCLUDE nests under "rebel.classloader.".
     */
    public static final String PACKAGES = "rebel.packages";
    public static final String PACKAGES_EXCLUDE = "rebel.packages_exclude";
    public static final String PACKAGES_INCLUDE = "rebel.packages_include";
    public static final String CLASSLOADER_PACKAGES_EXCLUDE = "rebel.classloader.packages_exclude";
    public static final String DIRS = "rebel.dirs";
    public static final String CBP_CACHE = "rebel.cbp_cache";
}
