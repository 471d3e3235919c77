/*
 * Fetches the provider configuration from a fixed endpoint, passing the locale as a parameter,
 * with caching off.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.Locale;

public abstract class GetProviderConfiguration extends GsonRequest<ProviderConfiguration> {

    private static final String NAME = "ProviderConfiguration";

    public GetProviderConfiguration(RequestCaller caller, Locale locale) {
        // The path carries no id; only the locale differs between calls.
        super(caller, Method.GET, NAME, ProviderConfiguration.class, newParam("locale", locale));
        setShouldCache(false);
    }
}
