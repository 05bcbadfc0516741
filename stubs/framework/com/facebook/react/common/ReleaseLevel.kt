/* Stand-in for React Native's release levels (see ../ReactNative.kt). */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
