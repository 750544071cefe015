/*
 * Exercises, under Robolectric, the package's DataStore and menu adapters. PreferencesFlow turns a
 * Preferences flow into one key's values, InstanceFactory builds ValueCodecs, and
 * WhitelistObjectInputStream filters deserialized classes. BlufiCallbackHandler wraps a presenter,
 * an ActionMenuView, a CascadingPopup or a flow, and each test checks what it forwards. Every test
 * builds its own objects, so no state is shared between them.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.*;

import android.view.MenuItem;
import android.view.Window;

import actionbar.ToolbarMenuCallback;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import menu.CascadingPopup;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.MenuPresenterCallback;
import menu.ShowingMenu;
import menu.SubMenuModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import widget.ActionPresenter;
import widget.ToolbarMenuClickListener;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesTest {
    /**
     * Blocks the test thread in runBlocking until toList has drained the flow, so it only suits
     * finite flows; an exception thrown while collecting leaves runBlocking and reaches the
     * caller, which the ClassCastException check relies on.
     */
    private static List collect(Flow flow) throws InterruptedException {
        return (List) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (s, k) -> FlowKt.toList(flow, new ArrayList<>(), k));
    }

    /**
     * Serializes with a plain ObjectOutputStream, so the class descriptors in the bytes are
     * exactly what the whitelist stream sees on read; a refused class surfaces as
     * ClassNotFoundException.
     */
    private static Object readBack(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        return new WhitelistObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void preferencesFlowMapsEachKindAndFactoryBuildsCodecs() throws Exception {
        Preferences prefs = new MutablePreferences(Map.of(new Preferences.Key<>("b"), true, new Preferences.Key<>("i"), 7, new Preferences.Key<>("l"), 8L, new Preferences.Key<>("s"), "x"), true);
        // A full snapshot followed by an empty one, so each mapped flow should emit the key's
        // value and then null for the missing key.
        Flow upstream = FlowKt.asFlow(List.of(prefs, new MutablePreferences()));
        String[] keys = {"b", "i", "l", "s"};
        Object[] values = {true, 7, 8L, "x"};
        // The kind index pairs with keys and values: for example kind 1 reads "i" and expects [7,
        // null], and kind 3 reads "s" and expects ["x", null].
        for (int kind = 0; kind < 4; kind++) {
            List got = collect(new PreferencesFlow(upstream, new Preferences.Key<>(keys[kind]), kind));
            assertEquals("kind " + kind, Arrays.asList(values[kind], null), got);
        }
        // Kind 1 applied to the string under "s" fails, so the kind fixes the type the value is
        // cast to.
        assertThrows(ClassCastException.class, () -> collect(new PreferencesFlow(upstream, new Preferences.Key<>("s"), 1)));
        // The factory's number comes through as the codec's kind.
        assertEquals(0, ((ValueCodec) new InstanceFactory(0).invoke()).kind);
        assertEquals(1, ((ValueCodec) new InstanceFactory(1).invoke()).kind);
    }

    @Test
    public void whitelistStreamReadsStringListsOnly() throws Exception {
        ArrayList<String> strings = new ArrayList<>(List.of("a", "b"));
        assertEquals(strings, readBack(strings));
        // ArrayList itself passes, yet a list holding an Integer is refused, so element classes
        // are checked too.
        assertThrows(ClassNotFoundException.class, () -> readBack(new Date(0)));
        assertThrows(ClassNotFoundException.class, () -> readBack(new ArrayList<>(List.of(1))));
    }

    @Test
    public void presenterCallbacksCloseRootAndForward() {
        List<Object> seen = new ArrayList<>();
        ActionPresenter presenter = new ActionPresenter();
        presenter.menu = new MenuModel();
        BlufiCallbackHandler handler = new BlufiCallbackHandler(presenter);
        MenuModel root = new MenuModel();
        // sub sits two levels below root, so the handler has to walk up through both parents to
        // reach it.
        SubMenuModel sub = new SubMenuModel(new SubMenuModel(root, new MenuItemModel()), new MenuItemModel());
        presenter.callback = new MenuPresenterCallback() {
            public void onCloseMenu(MenuModel m, boolean all) { seen.add(List.of(m, all)); }
            public boolean onOpenSubMenu(MenuModel m) { seen.add(m); return true; }
        };
        // Closing from a nested submenu closes the root with false, not the true that was passed,
        // while the presenter's callback still receives sub and true unchanged.
        handler.onCloseMenu(sub, true);
        assertEquals(false, root.closedAll);
        // For the presenter's own menu, closedAll stays null: the close is only forwarded, not
        // applied.
        handler.onCloseMenu(presenter.menu, false);
        assertNull(presenter.menu.closedAll);
        assertTrue(handler.onOpenSubMenu(sub));
        // The presenter's root menu is refused with false and never reaches the callback, which is
        // why sub appears only once in seen.
        assertFalse(handler.onOpenSubMenu(presenter.menu));
        assertEquals(List.of(List.of(sub, true), List.of(presenter.menu, false), sub), seen);
    }

    @Test
    public void menuItemSelectedGoesThroughToolbarChain() {
        List<Object> seen = new ArrayList<>();
        MenuItem item = new RoboMenuItem(5);
        ActionMenuView view = new ActionMenuView();
        BlufiCallbackHandler handler = new BlufiCallbackHandler(view);
        // With no item-click listener on the view, the item is not handled.
        assertFalse(handler.onMenuItemSelected(null, item));
        Toolbar toolbar = new Toolbar();
        view.A = new ToolbarMenuClickListener(toolbar);
        // A listener whose toolbar has no Q_3 still yields false.
        assertFalse(handler.onMenuItemSelected(null, item));
        // The proxy records the method name and its first two arguments, and returns the result of
        // add, which is true.
        Window.Callback window = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Window.Callback.class}, (p, m, a) -> seen.add(List.of(m.getName(), a[0], a[1])));
        // The chain runs Q_3, then the action bar, then the wrapper, then the window callback,
        // which gets feature id 0 and the item.
        toolbar.Q_3 = new ToolbarMenuCallback(new ToolbarMenuCallback.ActionBar(new ToolbarMenuCallback.CallbackWrapper(window)));
        assertTrue(handler.onMenuItemSelected(null, item));
        assertEquals(List.of(List.of("onMenuItemSelected", 0, item)), seen);
        // A menu provider that claims id 5 takes the item first, so the window callback is not
        // called again.
        toolbar.O.providers.add(i -> i.getItemId() == 5);
        assertTrue(handler.onMenuItemSelected(null, item));
        assertEquals(1, seen.size());
    }

    @Test
    public void hoverSchedulesNextMenuActionAndExitCancelsIt() throws Exception {
        CascadingPopup popup = new CascadingPopup();
        MenuModel first = new MenuModel(), second = new MenuModel();
        popup.showingMenus.add(new ShowingMenu(first));
        popup.showingMenus.add(new ShowingMenu(second));
        BlufiCallbackHandler handler = new BlufiCallbackHandler(popup);
        MenuItemModel item = new MenuItemModel();
        MenuModel hidden = new MenuModel();
        // Hovering over a menu that is not showing schedules nothing.
        handler.onItemHoverEnter(hidden, item);
        assertFalse(popup.hoverHandler.hasMessages(0, hidden));
        handler.onItemHoverEnter(first, item);
        assertTrue(popup.hoverHandler.hasMessages(0, first));
        // Exit removes the pending message, so idling a full second performs nothing.
        handler.onItemHoverExit(first, item);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(first.performedItems.isEmpty());
        handler.onItemHoverEnter(second, item);
        // Hovering first replaces second's pending action. The delay is 200 ms: after 199 ms
        // nothing has run, and one more millisecond closes second, which follows first, with false
        // and performs the item on first only.
        handler.onItemHoverEnter(first, item);
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertNull(second.closedAll);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(false, second.closedAll);
        assertEquals(List.of(item), first.performedItems);
        assertTrue(second.performedItems.isEmpty());
    }

    @Test
    public void collectForwardsEveryValue() throws Exception {
        // Values of mixed types pass through unchanged and in order.
        assertEquals(List.of("a", 2), collect(new BlufiCallbackHandler(FlowKt.asFlow(List.of("a", 2)))));
    }
}
