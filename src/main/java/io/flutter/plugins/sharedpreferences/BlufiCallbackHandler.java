/*
 * Adapts one target object to several callback interfaces, casting it to the type each method
 * needs. Menu presenter events go to an ActionPresenter's callback, and menu selections and mode
 * changes go to an ActionMenuView's listeners. Hover events drive a CascadingPopup's delayed
 * submenu opening, collect wraps a Flow, and service discovery reports BLE setup steps through a
 * BleMethodHandler. Hover enter and exit share the popup's hover handler and use each menu as the
 * message token, so an exit cancels work that an earlier enter scheduled.
 */
package io.flutter.plugins.sharedpreferences;

import actionbar.ToolbarMenuCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import ble.BleMethodHandler;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import menu.CascadingPopup;
import menu.HoverAction;
import menu.MenuCallback;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.MenuPresenterCallback;
import menu.ShowingMenu;
import menu.SubMenuModel;

import kotlin.Unit;

import trade.ksanbal.esp_blufi_for_flutter.BlufiLog;

import widget.ActionPresenter;
import widget.ItemHoverListener;
import widget.MenuItemClickListener;
import widget.ScrollListener;
import widget.ToolbarItemClickListener;
import widget.ToolbarMenuClickListener;

public class BlufiCallbackHandler implements Flow, ScrollListener, MenuPresenterCallback, MenuCallback, ItemHoverListener {
    /**
     * Whatever is stored here must match the cast in the method being called; any other type makes
     * that method throw ClassCastException.
     */
    public Object target;

    @Override // menu.MenuPresenterCallback
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        // Closing a submenu also closes its root menu before the presenter's callback hears of it.
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        MenuPresenterCallback callback = ((ActionPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override // menu.MenuPresenterCallback
    public boolean onOpenSubMenu(MenuModel menu) {
        ActionPresenter presenter = (ActionPresenter) this.target;
        // The presenter's own menu is never reported as an opened submenu.
        if (menu == presenter.menu) {
            return false;
        }
        ((SubMenuModel) menu).item.getClass();
        MenuPresenterCallback callback = presenter.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(menu);
        }
        return false;
    }

    @Override // menu.MenuCallback
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        MenuItemClickListener listener = ((ActionMenuView) this.target).A;
        if (listener == null) {
            return false;
        }
        Toolbar toolbar = ((ToolbarMenuClickListener) listener).toolbar;
        // A true result from the toolbar's first check ends selection here. Otherwise the item
        // goes to the action bar callback with 0 as first argument, or false is returned when no
        // item click listener is set.
        if (toolbar.O.a(menuItem)) {
            return true;
        }
        ToolbarItemClickListener itemClickListener = toolbar.Q_3;
        return itemClickListener != null
                ? ((ToolbarMenuCallback) itemClickListener).actionBar.callbackWrapper.callback.onMenuItemSelected(0, menuItem)
                : false;
    }

    @Override // widget.ScrollListener
    public void onStateChanged(int state) {
    }

    @Override // menu.MenuCallback
    public void onMenuModeChange(MenuModel menu) {
        MenuCallback callback = ((ActionMenuView) this.target).v;
        if (callback != null) {
            callback.onMenuModeChange(menu);
        }
    }

    @Override // widget.ItemHoverListener
    public void onItemHoverExit(MenuModel menu, MenuItemModel item) {
        ((CascadingPopup) this.target).hoverHandler.removeCallbacksAndMessages(menu);
    }

    @Override // widget.ScrollListener
    public void onSelected(int position) {
    }

    @Override // widget.ScrollListener
    public void onScrolled(int position, float offset) {
    }

    public void logDebug() {
        ((BlufiLog.Level) this.target).ordinal();
        BlufiLog.Level.D.ordinal();
    }

    public void logWarning() {
        ((BlufiLog.Level) this.target).ordinal();
        BlufiLog.Level.W.ordinal();
    }

    @Override // widget.ItemHoverListener
    public void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        CascadingPopup popup = (CascadingPopup) this.target;
        // Passing null drops every pending hover action, not only this menu's, so only the newest
        // hover can open a submenu.
        popup.hoverHandler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        int index = 0;
        // Finds the hovered menu by identity among the showing menus; an unlisted menu returns
        // with nothing scheduled.
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((ShowingMenu) showingMenus.get(index)).menu) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        ShowingMenu nextMenu = null;
        // The entry after the hovered menu, if any, goes to the action. With three showing menus
        // and a hover in index 1, nextMenu is index 2; a hover in the last menu gives null.
        if (nextIndex < showingMenus.size()) {
            nextMenu = (ShowingMenu) showingMenus.get(nextIndex);
        }
        // Open the hovered item's submenu after a short delay.
        HoverAction action = new HoverAction(this, nextMenu, item, menu);
        long uptime = SystemClock.uptimeMillis() + 200;
        // Posting with menu as the token lets onItemHoverExit cancel this action if the pointer
        // leaves within the 200 ms delay.
        popup.hoverHandler.postAtTime(action, menu, uptime);
    }

    @Override // kotlinx.coroutines.flow.Flow
    public Object collect(FlowCollector collector, Continuation continuation) {
        Object result = ((Flow) this.target).collect(new ForwardingCollector(collector), continuation);
        // A suspended upstream collect must pass COROUTINE_SUSPENDED back unchanged; a finished
        // one yields Unit.INSTANCE.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    public void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattService service,
            BluetoothGattCharacteristic writeCharacteristic, BluetoothGattCharacteristic notifyCharacteristic) {
        BleMethodHandler handler = (BleMethodHandler) this.target;
        handler.log.logWarning();
        BlufiCallbackHandler log = handler.log;
        // Each missing piece disconnects, reports its step with status "0" and returns. The checks
        // run in the order service, write characteristic, then notify characteristic, so only the
        // first missing piece is reported.
        if (service == null) {
            log.logWarning();
            gatt.disconnect();
            handler.sendEvent(handler.buildEvent("discover_service", "0"));
            return;
        }
        if (writeCharacteristic == null) {
            log.logWarning();
            gatt.disconnect();
            handler.sendEvent(handler.buildEvent("get_write_characteristic", "0"));
            return;
        }
        if (notifyCharacteristic == null) {
            log.logWarning();
            gatt.disconnect();
            handler.sendEvent(handler.buildEvent("get_notification_characteristic", "0"));
            return;
        }
        handler.sendEvent(handler.buildEvent("discover_service", "1"));
        log.logDebug();
        // An MTU of 512 is requested only after all three pieces exist. "request_mtu" with "1" is
        // sent before the result is checked, so a refused request sends "1" and then "0".
        boolean requestMtu = gatt.requestMtu(512);
        handler.sendEvent(handler.buildEvent("request_mtu", "1"));
        if (!requestMtu) {
            log.logWarning();
            handler.sendEvent(handler.buildEvent("request_mtu", "0"));
        }
    }

    public BlufiCallbackHandler(Object target) {
        this.target = target;
    }

    /**
     * Leaves target null, so it must be set before any method that reads it.
     */
    public BlufiCallbackHandler() {
    }
}
