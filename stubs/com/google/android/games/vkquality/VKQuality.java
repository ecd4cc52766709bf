/*
 * Stand-in for the VKQuality library (a device query). It answers from the Vulkan support that the
 * device declares: no Vulkan feature is the start error ERROR_NO_VULKAN (-2), Vulkan 1.1 or newer
 * recommends Vulkan (RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH, 0), an older Vulkan recommends GLES
 * (RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER, 4). Before a successful start it answers
 * RECOMMENDATION_ERROR_NOT_INITIALIZED (-1).
 */
package com.google.android.games.vkquality;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

public class VKQuality {
    private static final int VULKAN_1_1 = 0x401000;
    private final Context context;
    private int vulkanVersion = -1;

    public VKQuality(Context context) {
        this.context = context;
    }

    public int StartVkQualityWithFlags(String dataPath, int flags) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                vulkanVersion = feature.version;
                return 0;
            }
        }
        return -2;
    }

    public int GetVkQuality() {
        if (vulkanVersion < 0) {
            return -1;
        }
        return vulkanVersion >= VULKAN_1_1 ? 0 : 4;
    }

    public void StopVkQuality() {
        vulkanVersion = -1;
    }
}
