package com.solvivo.core.config

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.solvivo.core.models.BootLogModel
import com.solvivo.core.models.BootResponse
import com.solvivo.core.models.ConfigModel

/**
 * The SDK's settings for the process: what init was given, what the device and the app report,
 * the boot answer and the log settings built from it, and the caller's switches.
 */
object ConfigManager {
    /**
     * A system property that points the SDK's backend at another address, such as a server on
     * this machine; without it the address in the code is used.
     */
    const val BACKEND_URL_PROPERTY = "solvivo.backendUrl"

    var configModel: ConfigModel? = null
    var customerId = ""
    var platformIntegrationVersion = ""
    var bootResponse: BootResponse? = null
    /**
     * Empty URLs until a boot answers; the info severity keeps the SDK's logs until then.
     */
    var bootLogModel = BootLogModel("", "", "info")
    var debugMode = false
    var portraitLock = false
    var versionInfoModel = VersionInfoModel("")
    private var deviceInfoModel = DeviceInfoModel(ScreenInfoModel(""), "", "", "")

    fun initialize(
        context: Context,
        configModel: ConfigModel,
        customerId: String,
        platformIntegrationVersion: String
    ) {
        this.configModel = configModel
        this.customerId = customerId
        this.platformIntegrationVersion = platformIntegrationVersion
        val displayMetrics = context.resources.displayMetrics
        deviceInfoModel = DeviceInfoModel(
            ScreenInfoModel("${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"),
            Build.MODEL,
            Build.MANUFACTURER,
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        )
        versionInfoModel = VersionInfoModel(context.packageName)
    }

    fun deviceInfo() = deviceInfoModel

    fun backendUrl(defaultUrl: String): String = System.getProperty(BACKEND_URL_PROPERTY) ?: defaultUrl

    data class VersionInfoModel(val packageName: String)

    data class ScreenInfoModel(val screenInfo: String)

    data class DeviceInfoModel(
        val screenInfoModel: ScreenInfoModel,
        val deviceModel: String,
        val deviceManufacturer: String,
        val deviceId: String
    )
}
