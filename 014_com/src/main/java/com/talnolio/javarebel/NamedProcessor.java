package com.talnolio.javarebel;

/**
 * Pairs a target entry name with the processor applied to that entry.
 */
public class NamedProcessor {

  private final String            name;
  private final ZipEntryProcessor processor;

  /**
   * @param name path to target entry, slash-delimited (JAR entry name format)
   * @param processor processor responsible for entry
   */
  public NamedProcessor(String name, ZipEntryProcessor processor) {
    this.name = name;
    this.processor = processor;
  }

  public String getName() {
    return name;
  }

  public ZipEntryProcessor getProcessor() {
    return processor;
  }

  public String toString() {
    // Gives "name=processor", using the processor's own toString.
    return name + "=" + processor;
  }
}
