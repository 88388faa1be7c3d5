/*
 * One no-argument, no-result operation; implementers decide what execute runs.
 */
package ch.dorlavo.speedtest.library.utils.os;

/**
 * os tasks
 */
public interface OsTask {
  void execute();
}
