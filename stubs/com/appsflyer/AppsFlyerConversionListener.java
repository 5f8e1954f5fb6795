package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer 4.x conversion listener (see AppsFlyerLib).
 */
public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
