package com.talnolio.jrebelbase.enums;

/**
 * An enum-keyed structure that rebuilds itself when classes change. EnumFacade.createEnumMapListener
 * registers one with a ReloaderClassListener, which calls reload on every class event.
 */
public interface EnumMapHook {

  void reload();
}
