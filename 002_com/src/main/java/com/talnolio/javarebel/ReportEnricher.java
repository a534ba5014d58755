package com.talnolio.javarebel;

import java.util.List;

import com.bugsnag.Report;
import com.bugsnag.callbacks.Callback;

import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;

/**
 * Bugsnag callback that runs before each notification. It sets the user from the key, adds core
 * and commit to the app tab, adds Jenkins tabs when test hacks are on, adds the tabs given at
 * construction, and sets the context CBP.
 */
class ReportEnricher implements Callback {
    final String key;
    final JRebelMetadata metadata;
    final List tabs;
    final ErrorReporter reporter;

    ReportEnricher(ErrorReporter reporter, String key, JRebelMetadata metadata, List tabs) {
        this.reporter = reporter;
        this.key = key;
        this.metadata = metadata;
        this.tabs = tabs;
    }

    @Override
    public void beforeNotify(Report report) {
        // Only the first user field is set; the other two stay null.
        report.setUser(key, null, null);

        report.addToTab("app", "core", metadata.core);
        report.addToTab("app", "commit", metadata.buildCommitId);

        if (ErrorReporter.isTestHacksEnabled()) {
            reporter.addJenkinsTabs(report);
        }
        reporter.addProviderTabs(report, tabs);

        report.setContext("CBP");
    }
}
