package com.zalrenex.maas360.copyblocker;

/**
 * Answers whether the data protection policy restricts copy and paste right now.
 */
public interface ICopypasteRestrictChecker {

    boolean isDataProtectionRestrictCopyPaste();
}
