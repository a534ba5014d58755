/*
 * Records a failed send into a caller-supplied Properties object. When the wrapped report fails,
 * onFailure stores the reporter's one-line description of the exception under the browser-issue
 * key, replacing any earlier value.
 */
package com.talnolio.javarebel;

import java.util.Properties;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

class BrowserIssueInterceptor extends AroundInterceptor {

  final Properties properties;
  final UsageReporter reporter;

  BrowserIssueInterceptor(UsageReporter reporter, Properties properties) {

    this.reporter = reporter;
    this.properties = properties;
  }

  @Override
  protected void onFailure(ReportMessage message, Exception e) {
    properties.setProperty("mixpanel-browser-issue", reporter.describeError(e));
  }

}
