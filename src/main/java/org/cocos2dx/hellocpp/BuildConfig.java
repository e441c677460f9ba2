package org.cocos2dx.hellocpp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.east2west.puzzlecraft2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AllInOnePackagingAtgames";
  public static final int VERSION_CODE = 1011;
  public static final String VERSION_NAME = "1.1.1";
  public static final String FLAVOR_packaging = "AllInOnePackaging";
  public static final boolean USE_FACEBOOK = false;
  public static final boolean FUSE_WRITE_EVENTS_TO_CSV = false;
  public static final String FLAVOR_publisher = "Atgames";
  public static final boolean IS_EXPASION_FILE_ENABLED = false;
}
