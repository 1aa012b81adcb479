package net.frakbot.imageviewex;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
