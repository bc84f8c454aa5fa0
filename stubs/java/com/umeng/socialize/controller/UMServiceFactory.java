package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMServiceFactory: hands out one share service per
 * descriptor (and request type), so every screen that names the same descriptor shares its content and listeners.
 * The services are local stand-ins (see UMSocialService): no share server here.
 */
public class UMServiceFactory {
    private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(String descriptor) {
        return getUMSocialService(descriptor, RequestType.SOCIAL);
    }

    public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
        String key = descriptor + "/" + type;
        UMSocialService service = sServices.get(key);
        if (service == null) {
            service = new UMSocialService(descriptor);
            sServices.put(key, service);
        }
        return service;
    }
}
