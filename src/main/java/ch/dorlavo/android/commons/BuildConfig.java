package ch.dorlavo.android.commons;

public final class BuildConfig {
}
