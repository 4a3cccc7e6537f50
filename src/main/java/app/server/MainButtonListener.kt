/*
 * Handles clicks on the main-screen buttons and picks its behavior from the action code it was
 * built with. Code 0 offers a chooser of special alerts, and 1 asks for confirmation before
 * stopping an emergency alarm. Code 2 asks the system to exempt the app from battery optimization.
 * Any other code either asks for Do Not Disturb access or, once that access is granted, silences
 * audio. Dialog choices are handed on to AlertDialogListener and MainDialogListener.
 */
package app.server

import androidx.appcompat.app.AlertDialog
import app.util.NetworkUtils
import com.dorlario.app.MainActivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.View

class MainButtonListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
                when (action) {
                    0 -> {
                        // The alerts come from the stored state JSON. A missing or empty
                        // "specialAlerts" array shows no dialog.
                        val alarms = ScheduleStore.getStateJson().optJSONArray("specialAlerts")
                        if (alarms != null) {
                            val options = mutableListOf<SpecialAlert>()
                            for (i in 0 until alarms.length()) {
                                options.add(NetworkUtils.parseSpecialAlert(alarms.getJSONObject(i)))
                            }
                            if (options.isNotEmpty()) {
                                // names is built from options in the same order, so the item index
                                // the dialog reports lines up with the alert at that index in
                                // options.
                                val names = options.map { it.name }.toTypedArray<CharSequence>()

                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle("Seleccionar Alarma / Aviso")
                                builder.setItems(names, AlertDialogListener(activity, options))
                                builder.setNegativeButton("Cancelar", null)
                                builder.create().show()
                            }
                        }
                    }
                    1 -> {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Detener alarma de emergencia")
                        builder.setMessage("¿Confirmas que deseas detener la alarma de emergencia en curso?")
                        builder.setPositiveButton("SÍ, DETENER", MainDialogListener(activity, 1))
                        builder.setNegativeButton("Cancelar", null)
                        builder.create().show()
                    }
                    2 -> {
                        // Any exception raised while getting the service or starting the settings
                        // screen is caught, and the click then has no effect.
                        try {
                            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                            // Nothing happens when the app is already exempt. The request names
                            // this package through a "package:" URI.
                            if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                    data = Uri.parse("package:${activity.packageName}")
                                }
                                activity.startActivity(intent)
                            }
                        } catch (e: Exception) {

                        }
                    }
                    else -> {
                        // Without access, the dialog's confirm button goes to MainDialogListener
                        // with code 0. With access, audio is silenced and updateStatus runs at
                        // once instead of waiting for the next one-second tick.
                        if (!AlarmPlayer.isDndAccessGranted(activity)) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("Modo Megafonía Silenciosa")
                            builder.setMessage("Para evitar que correos, WhatsApp, llamadas o avisos del móvil suenen por la megafonía del centro, concede a DorlaRio el permiso 'Acceso a No molestar' en la siguiente pantalla.\n\nLos timbres y la música de DorlaRio seguirán sonando con normalidad.")
                            builder.setPositiveButton("Conceder permiso", MainDialogListener(activity, 0))
                            builder.setNegativeButton("Cancelar", null)
                            builder.create().show()
                        } else {
                            AlarmPlayer.silenceAudio(activity)
                            activity.updateStatus()
                        }
                    }
                }
    }

}
