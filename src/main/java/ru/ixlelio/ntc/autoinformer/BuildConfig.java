package ru.ixlelio.ntc.autoinformer;

/**
 * Автоматически сгенерированный класс. Не вносите в него изменения.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.ixlelio.ntc.autoinformer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
