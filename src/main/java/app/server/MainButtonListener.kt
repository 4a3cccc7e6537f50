package app.server

import W.N_2
import app.util.NetworkUtils
import com.dorlario.app.MainActivity
import app.ui.e_2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.View

/**
 * Action codes: 0 opens the special-alert menu, 1 stops emergency playback, 2 requests the battery
 * exemption, and any other value, 3 from MainActivity, handles silence mode.
 */
class MainButtonListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
                when (action) {
                    0 -> {
                        val alarms = ScheduleStore.getStateJson().optJSONArray("specialAlerts")
                        // A missing or empty specialAlerts array shows no dialog, so the click
                        // does nothing.
                        if (alarms != null) {
                            val options = mutableListOf<AlertItem>()
                            for (i in 0 until alarms.length()) {
                                options.add(NetworkUtils.parseSpecialAlert(alarms.getJSONObject(i)))
                            }
                            if (options.isNotEmpty()) {
                                val names = options.map { it.name }.toTypedArray<CharSequence>()

                                val builder = N_2(activity)
                                builder.g("Seleccionar Alarma / Aviso")
                                val params = builder.b as e_2
                                params.l = names
                                // The listener gets the same list the names came from, so a picked
                                // index maps to options by position.
                                params.n = AlertDialogListener(activity, options)
                                params.i = "Cancelar"
                                params.j = null
                                builder.a().show()
                            }
                        }
                    }
                    1 -> {
                        val builder = N_2(activity)
                        builder.g("Detener alarma de emergencia")
                        val params = builder.b as e_2
                        params.f = "¿Confirmas que deseas detener la alarma de emergencia en curso?"
                        params.g = "SÍ, DETENER"
                        // Nothing is stopped by this click itself. The dialog asks for
                        // confirmation first.
                        params.h = MainDialogListener(activity, 1)
                        params.i = "Cancelar"
                        params.j = null
                        builder.a().show()
                    }
                    2 -> {
                        try {
                            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                            // The system request is opened only when the app is not already
                            // exempt.
                            if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                    // The request screen needs a package: URI naming this app.
                                    data = Uri.parse("package:${activity.packageName}")
                                }
                                activity.startActivity(intent)
                            }
                        } catch (e: Exception) {

                        }
                    }
                    else -> {
                        // Without DND access an explanation dialog is shown first. With access,
                        // silencing happens at once and the screen is refreshed, so the button
                        // state updates without waiting for the next refresh.
                        if (!AlarmPlayer.isDndAccessGranted(activity)) {
                            val builder = N_2(activity)
                            builder.g("Modo Megafonía Silenciosa")
                            val params = builder.b as e_2
                            params.f = "Para evitar que correos, WhatsApp, llamadas o avisos del móvil suenen por la megafonía del centro, concede a DorlaRio el permiso 'Acceso a No molestar' en la siguiente pantalla.\n\nLos timbres y la música de DorlaRio seguirán sonando con normalidad."
                            params.g = "Conceder permiso"
                            params.h = MainDialogListener(activity, 0)
                            params.i = "Cancelar"
                            params.j = null
                            builder.a().show()
                        } else {
                            AlarmPlayer.silenceAudio(activity)
                            activity.updateStatus()
                        }
                    }
                }
    }

}
