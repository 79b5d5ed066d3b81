// Stand-in for React Native's ViewManager (the host program, not served here): an empty type.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
