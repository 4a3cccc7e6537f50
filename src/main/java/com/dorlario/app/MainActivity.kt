/*
 * Runs the main control screen. It starts the background service, wires each button to a
 * MainButtonListener with its action code, and refreshes every indicator once per second while
 * visible. ScheduleStore.init runs in onCreate, ahead of the first updateStatus from onResume that
 * reads schedule state. onResume starts the refresh loop and onPause stops it, so updates happen
 * only while the screen is in front. updateStatus rebuilds everything on each tick from live
 * sources and keeps nothing between calls: clock, LAN addresses, schedule state, next alarm,
 * playback, audio output, battery and Do Not Disturb status.
 */
package com.dorlario.app

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.server.AlarmPlayer
import app.server.AlarmScheduler
import app.server.ConnectionFormatter
import app.server.MainButtonListener
import app.server.ScheduleStore
import app.server.ScreenLockHelper
import app.util.NetworkUtils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so refreshTask and its view updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * The fixed Spanish locale keeps weekday and month names in Spanish whatever the device
     * language is, while the clock follows the device locale.
     */
    private val dateFormatter = SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", Locale("es", "ES"))

    private lateinit var tvServerStatus: TextView
    private lateinit var btnStopEmergency: Button
    private lateinit var btnEmergencyMenu: Button
    private lateinit var btnBatteryOpt: Button
    private lateinit var btnSilenceMode: Button
    private lateinit var tvClock: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvNextAlarm: TextView
    private lateinit var tvPlaybackState: TextView
    private lateinit var tvLanUrl: TextView
    private lateinit var tvAudioOutput: TextView

    /** Refreshes the status, then runs again a second later on the handler that onPause clears. */
    private val refreshTask = object : Runnable {
        override fun run() {
            updateStatus()
            handler.postDelayed(this, 1000)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and above the work is delegated to ScreenLockHelper. Older versions use the
        // deprecated window flag, which is why the suppression above is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScreenLockHelper.showWhenLocked(this)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        setContentView(R.layout.activity_main)

        tvServerStatus = findViewById(R.id.tv_server_status)
        tvClock = findViewById(R.id.tv_clock)
        tvDate = findViewById(R.id.tv_date)
        tvNextAlarm = findViewById(R.id.tv_next_alarm)
        tvPlaybackState = findViewById(R.id.tv_playback_state)
        tvLanUrl = findViewById(R.id.tv_lan_url)
        tvAudioOutput = findViewById(R.id.tv_audio_output)

        btnEmergencyMenu = findViewById(R.id.btn_emergency_menu)
        btnStopEmergency = findViewById(R.id.btn_stop_emergency)
        btnBatteryOpt = findViewById(R.id.btn_battery_opt)
        btnSilenceMode = findViewById(R.id.btn_silence_mode)

        // These codes must match the branches in MainButtonListener: 0 emergency menu, 1 stop
        // emergency, 2 battery optimization, and any other code silence mode.
        btnEmergencyMenu.setOnClickListener(MainButtonListener(this, 0))
        btnStopEmergency.setOnClickListener(MainButtonListener(this, 1))

        btnBatteryOpt.setOnClickListener(MainButtonListener(this, 2))
        btnSilenceMode.setOnClickListener(MainButtonListener(this, 3))

        // Request POST_NOTIFICATIONS at runtime (required Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }

        // The application context is used, and initialization comes before the service starts.
        ScheduleStore.init(applicationContext)
        val serviceIntent = Intent(applicationContext, DorlaRioService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(serviceIntent)
        } else {
            applicationContext.startService(serviceIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Silence is reapplied each time the screen comes back, as long as Do Not Disturb access
        // is granted.
        if (AlarmPlayer.isDndAccessGranted(this)) {
            AlarmPlayer.silenceAudio(this)
        }
        // post runs the first refresh right away, and refreshTask then reposts itself every
        // second. Removing it in onPause keeps a later onResume from starting a second loop.
        handler.post(refreshTask)
    }

    override fun onPause() {
        handler.removeCallbacks(refreshTask)
        super.onPause()
    }

    /**
     * MainButtonListener also calls this right after silencing, so the change shows before the
     * next tick.
     */
    fun updateStatus() {
        val now = Date()
        tvClock.text = timeFormatter.format(now)
        tvDate.text = dateFormatter.format(now)

        val ips = NetworkUtils.getLocalIpAddresses()
        // With no local address the port is still shown. Otherwise each address goes on its own
        // line, formatted by ConnectionFormatter.
        tvLanUrl.text = if (ips.isEmpty()) {
            "Sin conexión Wi-Fi (Puerto: 8080)"
        } else {
            ips.joinToString(separator = "\n", transform = ConnectionFormatter.ipLabelFormatter)
        }

        val state = ScheduleStore.buildDisplayState()
        // The order of checks matters: a service not yet running hides holiday and pause state,
        // and a holiday is reported ahead of a paused system.
        tvServerStatus.text = when {
            !DorlaRioService.running -> "Servicio iniciando..."
            state.holidayToday -> "Pausado por Festivo (${state.holidayName})"
            !state.systemEnabled -> "Sistema Pausado (${state.activeProfileName})"
            else -> "Activo — Perfil: ${state.activeProfileName}"
        }

        // No next alarm is looked for while paused or on a holiday, the same conditions under
        // which checkAndTriggerAlarm fires nothing.
        val nextAlarm = if (state.systemEnabled && !state.holidayToday) {
            AlarmScheduler.findNextAlarm(state.activeProfileAlarms)
        } else {
            null
        }
        tvNextAlarm.text = if (nextAlarm != null) {
            // The seconds split into whole minutes and a remainder, with no hours, so 125 s shows
            // "2m 5s" and 597600 s shows "9960m 0s".
            val min = nextAlarm.secondsUntil / 60
            val sec = nextAlarm.secondsUntil % 60
            "Próximo timbre: ${nextAlarm.name} (${nextAlarm.time}) en ${min}m ${sec}s"
        } else {
            "Próximo timbre: Ninguno programado"
        }

        val playbackState = AlarmPlayer.getState()
        tvPlaybackState.text = if (playbackState.isPlaying) {
            "SONANDO: ${playbackState.currentAlarmName} — ${playbackState.currentTrackName} (${playbackState.elapsedSeconds}s)"
        } else {
            "Audio: En reposo"
        }
        // The stop button shows only while playback runs in mode "emergency". Any other playback
        // leaves it hidden.
        btnStopEmergency.visibility = if (playbackState.isPlaying && playbackState.mode == "emergency") View.VISIBLE else View.GONE

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Any wired headset, wired headphones, analog line or aux output counts as connected. A
        // missing AudioManager counts as none.
        val hasWiredJack = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            it.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            it.type == AudioDeviceInfo.TYPE_AUX_LINE
        } ?: false
        tvAudioOutput.text = if (hasWiredJack) {
            "Salida de audio: Cable Jack 3.5mm conectado (listo para megafonía)"
        } else {
            "Salida de audio: Altavoz interno del móvil (conecta el cable Jack)"
        }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isWhitelisted = pm.isIgnoringBatteryOptimizations(packageName)
        btnBatteryOpt.isEnabled = !isWhitelisted
        btnBatteryOpt.text = if (isWhitelisted) {
            "Ahorro de batería desactivado (Correcto)"
        } else {
            "Desactivar ahorro de batería (Recomendado)"
        }

        // The phone counts as silenced only when Do Not Disturb access is granted and the
        // interruption filter is NONE. Without access it always reads as not silenced, which
        // leaves the button enabled.
        val isSilenced = if (AlarmPlayer.isDndAccessGranted(this)) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
            nm?.currentInterruptionFilter == android.app.NotificationManager.INTERRUPTION_FILTER_NONE
        } else {
            false
        }
        btnSilenceMode.isEnabled = !isSilenced
        btnSilenceMode.text = if (isSilenced) {
            "Notificaciones y llamadas silenciadas (Correcto)"
        } else {
            "Silenciar notificaciones del móvil (Modo Megafonía)"
        }
    }
}
