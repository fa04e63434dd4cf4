/*
 * Single release contract, implemented by Task, ManagedStateMachine and PropertiesHolder.
 */
package com.draradex.locationengine.lib;

public interface Disposable {
  void dispose();
}
