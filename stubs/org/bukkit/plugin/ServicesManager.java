// Stand-in for the Paper API: one provider for each service class, such as Vault's economy.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider) {
        // Replaces the earlier provider, unlike Paper.
        providers.put(service, new RegisteredServiceProvider<>(provider));
    }

    /** Null when no provider is registered. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
