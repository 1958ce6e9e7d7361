/*
 * Receives a theme request's result, either the loaded Theme or an error code.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.Theme;

public interface ThemeDataListener
{
  void onThemeLoaded(Theme theme);
  void onThemeError(int errorCode);
}
