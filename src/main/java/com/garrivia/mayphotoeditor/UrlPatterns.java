/*
 * Precompiled patterns for URL command fragments such as "openurl/" and "buypremium/"; none
 * contains regex metacharacters, so each matches only its literal text.
 */
package com.garrivia.mayphotoeditor;

import java.util.regex.Pattern;

public class UrlPatterns {
    public static final Pattern referralPattern = Pattern.compile("referralurl/");
    public static final Pattern openUrlPattern = Pattern.compile("openurl/");
    public static final Pattern sharePattern = Pattern.compile("share/");
    public static final Pattern buyPremiumPattern = Pattern.compile("buypremium/");
    public static final Pattern openUrl2Pattern = Pattern.compile("openurl2/");
    public static final Pattern openUrlExternallyPattern = Pattern.compile("openurlexternally/");
}
