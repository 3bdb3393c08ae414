/*
 * A one-method callback that receives a single String when run.
 */
package com.kv.hdwallpapers.model;

public interface Runnable {
  void run(String data);
}
