/*
 * Reads typed values from a wrapped java.util.Properties and treats a null table as empty, so
 * booleans default to false and strings to null.
 */
package com.draradex.locationengine.lib;

import java.util.Properties;

public class LocationEngineProperties<T extends EngineContext>
{
  public Properties properties;

  public LocationEngineProperties(Properties properties)
  {
    this.properties = properties;
  }

  public final boolean getBooleanProperty(String key)
  {
    if (this.properties == null)
      return false;
    String value = this.properties.getProperty(key);
    // A blank value such as "  " counts as false. Otherwise the untrimmed text goes to
    // Boolean.parseBoolean, which yields true only for "true" in any letter case.
    if ((value == null) || (value.trim().length() <= 0))
      return false;
    return Boolean.parseBoolean(value);
  }

  public final String getStringProperty(String key)
  {
    if (this.properties == null)
      return null;
    return this.properties.getProperty(key);
  }
}
