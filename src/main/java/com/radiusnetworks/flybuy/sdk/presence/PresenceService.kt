/*
 * Runs an Android service that advertises the active presence over Bluetooth LE. It also hosts a
 * GATT server, so nearby devices can read the presence's identifier bytes and payload and write
 * single-byte events back. onStartCommand drives the lifecycle from intent extras: the start extra
 * calls startAdvertising and moves the service to the foreground with a lazily built ongoing
 * notification. The stop extra, which the notification's stop action also sends, tears everything
 * down and reports to PresenceManager. startAdvertising calls stopAdvertising first, so the
 * gattServer field holds at most one open server at a time. A receiver registered in onCreate
 * restarts advertising when Bluetooth turns on and stops it with an error when Bluetooth turns
 * off; onDestroy unregisters it and stops advertising.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.util.targetSdkVersion

internal class PresenceService : Service() {
    companion object {
        private const val CHANNEL_ID = "notification_channel_flybuy_presence"
        /**
         * Both startForeground branches post under this id, so the presence notification keeps a
         * single slot.
         */
        const val NOTIFICATION_ID = 1
    }

    /**
     * Has no members of its own; onBind hands out the single instance held in binder.
     */
    inner class PresenceBinder : Binder()

    /**
     * Set only by startAdvertising and nulled by stopAdvertising after closing; the GATT callbacks
     * read it to send responses, so requests arriving after a stop get no response.
     */
    private var gattServer: BluetoothGattServer? = null
    private val binder = PresenceBinder()
    /**
     * Unsynchronized lazy is enough because the lifecycle methods and the receiver, registered
     * without a handler, all run on the main thread.
     */
    private val bluetoothManager: BluetoothManager by lazy(LazyThreadSafetyMode.NONE) { getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) { bluetoothManager.adapter }
    /**
     * Built on the first startForeground call and reused by every later one; the channel it names
     * is created in onCreate, before any start command can post it.
     */
    private val notification by lazy {
        NotificationCompat.Builder(this, CHANNEL_ID).run {
            setSmallIcon(R.drawable.ic_stat_presence_service)
                .setColor(ContextCompat.getColor(this@PresenceService, R.color.ic_stat_presence_service))
                .setContentTitle(getString(R.string.notif_flybuy_presence_service_title))
                .setContentText(getString(R.string.notif_flybuy_presence_service_content))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.notif_flybuy_presence_service_content))
                        .setBigContentTitle(getString(R.string.notif_flybuy_presence_service_title))
                )
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
            // Returns null when the app has no launch activity, and then the notification simply
            // has no content intent.
            val notificationIntent =
                packageManager.getLaunchIntentForPackage(applicationContext.packageName)
            notificationIntent?.let { launchIntent ->
                launchIntent.action = "com.radiusnetworks.flybuy.ACTION_PRESENCE_NOTIFICATION_CLICKED"
                setContentIntent(
                    PendingIntent.getActivity(
                        this@PresenceService,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }

            // The stop button sends an intent back to this service carrying the stop extra, which
            // the first branch of onStartCommand handles.
            addAction(
                R.drawable.ic_action_stop_flybuy_presence_service,
                applicationContext.getString(R.string.notif_flybuy_presence_service_action_stop),
                PendingIntent.getService(
                    this@PresenceService, 0,
                    Intent(this@PresenceService, PresenceService::class.java).apply {
                        // This key must match the stop extra checked in onStartCommand exactly, or
                        // the button would fall into the final stopSelf branch instead.
                        putExtra(
                            "extra_presence_service_stop_advertising",
                            true
                        )
                    }, PendingIntent.FLAG_IMMUTABLE
                )
            )
            build()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels are only needed for API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            targetSdkVersion() >= android.os.Build.VERSION_CODES.O
        ) {
            // The channel must exist before startForeground posts the notification on API 26+;
            // recreating an existing channel leaves its importance as the user set it.
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_flybuy_presence_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply { setShowBadge(false) }
            notificationManager.createNotificationChannel(channel)
        }
        // Registered once per service instance here rather than per start command, and
        // unregistered in onDestroy, so repeated starts never stack receivers.
        val stateChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (applicationContext.targetSdkVersion() >= android.os.Build.VERSION_CODES.TIRAMISU && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Targets of API 33+ on API 33+ devices pass an explicit export flag; every other
            // combination uses the two-argument overload.
            registerReceiver(
                stateChangeReceiver,
                stateChangeFilter,
                RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(stateChangeReceiver, stateChangeFilter)
        }
    }

    /**
     * Builds a GATT service for the active presence, then picks an advertising path by adapter
     * state and API level. With no active presence, no GATT server is opened, but advertising
     * still starts, without manufacturer data.
     */
    @SuppressLint("MissingPermission")
    fun startAdvertising() {
        // Release what an earlier start left running, so its GATT server is closed and the
        // advertising callback is free to start again.
        stopAdvertising()
        PresenceManager.getInstance().active?.let { presence ->
            val server = bluetoothManager.openGattServer(this@PresenceService, gattServerCallback)
            server?.clearServices()

            val advertisingService =
                BluetoothGattService(presence.gattUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

            // Clients write events to the identifier characteristic and read the advertising bytes
            // from it; see the write and read callbacks below.
            advertisingService.addCharacteristic(
                BluetoothGattCharacteristic(
                    presence.identifierCharUUID,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
            )

            // The payload characteristic is read-only and is served in offset-based chunks by
            // onCharacteristicReadRequest.
            advertisingService.addCharacteristic(
                BluetoothGattCharacteristic(
                    presence.payloadCharUUID,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )
            )

            server?.addService(advertisingService)

            gattServer = server
        }

        when {
            // The disabled check comes first because isMultipleAdvertisementSupported also returns
            // false while the adapter is off, which would be misreported as BLE_UNSUPPORTED.
            !bluetoothAdapter.isEnabled -> {
                logd(false, "Attempted to start locator while BLE is off.")
                PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
            }
            bluetoothAdapter.isMultipleAdvertisementSupported -> {
                logd(false, "starting connectable")
                val advertiseData =
                    AdvertiseData.Builder()
                        .setIncludeTxPowerLevel(false)

                val presence = PresenceManager.getInstance().active
                val advertisingBytes: ByteArray? = presence?.let {
                    // On API 21+ this is the capacity percentage from BatteryManager; older paths
                    // compute it from the battery broadcast instead.
                    val batteryState: Int =
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                            targetSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP
                        ) {
                            (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(
                                BatteryManager.BATTERY_PROPERTY_CAPACITY
                            )
                        } else {
                            // Registering a null receiver for ACTION_BATTERY_CHANGED registers
                            // nothing and just returns the last sticky battery intent.
                            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                            @Suppress("DEPRECATION")
                            val batteryStatus: Intent? = if (applicationContext.targetSdkVersion() >= android.os.Build.VERSION_CODES.TIRAMISU &&
                                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                            ) {
                                registerReceiver(null, ifilter, RECEIVER_EXPORTED)
                            } else {
                                registerReceiver(null, ifilter)
                            }
                            // Falls back to 100 when no sticky battery intent is available.
                            batteryStatus?.getBatteryLevel() ?: 100
                        }
                    // Layout: 0xBEAC prefix, locator bytes from index 2, reference RSSI, battery level
                    val bytes = ByteArray(24)
                    bytes[0] = 0xBE.toByte()
                    bytes[1] = 0xAC.toByte()
                    // The locator bytes start at index 2. With 20 of them they fill indices 2 to
                    // 21 exactly; shorter arrays leave zeros before index 22.
                    presence.advertisingBytes.copyInto(bytes, 2)
                    // toByte keeps the low 8 bits, so a reference RSSI of -59 is stored as 0xC5.
                    bytes[22] = presence.referenceRssi.toByte()
                    // A battery level of 87 is stored as 0x57.
                    bytes[23] = (batteryState.and(0xFF)).toByte()
                    bytes
                }
                // Manufacturer data is added only when there is an active presence.
                if (advertisingBytes != null) advertiseData.addManufacturerData(
                    280,
                    advertisingBytes.copyOf()
                )
                // The scan response is empty because the device name is explicitly left out.
                val advertiseScanResponse =
                    AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .build()
                // API 26+ devices use the advertising-set API. Legacy mode keeps the packets
                // readable by scanners that lack extended advertising.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                    targetSdkVersion() >= android.os.Build.VERSION_CODES.O
                ) {
                    // For this new API we need to explicitly set an advertising modes and such
                    val parameters = AdvertisingSetParameters.Builder()
                        .setLegacyMode(true)
                        .setIncludeTxPower(false)
                        .setConnectable(true)
                        .setScannable(true)
                        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                        .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                        .build()
                    // The two zeros mean no duration limit and no event limit, so the set
                    // advertises until stopAdvertisingSet is called; the nulls skip periodic
                    // advertising.
                    bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertisingSet(
                        parameters,
                        advertiseData.build(),
                        advertiseScanResponse,
                        null,
                        null,
                        0,
                        0,
                        advertisingSetCallback
                    )
                } else {
                    // Older devices use the classic advertiser, with the same connectable,
                    // high-power, fast-interval intent.
                    val advertiseSettings = AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .setConnectable(true)
                        .build()
                    bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertising(
                        advertiseSettings,
                        advertiseData.build(),
                        advertiseScanResponse,
                        advertiseCallback
                    )
                }
            }
            else -> {
                logd(false, "could not start connectable")
                PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLE_UNSUPPORTED))
            }
        }
    }

    /**
     * These callbacks do nothing on events; they serve as tokens, because stopAdvertisingSet and
     * stopAdvertising find the session by the same callback instance, so each must stay a single
     * object.
     */
    private val advertisingSetCallback: AdvertisingSetCallback by lazy { object : AdvertisingSetCallback() {} }
    private val advertiseCallback: AdvertiseCallback by lazy { object : AdvertiseCallback() {} }

    /**
     * Converts the broadcast's level and scale to a percentage: level 45 with scale 50 gives 90;
     * toInt truncates, so 2 of 3 gives 66.
     */
    internal fun Intent.getBatteryLevel(): Int {
        val level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return (level.toDouble() / scale.toDouble() * 100.0).toInt()
    }

    /**
     * Created with the service instance and passed to every openGattServer call, so all servers
     * share one callback.
     */
    private val gattServerCallback: BluetoothGattServerCallback = object :
        BluetoothGattServerCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(
            device: BluetoothDevice,
            status: Int,
            newState: Int
        ) {
            super.onConnectionStateChange(device, status, newState)
            logd(true, "new state = $newState")
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            logd(true, "Service has started")
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // Only writes to the active presence's identifier characteristic are handled here; the
            // reply is a single 0x01 byte at offset 0, sent before the value is processed.
            if (characteristic.uuid == PresenceManager.getInstance().active?.identifierCharUUID) {
                val confirmation: ByteArray = byteArrayOf(1.toByte())
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        confirmation
                    )
                    logd(true, "Write value is sent")
                }

                logd(true, "Write value is: ${value.toString(Charsets.UTF_8)}")

                // Only one-byte writes become events, so writing 0x03 calls notifyEvent(3); longer
                // or empty values are only logged.
                if (value.size == 1) {
                    PresenceManager.getInstance().notifyEvent(value.first())
                }
            } else {
                // Writes to any other characteristic are left to the base class.
                super.onCharacteristicWriteRequest(
                    device,
                    requestId,
                    characteristic,
                    preparedWrite,
                    responseNeeded,
                    offset,
                    value
                )
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Identifier reads are answered with the whole advertising byte array at offset 0,
            // whatever offset was requested.
            if (characteristic.uuid == PresenceManager.getInstance().active?.identifierCharUUID) {
                PresenceManager.getInstance().active?.advertisingBytes?.let {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        it
                    )
                }
            } else if (characteristic.uuid == PresenceManager.getInstance().active?.payloadCharUUID) {
                // drop(offset) returns the rest of the payload, so long reads continue where the
                // last chunk ended. For example, a 30-byte payload read at offset 22 returns bytes
                // 22 to 29, and an offset past the end returns an empty array.
                PresenceManager.getInstance().active?.payload?.let {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        it.toByteArray().drop(offset).toByteArray()
                    )
                }
            } else {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
            }
        }
    }

    /**
     * The branch taken matches the one startAdvertising used on this device, so the callback being
     * stopped is the one that started the session; a null server is simply skipped.
     */
    @SuppressLint("MissingPermission")
    fun stopAdvertising() {
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            targetSdkVersion() >= android.os.Build.VERSION_CODES.O
        ) {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertisingSet(advertisingSetCallback)
        } else {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
    }

    /**
     * Keeps advertising in step with the adapter: turning Bluetooth off tears the session down,
     * and turning it back on rebuilds it from the current active presence.
     */
    private val stateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // A missing state extra is read as STATE_OFF. The transitional turning-on and
                    // turning-off states are ignored.
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF
                    )) {
                        BluetoothAdapter.STATE_OFF -> {
                            stopAdvertising()
                            PresenceManager.getInstance()
                                .notifyError(PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
                        }
                        BluetoothAdapter.STATE_ON -> {
                            startAdvertising()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each start command must carry either the stop or the start extra; any other command makes
     * the service stop itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra(
                "extra_presence_service_stop_advertising",
                false
            ) == true
        ) {
            stopAdvertising()
            logd(false, "Stopping presence service...")
            if (applicationContext.targetSdkVersion() >= android.os.Build.VERSION_CODES.N &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
            ) {
                // STOP_FOREGROUND_REMOVE also dismisses the notification, matching true in the
                // older boolean overload.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
            stopSelf()
            // PresenceManager is told about the stop only after advertising is torn down and
            // stopSelf has been requested.
            PresenceManager.getInstance().notifyStopped()
        } else if (intent?.getBooleanExtra(
                "extra_presence_service_start_advertising",
                false
            ) == true
        ) {
            // Advertising is set up before startForeground; a service launched with
            // startForegroundService must still reach startForeground promptly, as both branches
            // do.
            startAdvertising()
            if (applicationContext.applicationInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.Q &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                targetSdkVersion() >= android.os.Build.VERSION_CODES.Q
            ) {
                // On API 29+ this overload takes a foreground service type, passed here as 0.
                startForeground(
                    NOTIFICATION_ID,
                    notification,
                    0
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            // Android called onStartCommand() but it wasn't to signal that service should officially
            // enter running state. So we signal that service should stop.
            stopSelf()
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it, so a
        // new start command is needed to advertise again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered; swallowing that lets
            // stopAdvertising still run.
            unregisterReceiver(stateChangeReceiver)
        } catch (_: Exception) {
        }
        stopAdvertising()
        super.onDestroy()
    }
}
