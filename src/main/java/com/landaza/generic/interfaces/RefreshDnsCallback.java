package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Hands on the records read from the dns, by key.
 */
public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> records);
}
