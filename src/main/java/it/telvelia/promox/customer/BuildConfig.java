package it.telvelia.promox.customer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.telvelia.promox.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.7.1";
  public static final String UUID = "106c966c-df79-418f-8898-0d45b71380d3";
  public static final boolean LOG = false;
  public static final String PROMOX_API_VERSION = "/1_1";
  public static final String PROMOX_API_VERSION_1_2 = "/1_2";
  public static final int SCAN_PERIOD = 10000;
}
