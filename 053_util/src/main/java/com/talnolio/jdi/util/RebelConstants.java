package com.talnolio.jdi.util;

public interface RebelConstants {

  /**
   * JVM names that originalMethodName returns for versioned constructors and re-run static
   * initializers.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String STATIC_INITIALIZER_NAME = "<clinit>";

  /**
   * The inserts are matched anywhere in a class name. The suffix is matched only at the end and
   * the prefix only at the start.
   */
  public static final String VERSIONED_NAME_INSERT = "$$M$";
  public static final String ACCESSOR_NAME_INSERT = "$$A$";
  public static final String ACCESSOR_INTERFACE_NAME_SUFFIX = "$$I";
  public static final String RETRANSFORM_MARKER_NAME_PREFIX = "$$RE$";
  public static final String VERSIONED_STATIC_METHOD_SUFFIX = "__RS__";

  // Name of a versioned constructor
  public static final String INIT_METHOD_NAME = "__init__";

  // Name of a re-run static initializer
  public static final String CLASS_REINIT_METHOD_NAME = "__rebel_clinit";

  // Griffin method that contains assignment of field initial values
  public static final String GRIFFIN_FIELD_INIT_NAME = "_jr$$iniF";

  // Rebel methods and fields use this prefix
  public static final String GRIFFIN_MEMBER_PREFIX = "_jr$";

  public static final int LINE_STEP_INTO = 65531;
  public static final int LINE_STEP_OVER = 65532;
  public static final int LINE_STEP_OUT = 65533;
  public static final int LINE_STEP_INTO_SAME_TYPE = 65534;

}
