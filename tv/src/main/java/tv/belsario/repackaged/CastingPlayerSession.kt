/*
 * Adds nothing to MatterLaunchAppCommand and passes the casting player, package name and tracked
 * vendor id straight to it.
 */
package tv.belsario.repackaged

import android.os.Build
import androidx.annotation.RequiresApi
import com.matter.casting.core.CastingPlayer

@RequiresApi(api = Build.VERSION_CODES.N)
class CastingPlayerSession(
    castingPlayer: CastingPlayer,
    packageName: String,
    trackedVendorId: Int
) : MatterLaunchAppCommand(castingPlayer, packageName, trackedVendorId)
