/*
 * Builds an app-info snapshot on each call from the app's label, its package name, and the given
 * package info's version name and build number.
 */
package droom.daro.ad.bid.provider

import android.content.Context
import android.content.pm.PackageInfo
import com.cynetia.rtbcore.provider.AppInfoProvider
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import droom.daro.ad.network.daroBuildNumber

internal class AppInfoProviderImpl(
    private val context: Context,
    private val packageInfo: PackageInfo,
) : AppInfoProvider {
    override fun snapshot(): AppInfoSnapshot =
        AppInfoSnapshot(
            name = context.applicationInfo.loadLabel(context.packageManager).toString(),
            bundle = context.packageName,
            version = packageInfo.versionName.orEmpty(),
            buildNumber = daroBuildNumber(packageInfo),
        )
}
