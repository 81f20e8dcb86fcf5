/*
 * Hosts the passenger-transportation screen: a bottom navigation bar swaps the monitor, chat and
 * routes fragments into one content container, and a status strip shows main power, satellites,
 * GSM level and server link. The status readings arrive through overridden callbacks of the base
 * activity. Each callback first resets its view to "н/д" in white and then fills in whatever
 * values are present. Dispatcher messages that arrive while the chat tab is not selected go into
 * the shared Messages.history and raise an unread badge. ChatFragment clears that badge when its
 * view is created.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.face.Dialogs
import ru.ixlelio.ntc.autoinformer.face.NtcDisplayActivity
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat.ChatFragment
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat.Messages
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.monitor.MonitorFragment
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.routes.RoutesFragment
import ru.ixlelio.ntc.autoinformer.ntcb.MessageFromDispatcherEvent
import ru.ixlelio.ntc.autoinformer.ntcb.flex.CellularNetworkStatus
import ru.ixlelio.ntc.autoinformer.utils.TimeUtils

class PassengerTransportationActivity: NtcDisplayActivity() {

  /**
   * The selected item of this bar decides whether an incoming dispatcher message counts as unread.
   */
  private lateinit var navbarVw: BottomNavigationView

  private lateinit var unreadMessagesVw: LinearLayout
  /**
   * The text of this view is the unread counter itself, because onMessageFromDispatcherEvent
   * parses it back to an Int, so it must always hold a decimal number such as "0".
   */
  private lateinit var numberOfUnreadMessagesVw: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_passenger_transportation)

    setupNavbar()

    findViewById<ImageButton>(R.id.goToAppConfig).setOnClickListener {
      Dialogs.appConfigPassword(this)
    }

    unreadMessagesVw = findViewById(R.id.unreadMessages)
    numberOfUnreadMessagesVw = findViewById(R.id.numberOfUnreadMessages)
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onBackPressed() {
    super.onBackPressed()
  }

  override fun onMainPowerSupply(mainPowerSupply: Double?) {
    val mainPowerSupplyVw = findViewById<TextView>(R.id.mainPowerSupply)
    // Resetting first means a null reading also clears a previous value and warning colour, not
    // just leaves it on screen.
    mainPowerSupplyVw.text = "н/д"

    val defaultColor = ContextCompat.getColor(this, R.color.white)
    mainPowerSupplyVw.setTextColor(defaultColor)

    if (mainPowerSupply != null) {
      mainPowerSupplyVw.text = "$mainPowerSupply В"

      // Readings below 10 turn yellow, so 12.4 shows as white "12.4 В" and 9.8 shows as yellow
      // "9.8 В".
      if (mainPowerSupply < 10) {
        val yellowColor = ContextCompat.getColor(this, R.color.yellow_700)
        mainPowerSupplyVw.setTextColor(yellowColor)
      }
    }
  }

  override fun onNumberOfSatellites(navigationValid: Boolean?, numberOfSatellites: Int?) {
    val numberOfSatellitesVw = findViewById<TextView>(R.id.numberOfSatellites)
    numberOfSatellitesVw.text = "н/д"

    val defaultColor = ContextCompat.getColor(this, R.color.white)
    numberOfSatellitesVw.setTextColor(defaultColor)

    // The count is shown only when both values are known; an invalid navigation fix still shows
    // the count, but in yellow.
    if (navigationValid != null && numberOfSatellites != null) {
      numberOfSatellitesVw.text = "$numberOfSatellites"

      if (!navigationValid) {
        val yellowColor = ContextCompat.getColor(this, R.color.yellow_700)
        numberOfSatellitesVw.setTextColor(yellowColor)
      }
    }
  }

  override fun onGsmLevel(cellularNetworkState: CellularNetworkStatus?, gsmLevel: Int?) {
    val gsmLevelVw = findViewById<TextView>(R.id.gsmLevel)
    gsmLevelVw.text = "н/д"

    val defaultColor = ContextCompat.getColor(this, R.color.white)
    gsmLevelVw.setTextColor(defaultColor)

    if (cellularNetworkState != null && gsmLevel != null) {
      // A NO network status overrides the reported level, so the view shows a yellow "0 %"
      // whatever gsmLevel holds.
      if (cellularNetworkState == CellularNetworkStatus.NO) {
        gsmLevelVw.text = "0 %"
        val yellowColor = ContextCompat.getColor(this, R.color.yellow_700)
        gsmLevelVw.setTextColor(yellowColor)
      } else {
        gsmLevelVw.text = "$gsmLevel %"
      }
    }
  }

  override fun onServer1Connected(server1Connected: Boolean?) {
    val server1ConnectedVw = findViewById<ImageView>(R.id.server1ConnectedIcon)
    // The disconnected icon is the default, so both null and false show it and only true switches
    // to the connected icon.
    server1ConnectedVw.setImageResource(R.drawable.ic_server_disconnected_yellow_24dp)

    if (server1Connected == true) {
      server1ConnectedVw.setImageResource(R.drawable.ic_server_connected_white_24dp)
    }
  }

  override fun onBatteryLevel(batteryLevel: String) {
  }

  override fun onDateTime(time: String, date: String) {
  }

  private fun setupNavbar() {
    navbarVw = findViewById(R.id.navbar)

    // Each goTo method returns true so the tapped item becomes selected; an unknown item returns
    // false and the selection stays as it was.
    navbarVw.setOnNavigationItemSelectedListener {
      when (it.itemId) {
        R.id.monitor -> goToMonitorFragment()
        R.id.chat -> goToChatFragment()
        R.id.routes -> goToRoutesFragment()
        else -> false
      }
    }

    // Shows the monitor fragment on start directly, without going through the listener.
    goToMonitorFragment()
  }

  private fun goToMonitorFragment(): Boolean {
    val fragment = MonitorFragment.newInstance()
    return goToFragment(fragment)
  }

  private fun goToChatFragment(): Boolean {
    val fragment = ChatFragment.newInstance()
    return goToFragment(fragment)
  }

  private fun goToRoutesFragment(): Boolean {
    val fragment = RoutesFragment.newInstance()
    return goToFragment(fragment)
  }

  /**
   * Replace drops the current fragment and puts in a fresh instance, so a tab does not keep its
   * state between switches, and with no back-stack entry the back button does not return to the
   * previous tab.
   */
  private fun goToFragment(fragment: Fragment): Boolean {
    supportFragmentManager
      .beginTransaction()
      .replace(R.id.content, fragment)
      .commit()
    return true
  }

  /**
   * ChatFragment calls this when it opens, and resetting the text to "0" restarts the count that
   * onMessageFromDispatcherEvent increments.
   */
  fun cleanUpUnreadMessageVw() {
    unreadMessagesVw.visibility = View.GONE
    numberOfUnreadMessagesVw.text = "0"
  }

  @Subscribe
  fun onMessageFromDispatcherEvent(e: MessageFromDispatcherEvent) {
    // While the chat tab is selected, ChatFragment receives the same event and adds it to history
    // itself, so skipping it here keeps the message from being stored twice.
    if (navbarVw.selectedItemId != R.id.chat) {
      Messages.history.add(Messages.fromDispatcher(e))
      unreadMessagesVw.visibility = View.VISIBLE

      // The badge text is incremented in place, so "2" becomes "3".
      val numberOfUnreadMessages = numberOfUnreadMessagesVw.text.toString().toInt()
      numberOfUnreadMessagesVw.text = "${numberOfUnreadMessages + 1}"
    }
  }

  // для тестов: показывает флудбар и отправляет тестовое сообщение от диспетчера
  private fun forTests() {
    val floodbarVw = findViewById<LinearLayout>(R.id.floodbar)
    floodbarVw.visibility = View.VISIBLE

    findViewById<Button>(R.id.messageFromDispatcher).setOnClickListener {
      val dateSending = Date()
      val messageId = TimeUtils.currentTimeToHexString()

      val messageFromDispatcherEvent = MessageFromDispatcherEvent(
        dateSending,
        "Флуд от диспетчера",
        1,
        messageId,
      )

      EventBus.getDefault().post(messageFromDispatcherEvent)
    }
  }

  companion object {
    /**
     * Builds an explicit intent so callers can start this screen without naming the class.
     */
    fun getIntent(context: Context): Intent {
      return Intent(context, PassengerTransportationActivity::class.java)
    }
  }

}
