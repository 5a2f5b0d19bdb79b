package com.cynotia.myspace;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own SigningInfo shadow answers signers from its fields, which the APK
 * parser never fills. This shadow has no methods, so the real SigningInfo runs.
 */
@Implements(SigningInfo.class)
public class ShadowRealSigningInfo {
}
