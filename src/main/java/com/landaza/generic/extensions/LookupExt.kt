package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Points the lookup at the dns server of the device's current network, over TCP.
 */
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
    setResolver(SimpleResolver(ResolverConfig.getCurrentConfig().server()).apply { setTCP(true) })
}
