package com.draradex.locationengine.lib;

import java.util.Properties;

public class PropertiesHolder<T extends EngineContext>
  implements Disposable
{
  Properties properties = new Properties();

  public String getProperty(String paramString)
  {
    if (this.properties == null)
      return null;
    return this.properties.getProperty(paramString);
  }

  @Override
  public final void dispose()
  {
    this.properties = null;
    onDispose();
  }

  public void setProperty(String paramString1, String paramString2)
  {
    if (this.properties == null)
      return;
    this.properties.put(paramString1, paramString2);
  }

  public void onDispose()
  {
  }
}
