package ch.dorlavo.speedtest;

public final class BuildConfig {
}
