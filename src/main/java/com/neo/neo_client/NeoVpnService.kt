/*
 * Runs a VPN service that, on a start intent, builds a tunnel spec from the intent's extras, goes
 * foreground with a notification and starts a sing-box core through startBox. Stop intents,
 * onDestroy and onRevoke all reset status and call teardown. startBox bumps a generation counter,
 * and when the spec has a CDN link it enters whitelist mode: it keeps the normal config as a
 * fallback and registers network callbacks tagged with that generation. onNetworkChanged acts only
 * for the current generation; it tears down and then restarts on the fallback, or stops. Because
 * startBox never releases a previous core, every caller runs teardown first.
 */
package com.neo.neo_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import app.dns.LocalDnsTransportImpl
import app.service.ConnectivityReceiver
import app.state.ServiceState
import app.util.DeviceUtils
import app.vpn.AppNotInstalledException
import app.vpn.ClashApiInfo
import app.vpn.IntentExtractor
import app.vpn.NetworkChangeNotifier
import app.vpn.NetworkWatcher
import app.vpn.TaskRunner
import app.vpn.TunnelConfigWriter
import app.vpn.TunnelStartSpec
import app.vpn.VpnPlatform
import app.vpn.VpnUtils
import com.neo.neobox.box.Box
import com.neo.neobox.box.BoxService
import com.neo.neobox.box.RoutePrefixIterator
import com.neo.neobox.box.SetupOptions
import com.neo.neobox.edge.Edge
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import org.json.JSONException

/**
 * VPN-сервис NEO Client: поднимает sing-box (BoxService) по конфигу из intent.
 *
 * Lifecycle:
 *   onStartCommand → поднимает foreground-уведомление и стартует BoxService
 *   onDestroy / onRevoke → stop BoxService
 */
class NeoVpnService : VpnService() {

    companion object {
        private const val TAG = "NeoVpnService"

        /** Стабильный id foreground-уведомления */
        const val NOTIFICATION_ID = 1986

        /** Канал foreground-уведомления */
        const val CHANNEL_ID = "neo_vpn"

        /**
         * Gates onNetworkChanged: while this is false, a network change in whitelist mode neither
         * restarts nor stops the tunnel.
         */
        @JvmField @Volatile var running: Boolean = false
        @JvmField @Volatile var status: String = "idle"
        @JvmField @Volatile var startTime: Long = 0L
        @JvmField @Volatile var clashApi: ClashApiInfo? = null
        /**
         * Set from the "startTag" long extra on each ACTION_START, and -1 when the extra is
         * absent.
         */
        @JvmField @Volatile var startTag: Long = -1L
        /**
         * Set from the "keepAlive" extra on each ACTION_START, and true when the extra is absent.
         */
        @JvmField @Volatile var keepAlive: Boolean = true

        /**
         * A copy-on-write set lets readers iterate while others add or remove entries, without
         * locking.
         */
        @JvmField val listeners = CopyOnWriteArraySet<Any>()

        const val ACTION_START = "com.neo.neo_client.action.START"
        const val ACTION_STOP = "com.neo.neo_client.action.STOP"

        /**
         * startBox posts onNetworkChanged through this handler so that the restart runs on the
         * main thread after startBox has returned.
         */
        @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())

