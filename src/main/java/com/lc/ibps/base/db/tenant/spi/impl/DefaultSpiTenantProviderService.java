/*
 * Fallback tenant provider service: it reports itself as the default and returns null instead of
 * any provider list.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;

import java.util.List;
import java.util.Map;

public class DefaultSpiTenantProviderService implements SpiTenantProviderService {
    @Override
    public boolean isDefault() {
        return true;
    }
    @Override
    public List<Map<String, String>> loadProviders(){
        return null;
    }
}
