package com.talnolio.javarebel.conf;

/**
 * A service environment (rebel.profile): its name and the base URLs of its services.
 */
public class Environment {

  private final String name;
  private final String headlessUrl;
  private final String apiUrl;
  private final String zeroturnaroundComUrl;

  public Environment(String name, String headlessUrl, String apiUrl, String zeroturnaroundComUrl) {
    this.name = name;
    this.headlessUrl = headlessUrl;
    this.apiUrl = apiUrl;
    this.zeroturnaroundComUrl = zeroturnaroundComUrl;
  }

  public String getName() {
    return name;
  }

  public String getHeadlessUrl() {
    return headlessUrl;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public String getZeroturnaroundComUrl() {
    return zeroturnaroundComUrl;
  }
}
