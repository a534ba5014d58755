package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.HyperlinkListener;

/**
 * What one JRebel popup shows: built by PopupManager.JRebelPopup, read by the balloon factories
 * and their handlers. Types 0 (info), 1 (warning) and 2 (error) are the standard ones; others
 * (1000 and up) are picked up by a handler of the styled factory.
 */
public class PopupData {

  private Project project;
  private String title;
  private String text;
  private int type;
  private boolean showAlways;
  private long milliseconds;
  private HyperlinkListener listener;
  private final Map<String, Object> customProperties = new HashMap<String, Object>();

  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public boolean isStandardType() {
    return type >= 0 && type <= 2;
  }

  public boolean isShowAlways() {
    return showAlways;
  }

  public void setShowAlways(boolean showAlways) {
    this.showAlways = showAlways;
  }

  public long getMilliseconds() {
    return milliseconds;
  }

  public void setMilliseconds(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public HyperlinkListener getListener() {
    return listener;
  }

  public void setListener(HyperlinkListener listener) {
    this.listener = listener;
  }

  public void setCustomProperty(String key, Object value) {
    customProperties.put(key, value);
  }

  public Object getCustomProperty(String key) {
    return customProperties.get(key);
  }

  public String getCustomPropertyString(String key) {
    Object value = customProperties.get(key);
    return value == null ? null : value.toString();
  }
}
