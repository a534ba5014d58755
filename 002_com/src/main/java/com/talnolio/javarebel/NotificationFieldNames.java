/*
 * Form parameter names that IdeRequestBuilder uses for each notification field; the class holds
 * only constants and cannot be instantiated.
 */
package com.talnolio.javarebel;

class NotificationFieldNames {
  static final String titleKey = "title";
  static final String messageKey = "message";
  static final String levelKey = "level";
  static final String typeKey = "type";
  static final String subtypeKey = "subtype";
  static final String techstackKey = "techstack";
  static final String stacktraceKey = "stacktrace";
  
  private NotificationFieldNames() {
  }
}
