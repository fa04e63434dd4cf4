package com.draradex.locationengine.lib;

import java.util.Properties;

public class LocationEngineProperties<T extends EngineContext>
{
  public Properties properties;

  public LocationEngineProperties(Properties paramProperties)
  {
    this.properties = paramProperties;
  }

  /**
   * Returns false when there is no Properties object, no value for the key, or a blank value.
   * Otherwise Boolean.parseBoolean decides, so only "true", in any case, gives true.
   */
  public final boolean getBooleanProperty(String paramString)
  {
    if (this.properties == null)
      return false;
    String str = this.properties.getProperty(paramString);
    if ((str == null) || (str.trim().length() <= 0))
      return false;
    return Boolean.parseBoolean(str);
  }

  public final String getStringProperty(String paramString)
  {
    // Returns null when there is no Properties object.
    if (this.properties == null)
      return null;
    return this.properties.getProperty(paramString);
  }
}
