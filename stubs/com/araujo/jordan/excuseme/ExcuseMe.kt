/*
 * Замена библиотеки разрешений ExcuseMe, которой нет ни в одном доступном реестре: своя
 * реализация только того, что вызывает MainActivity. Недостающие разрешения спрашиваются
 * системным диалогом через ActivityResultRegistry.
 */
package com.araujo.jordan.excuseme

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ExcuseMe private constructor(private val activity: ComponentActivity) {

    /**
     * Итог запроса: какие разрешения выданы и в каких отказано.
     */
    data class PermissionStatus(val granted: List<String>, val denied: List<String>)

    /**
     * Уже выданные разрешения возвращаются сразу, остальные спрашиваются у пользователя.
     */
    suspend fun permissionFor(vararg permissions: String): PermissionStatus {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return PermissionStatus(permissions.toList(), emptyList())
        }
        val answer = suspendCancellableCoroutine<Map<String, Boolean>> { continuation ->
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = activity.activityResultRegistry.register(
                "ExcuseMe", ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                launcher?.unregister()
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { launcher.unregister() }
            launcher.launch(missing.toTypedArray())
        }
        val granted = permissions.filter { it !in missing || answer[it] == true }
        return PermissionStatus(granted, permissions.filter { it !in granted })
    }

    companion object {
        fun couldYouGive(activity: ComponentActivity) = ExcuseMe(activity)
    }
}
