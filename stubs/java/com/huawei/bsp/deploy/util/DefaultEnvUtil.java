package com.huawei.bsp.deploy.util;

/**
 * Stand-in for the deployment platform's class of the same name, which no registry serves. Only
 * the member the restore tool calls: the shared application folder, taken from the environment
 * variable APP_SHARE_DIR, or the working directory when it is unset.
 */
public class DefaultEnvUtil {

    private static final String ENV_APP_SHARE_DIR = "APP_SHARE_DIR";

    public static String getAppShareDir() {
        String appShareDir = System.getenv(ENV_APP_SHARE_DIR);
        if (appShareDir == null) {
            appShareDir = ".";
        }
        return appShareDir;
    }
}
