/*
 * Runs the presence service under Robolectric, starting it as an app would: through
 * PresenceManager, then by delivering the intent that call queued. The tests then check the GATT
 * server, the advertising set captured by RecordingAdvertiser, the foreground notification and
 * what the listener received. setUp enables the shadow adapter, fixes battery capacity at 87 and
 * appends every listener report to reported, so the tests can assert on order. PresenceManager is
 * a singleton, so tearDown clears its active presence and listener to keep state from leaking
 * between tests. GATT requests go in through the shadow server's callback, and Bluetooth state
 * changes go in as broadcasts.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.UUID

/** Records the advertising set that the service starts and stops, and hands the start on to Android. */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser : ShadowBluetoothLeAdvertiser() {
    /**
     * This is the real advertiser that the shadow stands in for; reflector calls on it run
     * Android's own methods.
     */
    @RealObject
    private lateinit var realAdvertiser: BluetoothLeAdvertiser
    var parameters: AdvertisingSetParameters? = null
    var data: AdvertiseData? = null
    /**
     * started and stopped keep the callbacks themselves, so tests can use assertSame to check that
     * the set that was stopped is the one that was started.
     */
    var started: AdvertisingSetCallback? = null
    var stopped: AdvertisingSetCallback? = null

    @ForType(BluetoothLeAdvertiser::class)
    interface AdvertiserReflector {
        @Direct
        fun startAdvertisingSet(
            parameters: AdvertisingSetParameters, data: AdvertiseData?, scanResponse: AdvertiseData?,
            periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
            duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback
        )

        @Direct
        fun stopAdvertisingSet(callback: AdvertisingSetCallback)
    }

    /**
     * Records the request first, then forwards it so that Android's own start path still runs.
     */
    @Implementation
    protected fun startAdvertisingSet(
        parameters: AdvertisingSetParameters, data: AdvertiseData?, scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
        duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback
    ) {
        this.parameters = parameters
        this.data = data
        started = callback
        reflector(AdvertiserReflector::class.java, realAdvertiser).startAdvertisingSet(
            parameters, data, scanResponse, periodicParameters, periodicData, duration, maxExtendedAdvertisingEvents, callback
        )
    }

    /**
     * Records the callback before forwarding the stop.
     */
    @Implementation
    protected fun stopAdvertisingSet(callback: AdvertisingSetCallback) {
        stopped = callback
        reflector(AdvertiserReflector::class.java, realAdvertiser).stopAdvertisingSet(callback)
    }
}

