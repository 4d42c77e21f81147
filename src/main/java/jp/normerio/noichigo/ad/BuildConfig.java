/**
 * Automatically generated file. DO NOT MODIFY
 * (このビルドにはBuildConfigを生成する仕組みがないため、フレーバー noichigo で生成される内容をここに置く)
 */
package jp.normerio.noichigo.ad;

public final class BuildConfig {
  public static final String FLAVOR = "noichigo";
  // Field from product flavor: noichigo
  public static final String APP_NAME = "noichigo";
  // Field from product flavor: noichigo
  public static final String AppType = "noichigo";
  // Field from default config.
  public static final String AppType_berrys = "berrys";
  // Field from default config.
  public static final String AppType_noichigo = "noichigo";
  // Field from product flavor: noichigo
  public static final String CLIENT = "noichigo";
  // Field from product flavor: noichigo
  public static final String SERVICE_PROVIDER = "noichigo";
}