        /** Добавляет маршруты из итератора; на весь TUN — не больше 4096. */
        @JvmStatic
        fun addRoutes(routeCount: Ref.IntRef, builder: VpnService.Builder, iterator: RoutePrefixIterator) {
            // The counter is an IntRef shared across calls, so the 4096 cap covers the whole TUN
            // and not one iterator. For example, with 4000 routes already added, the 97th prefix
            // of the next iterator takes the count to 4097 and throws before that prefix is read.
            while (iterator.hasNext()) {
                if (++routeCount.element > 4096) {
                    throw IllegalStateException("TUN route budget exceeded")
                }
                val prefix = iterator.next()
                builder.addRoute(prefix.address(), prefix.prefix())
            }
        }
    }

    /** Активный Android VPN FD */
    @JvmField var tunInterface: ParcelFileDescriptor? = null

    /** Активный sing-box */
    @JvmField var boxService: BoxService? = null

    /** Приёмник SCREEN_ON / SCREEN_OFF. */
    @JvmField var screenReceiver: ConnectivityReceiver? = null

    /** Поколение туннеля: каждый startBox сдвигает его. */
    @JvmField @Volatile var generation = 0

    /**
     * Обходной режим активен. Назад — только полный подъём обычного конфига под новым поколением.
     */
    @JvmField @Volatile var whitelistMode = false

    /** Обычный конфиг для возврата из обходного режима. */
    @JvmField @Volatile var fallbackConfig: TunnelStartSpec? = null

    /**
     * Name of the network that whitelist mode belongs to: spec.whitelistKind, or else the network
     * current at start. It is null outside whitelist mode.
     */
    @JvmField @Volatile var whitelistNetwork: String? = null

    /** Следим за сменой сети в обходном режиме. */
    @JvmField var networkWatcher: NetworkWatcher? = null

    /**
     * pendingSpec records the last spec that started successfully; suspended is cleared on every
     * start, restart and stop path.
     */
    @JvmField val serviceState = ServiceState()

    /**
     * Сеть изменилась в обходном режиме: перезапуск на обычном конфиге
     * либо остановка, если его нет.
     */
    fun onNetworkChanged(gen: Int) {
        // Только для текущего поколения в обходном режиме.
        if (gen != generation || !whitelistMode || !running) return
        // The fallback and the previous network are read before the fields are cleared, so the
        // restart still has the old values.
        val fallback = fallbackConfig
        val previous = whitelistNetwork
        Log.i(TAG, "network changed: whitelist mode off ($previous -> ${DeviceUtils.currentNetworkName(this)})")
        clearWhitelistMarker()
        whitelistMode = false
        fallbackConfig = null
        // With no normal config kept, nothing can be restarted, so the service resets status with
        // code 1 and stops as on ACTION_STOP.
        if (fallback == null) {
            Log.i(TAG, "no normal route kept: stopping")
            serviceState.suspended = false
            VpnUtils.resetStatus(1, null, false)
            teardown()
            stopSelf()
            return
        }
        VpnUtils.setStatusSimple("reasserting")
        // teardown must come before startBox, which does not close the old core or watcher. The
        // new startBox also raises generation, so callbacks from the old watcher are ignored
        // afterwards.
        teardown()
        try {
            startBox(fallback)
            serviceState.pendingSpec = fallback
            serviceState.suspended = false
            VpnUtils.updateClashState(fallback)
        } catch (e: Throwable) {
            Log.e(TAG, "restart on the normal route failed: ${e.message}", e)
            // Restart failure is reported with code 2; the reason string is set only for
            // AppNotInstalledException and is null otherwise.
            VpnUtils.resetStatus(2, "SELECTED_APPS_NOT_INSTALLED".takeIf { e is AppNotInstalledException }, false)
            stopSelf()
        }
    }

    /**
     * Failures are only logged, so a marker error cannot stop the network-change handling that
     * calls this.
     */
    fun clearWhitelistMarker() {
        try { DeviceUtils.updateMarker(File(filesDir, "whitelist-off")) } catch (t: Throwable) {
            Log.w(TAG, "whitelist marker: ${t.message}")
        }
    }

    /**
     * Sets up Box with the app's files and cache dirs, strips missing rule-sets, optionally
     * reroutes through the CDN, then creates and starts the core. Only after a successful start
     * does it record whitelist mode, the fallback and the watcher. Any failure tears down the
     * partial state and rethrows to the caller.
     */
    @Throws(JSONException::class)
    fun startBox(spec: TunnelStartSpec) {
        // Raised first, so the gen captured below belongs to this tunnel and callbacks from
        // earlier watchers compare unequal.
        generation++
        val setupOpts = SetupOptions().apply {
            basePath = filesDir.absolutePath
            workingPath = filesDir.absolutePath
            tempPath = cacheDir.absolutePath
            username = ""
            isTVOS = false
            fixAndroidStack = true
        }
        Box.setup(setupOpts)

        val platform = VpnPlatform(this, TaskRunner(this, 1, spec))

        try {
            // Недостающий локальный rule-set выбрасывается из конфига,
            // подключение идёт без него.
            var toStart = VpnUtils.stripMissingRuleSets(spec.config)
            // Compared by reference: any object other than spec.config counts as a stripped config.
            if (toStart !== spec.config) {
                Log.w(TAG, "local rule-set file missing: started without it")
            }
            // CDN path: a local DNS transport is registered, the config is rewritten to route via
            // the CDN link and the CDN is started; teardown unregisters the transport and stops
            // Edge.
            if (spec.hasCdnLink()) {
                Box.registerLocalDNSTransport(LocalDnsTransportImpl(this))
                toStart = Edge.routeViaCDN(toStart, spec.cdnLink, "", "")
                Edge.startCDN(spec.cdnLink, "")
                Log.i(TAG, "whitelist mode: CDN route started")
            }
            // When newService returns null, boxService stays null and start is skipped without an
            // exception.
            val svc = Box.newService(toStart, platform)
            boxService = svc
            svc?.start()
        } catch (t: Throwable) {
            teardown()
            throw t
        }
        // Both fields are set only after a successful start, so a failed start keeps no whitelist
        // state.
        whitelistMode = spec.hasCdnLink()
        fallbackConfig = spec.normal

        if (spec.hasCdnLink()) {
            val now = DeviceUtils.currentNetworkName(this)
            // whitelistKind takes precedence over the current network; if both are null,
            // whitelistNetwork stays null.
            whitelistNetwork = spec.whitelistKind ?: now
            val forNetwork = whitelistNetwork
            Log.i(TAG, "whitelist mode for ${forNetwork ?: "no network"}, now ${now ?: "no network"}, fallback=${spec.normal != null}")
            val gen = generation
            // Сеть уже другая, чем та, для которой включён обходной режим:
            // выходим из него на главном потоке.
            var networkDiffers = false
            // Example: whitelistKind "A" with current network "B" sets networkDiffers, so
            // whitelist mode is left right away. If nothing was kept, the current name is adopted;
            // if the current name is null, nothing is compared.
            if (whitelistMode && now != null) {
                val kept = whitelistNetwork
                if (kept == null) {
                    whitelistNetwork = now
                } else {
                    networkDiffers = now != kept
                }
            }
            if (networkDiffers) {
                // A direct call would run teardown and startBox inside this startBox; posting
                // defers it, and the gen check drops it if another start came first.
                mainHandler.post {
                    onNetworkChanged(gen)
                }
            }
            // The ObjectRef lets the notifier reach the watcher, which is created only after the
            // notifier.
            val watcherRef = Ref.ObjectRef<NetworkWatcher>()
            val watcher = NetworkWatcher(this, NetworkChangeNotifier(
                this,
                watcherRef,
                gen,
            ))
            watcherRef.element = watcher
            networkWatcher = watcher
            // Registration failures are only logged; the tunnel stays up without network watching.
            try {
                val connectivityManager = watcher.connectivityManager
                connectivityManager.registerDefaultNetworkCallback(watcher.callback)
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    watcher.fallbackCallback
                )
            } catch (t: Throwable) {
                Log.w(TAG, "whitelist network watch: ${t.message}")
            }
        } else {
            whitelistNetwork = null
        }
    }

    /**
     * Unregisters the watcher's callbacks before closing the core, then stops Edge, drops the DNS
     * transport and closes the TUN FD. Every step is null-guarded or catches its errors, so later
     * steps still run, and the method can be called when nothing is running.
     */
    fun teardown() {
        // Сначала снимаем слежение за сетью, затем закрываем ядро.
        val watcher = networkWatcher
        if (watcher != null) {
            for (callback in listOf(watcher.callback, watcher.fallbackCallback)) {
                try {
                    // ConnectivityManager throws IllegalArgumentException for a callback that is
                    // not registered, such as one whose registration failed in startBox; that case
                    // is ignored.
                    watcher.connectivityManager.unregisterNetworkCallback(callback)
                } catch (_: IllegalArgumentException) {
                }
            }
        }
        networkWatcher = null
        // The reference is cleared whether or not close throws.
        try { boxService?.close() } catch (t: Throwable) {
            Log.w(TAG, "box.close() error: ${t.message}")
        }
        boxService = null
        try {
            Edge.stopXray()
        } catch (_: Throwable) {
        }

        try { Box.registerLocalDNSTransport(null) } catch (_: Throwable) {
        }

        try { tunInterface?.close() } catch (_: Throwable) {
        }
        tunInterface = null
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. A null or unknown action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The action matched, so the intent is non-null; this smart-casts it for the calls
                // below.
                checkNotNull(intent)
                val configWriter = TunnelConfigWriter(noBackupFilesDir)
                // A null spec means the intent carried no config: the service stops without going
                // foreground.
                val initial = VpnUtils.buildSpec(
                    IntentExtractor(intent, 0),
                    IntentExtractor(intent, 1),
                    configWriter::consume,
                    ""
                ) ?: run {
                    Log.e(TAG, "ACTION_START без configJson — игнор")
                    stopSelf()
                    return START_NOT_STICKY
                }
                keepAlive = intent.getBooleanExtra("keepAlive", true)
                startTag = intent.getLongExtra("startTag", -1L)

                // Регистрируем foreground-сервис с минимальным описанием.
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // From Android O, notifications need a channel; low importance keeps the ongoing
                // notification quiet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(CHANNEL_ID, "NEO VPN", NotificationManager.IMPORTANCE_LOW)
                    channel.setShowBadge(false)
                    nm.createNotificationChannel(channel)
                }
                // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
                // PendingIntents from Android S onward.
                val tapIntent = PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("NEO VPN")
                        .setContentText("Подключение активно")
                        .setSmallIcon(android.R.drawable.ic_lock_lock)
                        .setContentIntent(tapIntent)
                        .setOngoing(true)
                        .build()
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(this)
                        .setContentTitle("NEO VPN")
                        .setContentText("Подключение активно")
                        .setSmallIcon(android.R.drawable.ic_lock_lock)
                        .setContentIntent(tapIntent)
                        .setOngoing(true)
                        .build()
                }
                // The service goes foreground before the core starts, so it stays foreground while
                // the tunnel is set up.
                startForeground(NOTIFICATION_ID, notif)

                VpnUtils.setStatusSimple("connecting")
                try {
                    // A start while a tunnel runs replaces it: startBox does not close the old core
                    // and watcher, so they are torn down first, as in onNetworkChanged.
                    teardown()
                    startBox(initial)
                    serviceState.pendingSpec = initial
                    serviceState.suspended = false
                    // The receiver is registered once per service instance; later starts reuse it.
                    if (screenReceiver == null) {
                        val rx = ConnectivityReceiver(this, 3)
                        val filter = IntentFilter().apply {
                            addAction(Intent.ACTION_SCREEN_OFF)
                            addAction(Intent.ACTION_SCREEN_ON)
                        }
                        // From Android 13 a dynamic receiver needs an export flag; this one is not
                        // exported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(rx, filter, RECEIVER_NOT_EXPORTED)
                        } else {
                            @Suppress("DEPRECATION")
                            registerReceiver(rx, filter)
                        }
                        screenReceiver = rx
                    }

                    VpnUtils.updateClashState(initial)
                } catch (t: Throwable) {
                    Log.e(TAG, "startBox упал: ${t.message}", t)
                    // Start failures are reported with code 2, plus the reason string only for
                    // AppNotInstalledException.
                    VpnUtils.resetStatus(
                        2,
                        "SELECTED_APPS_NOT_INSTALLED".takeIf { t is AppNotInstalledException },
                        false,
                    )
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            ACTION_STOP -> {
                serviceState.suspended = false
                VpnUtils.resetStatus(1, null, false)
                teardown()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The field is nulled before unregistering, so a second cleanup path finds nothing to
        // unregister.
        screenReceiver?.let {
            screenReceiver = null
            try { unregisterReceiver(it) } catch (_: Throwable) {}
        }
        serviceState.suspended = false
        VpnUtils.resetStatus(1, null, false)
        teardown()
        super.onDestroy()
    }

    /**
     * Система отозвала VPN: то же самое, что и `onDestroy`, плюс `stopSelf()`.
     */
    override fun onRevoke() {
        screenReceiver?.let {
            screenReceiver = null
            try { unregisterReceiver(it) } catch (_: Throwable) {}
        }
        serviceState.suspended = false
        VpnUtils.resetStatus(1, null, false)
        teardown()
        // Revocation does not destroy the service by itself; stopSelf leads to onDestroy, which
        // finds the receiver already null.
        stopSelf()
        super.onRevoke()
    }
}