/**
 * Every BluetoothLeAdvertiser in these tests gets RecordingAdvertiser as its shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAdvertiser::class])
class PresenceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = PresenceManager.getInstance()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Three advertising bytes, reference RSSI -59 and payload "pickup 42"; the expected bytes and
     * responses below are derived from these values.
     */
    private val presence = Presence(
        UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), byteArrayOf(1, 2, 3), -59, "pickup 42"
    )
    /**
     * Events arrive as Byte, errors as PresenceErrorType and stops as the string "stopped", so a
     * single list shows their order across kinds.
     */
    private val reported = mutableListOf<Any>()
    /**
     * The one remote peer used as the sender of every GATT request.
     */
    private val device by lazy { adapter.getRemoteDevice("00:11:22:33:AA:BB") }

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        // This 87 shows up as the last advertised byte in the start test.
        shadowOf(app.getSystemService(BatteryManager::class.java)!!)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        manager.listener = object : PresenceManager.Listener {
            override fun onEvent(event: Byte) { reported += event }
            override fun onError(error: PresenceError) { reported += error.type }
            override fun onStopped() { reported += "stopped" }
        }
    }

    @After
    fun tearDown() {
        // Tests that never stop the service would otherwise leave active set on the shared
        // manager.
        manager.notifyStopped()
        manager.listener = null
    }

    /** Starts presence as an app does, and lets Android deliver the intent. */
    private fun start(): ServiceController<PresenceService> {
        // manager.start only queues the intent; nextStartedService takes it, and startCommand
        // delivers it with start id 1.
        manager.start(app, presence)
        return Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /**
     * Looked up each time from the adapter's current advertiser, not cached.
     */
    private val advertiser get() = Shadow.extract<RecordingAdvertiser>(adapter.bluetoothLeAdvertiser)

    /**
     * Reads the service's private gattServer field by reflection; the result is null when no
     * server was opened.
     */
    private fun ServiceController<PresenceService>.gattServer() = PresenceService::class.java
        .getDeclaredField("gattServer").apply { isAccessible = true }.get(get()) as BluetoothGattServer?

    private fun bluetooth(state: Int) {
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Idling the main looper runs the registered receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the UUID matters to the service here, so properties and permissions are left at zero.
     */
    private fun characteristic(uuid: UUID) = BluetoothGattCharacteristic(uuid, 0, 0)

    @Test
    fun startServesGattAdvertisesAndPostsNotification() {
        // Registers a launcher activity so the notification's tap intent has a component to
        // resolve to.
        val launcher = ComponentName(app, "com.example.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val controller = start()

        // Expects one primary service whose identifier characteristic can be read and written and
        // whose payload characteristic can only be read.
        val services = controller.gattServer()!!.services
        assertEquals(1, services.size)
        assertEquals(presence.gattUUID, services[0].uuid)
        assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, services[0].type)
        assertEquals(
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            services[0].getCharacteristic(presence.identifierCharUUID).properties
        )
        assertEquals(
            BluetoothGattCharacteristic.PROPERTY_READ,
            services[0].getCharacteristic(presence.payloadCharUUID).properties
        )

        val parameters = advertiser.parameters!!
        // The set must be a legacy advertisement that is both connectable and scannable.
        assertTrue(parameters.isLegacy && parameters.isConnectable && parameters.isScannable)
        // Expected bytes: a fixed two-byte prefix, the three advertising bytes padded with 17
        // zeros to 20, then referenceRssi -59 as a byte (0xC5, since 256 - 59 = 197) and battery
        // capacity 87, for 24 bytes in all.
        val expected = byteArrayOf(0xBE.toByte(), 0xAC.toByte(), 1, 2, 3) + ByteArray(17) + byteArrayOf(0xC5.toByte(), 87)
        assertArrayEquals(expected, advertiser.data!!.manufacturerSpecificData.get(280))
        // Exactly one advertising set has been requested.
        assertEquals(1, advertiser.advertisingSetRequestCount)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("notification_channel_flybuy_presence", notification.channelId)
        assertEquals(app.getString(R.string.notif_flybuy_presence_service_title), notification.extras.getString(Notification.EXTRA_TITLE))
        val content = app.getString(R.string.notif_flybuy_presence_service_content)
        assertEquals(content, notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(content, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The notification is ongoing and low priority, with one action and a tap intent.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Notification.PRIORITY_LOW, notification.priority)
        val stop = notification.actions.single()
        assertEquals(app.getString(R.string.notif_flybuy_presence_service_action_stop), stop.title)
        // The stop action carries the same extra that PresenceManager.stop sends, so pressing it
        // follows the same path as an app-initiated stop.
        assertTrue(shadowOf(stop.actionIntent).savedIntent.getBooleanExtra("extra_presence_service_stop_advertising", false))
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Tapping sends this fixed action to the app's launcher activity, not to the service.
        assertEquals("com.radiusnetworks.flybuy.ACTION_PRESENCE_NOTIFICATION_CLICKED", tap.action)
        assertEquals(launcher, tap.component)

        // A second start while already advertising leaves the request count at 1.
        manager.start(app, presence)
        controller.startCommand(0, 2)
        assertEquals(1, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun stopEndsAdvertisingAndTellsTheApp() {
        val controller = start()
        val server = controller.gattServer()!!
        manager.stop(app)
        // Delivers the stop intent to the running service with start id 2.
        controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)

        // A stop must stop the very set that was started, close and empty the GATT server, drop
        // the foreground notification, stop the service itself, report "stopped" once and clear
        // active.
        assertSame(advertiser.started, advertiser.stopped)
        assertTrue(shadowOf(server).isClosed)
        assertTrue(server.services.isEmpty())
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).notificationShouldRemoved)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(listOf<Any>("stopped"), reported)
        assertNull(manager.active)

        // Once the service is destroyed, Bluetooth turning on again must not bring advertising
        // back.
        controller.destroy()
        bluetooth(BluetoothAdapter.STATE_ON)
        assertEquals(0, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun strayStartStopsTheService() {
        // An intent with neither extra, and a null intent, both make a fresh service stop itself
        // without advertising.
        val controller = Robolectric.buildService(PresenceService::class.java, Intent()).create().startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        val other = Robolectric.buildService(PresenceService::class.java).create().get()
        other.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(other).isStoppedBySelf)
        assertEquals(0, advertiser.advertisingSetRequestCount)

        val running = start()
        val server = running.gattServer()!!
        // An unrelated intent to a running service doesn't stop it here, but destroy still closes
        // its server, and the request count drops back to 0.
        running.get().onStartCommand(Intent(), 0, 2)
        running.destroy()
        assertTrue(shadowOf(server).isClosed)
        assertEquals(0, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun readsAnswerWithIdentifierAndPayload() {
        val server = start().gattServer()!!
        val callback = shadowOf(server).gattServerCallback
        callback.onCharacteristicReadRequest(device, 1, 0, characteristic(presence.identifierCharUUID))
        callback.onCharacteristicReadRequest(device, 2, 0, characteristic(presence.payloadCharUUID))
        // A read of an unknown characteristic gets no response, so only two responses are
        // recorded.
        callback.onCharacteristicReadRequest(device, 3, 0, characteristic(UUID.randomUUID()))
        val responses = shadowOf(server).responses
        assertEquals(2, responses.size)
        // The identifier read answers with advertisingBytes, and the payload read answers with the
        // payload string's bytes.
        assertArrayEquals(presence.advertisingBytes, responses[0])
        assertArrayEquals("pickup 42".toByteArray(), responses[1])
    }

    @Test
    fun writesOfOneByteReachTheAppAsEvents() {
        val server = start().gattServer()!!
        val callback = shadowOf(server).gattServerCallback
        val identifier = characteristic(presence.identifierCharUUID)
        // A one-byte write to the identifier that asks for a response gets byte 1 back, and the
        // written byte 7 reaches the listener as an event.
        callback.onCharacteristicWriteRequest(device, 1, identifier, false, true, 0, byteArrayOf(7))
        assertArrayEquals(byteArrayOf(1), shadowOf(server).responses.single())
        assertEquals(listOf<Any>(7.toByte()), reported)

        // A two-byte write and a write to the payload characteristic reach no listener, and the
        // payload write gets no response even though it asks for one.
        callback.onCharacteristicWriteRequest(device, 2, identifier, false, false, 0, byteArrayOf(7, 8))
        callback.onCharacteristicWriteRequest(device, 3, characteristic(presence.payloadCharUUID), false, true, 0, byteArrayOf(9))
        assertEquals(1, shadowOf(server).responses.size)
        assertEquals(listOf<Any>(7.toByte()), reported)
    }

    @Test
    fun bluetoothOffStopsAdvertisingAndOnRestartsIt() {
        start()
        // Bluetooth turning off stops the started set and reports BLUETOOTH_IS_DISABLED; turning
        // it on requests a new set with no second start.
        bluetooth(BluetoothAdapter.STATE_OFF)
        assertSame(advertiser.started, advertiser.stopped)
        assertEquals(listOf<Any>(PresenceErrorType.BLUETOOTH_IS_DISABLED), reported)
        assertEquals(0, advertiser.advertisingSetRequestCount)

        bluetooth(BluetoothAdapter.STATE_ON)
        assertEquals(1, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun startWhereAdvertisingCannotRunReportsTheError() {
        // A disabled adapter reports BLUETOOTH_IS_DISABLED, and an enabled adapter without
        // multiple-advertisement support reports BLE_UNSUPPORTED; in neither case is a set
        // requested.
        shadowOf(adapter).setEnabled(false)
        start()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        start()
        assertEquals(listOf<Any>(PresenceErrorType.BLUETOOTH_IS_DISABLED, PresenceErrorType.BLE_UNSUPPORTED), reported)
        assertEquals(0, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun bindGivesThePresenceBinder() {
        val service = Robolectric.buildService(PresenceService::class.java).create().get()
        // Binding returns the service's own PresenceBinder type.
        assertTrue(service.onBind(Intent()) is PresenceService.PresenceBinder)
    }

    @Test
    fun startWithNoActivePresenceAdvertisesWithoutPayload() {
        // Sends the start extra without PresenceManager.start, so active is null (tearDown cleared
        // it).
        val controller = Robolectric.buildService(
            PresenceService::class.java,
            Intent().putExtra("extra_presence_service_start_advertising", true)
        ).create().startCommand(0, 1)
        // With no presence, no GATT server opens and the advertisement has no manufacturer data,
        // yet the service keeps running.
        assertNull(controller.gattServer())
        assertEquals(0, advertiser.data!!.manufacturerSpecificData.size())
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    }
}
