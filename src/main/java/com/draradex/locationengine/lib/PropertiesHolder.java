/*
 * Holds string properties in memory until it is disposed. After dispose(), reads return null and
 * writes are ignored, and the onDispose hook lets subclasses add their own cleanup.
 */
package com.draradex.locationengine.lib;

import java.util.Properties;

public class PropertiesHolder<T extends EngineContext>
  implements Disposable
{
  Properties properties = new Properties();

  public String getProperty(String key)
  {
    if (this.properties == null)
      return null;
    return this.properties.getProperty(key);
  }

  @Override
  public final void dispose()
  {
    this.properties = null;
    onDispose();
  }

  public void setProperty(String key, String value)
  {
    if (this.properties == null)
      return;
    // Properties inherits Hashtable's put, so a null key or value throws NullPointerException.
    this.properties.put(key, value);
  }

  public void onDispose()
  {
  }
}
