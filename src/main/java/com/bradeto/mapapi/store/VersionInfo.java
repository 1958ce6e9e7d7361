/*
 * Holds the metadata of one stored response and decides whether that response can serve a request.
 */
package com.bradeto.mapapi.store;

class VersionInfo {
  public String requestKey;
  public String requestLang;
  public String responseLang;
  public int responseVersion;
  public String eTag;
  public int cid;
  public String reference;

  /**
   * Exact requests need the same version, while other requests accept any stored version at least
   * as new. For example, version 3 matches responseVersion 5 only when exactVersion is false. A
   * non-null lang matches the requested or returned language, and a null lang matches only a null
   * responseLang.
   */
  public boolean isMatch(String lang, int version, boolean exactVersion)
  {
    boolean ret = false;
    if ((exactVersion && (version == responseVersion))
        || (!exactVersion && (version <= responseVersion)))
    {
      if (lang != null)
      {
        if (lang.equals(requestLang) || lang.equals(responseLang))
        {
          ret = true;
        }
      }
      else if (responseLang == null)
      {
        ret = true;
      }
    }
    return ret;
  }

  public boolean isETagMatch(String eTag2)
  {
    // A null stored eTag never matches, even when the argument is also null.
    if (eTag == null)
    {
      return false;
    }
    else
    {
      return eTag.equals(eTag2);
    }
  }

  public boolean isRequestLangMatch(VersionInfo y)
  {
    if (requestLang == null)
    {
      return y.requestLang == null;
    }
    else
    {
      return requestLang.equals(y.requestLang);
    }
  }

}
