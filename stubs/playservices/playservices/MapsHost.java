package playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzca;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google's map host: the maps renderer that Google Play services loads into the app,
 * which Robolectric lacks. It takes the place of play-services-maps' loader of that renderer
 * (internal.zzca, the "creator" of 18.0.x), so that SupportMapFragment, MapsInitializer,
 * CameraUpdateFactory and BitmapDescriptorFactory run for real on a plain map that draws nothing:
 * it keeps the markers added to it, the camera, the listeners and the open info window, hands
 * itself to getMapAsync's callback on the main thread as the host does, and reports the camera
 * idle after each move. A user's taps on a marker or its info window go through {@link StandInMap}.
 * Named in robolectric.properties; the obfuscated names are those of play-services-maps 18.0.2.
 */
@Implements(zzca.class)
public class MapsHost {
    private static StandInMap sLastMap;

    @Implementation
    public static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return proxy(zzf.class, (p, method, args) -> {
            switch (method.getName()) {
                case "zzd": // the renderer loaded: LEGACY
                    return 1;
                case "zze": // the camera-update factory: an update is the camera position it asks for
                    return proxy(ICameraUpdateFactoryDelegate.class, (q, m, a) -> {
                        if (!m.getName().equals("newCameraPosition")) {
                            throw new UnsupportedOperationException(m.getName());
                        }
                        return ObjectWrapper.wrap(a[0]);
                    });
                case "zzj": // the bitmap-descriptor factory: a descriptor is what it was made from
                    return proxy(zzi.class, (q, m, a) -> ObjectWrapper.wrap(a == null ? m.getName() : a[0]));
                case "zzf": // a map fragment's delegate
                    return fragment();
                default: // logging
                    return null;
            }
        });
    }

    /** The map the host handed out last. */
    public static StandInMap map() {
        return sLastMap;
    }

    @Resetter
    public static void reset() {
        sLastMap = null;
    }

    private static IMapFragmentDelegate fragment() {
        final StandInMap map = new StandInMap();
        sLastMap = map;
        return proxy(IMapFragmentDelegate.class, (p, method, args) -> {
            switch (method.getName()) {
                case "onCreateView":
                    return ObjectWrapper.wrap(new FrameLayout(((android.view.LayoutInflater) ObjectWrapper
                            .unwrap((IObjectWrapper) args[0])).getContext()));
                case "getMapAsync":
                    final zzar callback = (zzar) args[0];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            callback.zzb(map.mDelegate);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "getMap":
                    return map.mDelegate;
                case "isReady":
                    return true;
                default: // the fragment's lifecycle
                    return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return p == args[0];
                case "hashCode":
                    return System.identityHashCode(p);
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(p));
                default:
                    return handler.invoke(p, method, args);
            }
        });
    }

    /** The map: what the app and android-maps-utils put on it, and a user's taps. */
    public static class StandInMap {
        final IGoogleMapDelegate mDelegate = proxy(IGoogleMapDelegate.class, (p, method, args) -> call(method.getName(), args));
        private final List<Mark> mMarks = new ArrayList<>();
        private final Map<String, Object> mListeners = new HashMap<>();
        private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private boolean mMyLocation;
        private Mark mInfoWindowMark;
        private View mInfoWindow;

        private Object call(String name, Object[] args) throws android.os.RemoteException {
            switch (name) {
                case "addMarker":
                    final Mark mark = new Mark(this, (MarkerOptions) args[0]);
                    mMarks.add(mark);
                    return mark.mDelegate;
                case "clear":
                    mMarks.clear();
                    mInfoWindowMark = null;
                    return null;
                case "animateCamera":
                case "moveCamera":
                    mCamera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (mListeners.get("setOnCameraIdleListener") != null) {
                                ((zzp) mListeners.get("setOnCameraIdleListener")).zzb();
                            }
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "getCameraPosition":
                    return mCamera;
                case "getProjection": // the whole world is in view
                    return proxy(IProjectionDelegate.class, (q, m, a) -> new VisibleRegion(new LatLng(-85, -180),
                            new LatLng(-85, 180), new LatLng(85, -180), new LatLng(85, 180),
                            new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180))));
                case "setMyLocationEnabled":
                    mMyLocation = (Boolean) args[0];
                    return null;
                case "isMyLocationEnabled":
                    return mMyLocation;
                default:
                    if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) {
                        mListeners.put(name, args[0]);
                        return null;
                    }
                    if (name.startsWith("on")) { // the map view's lifecycle
                        return null;
                    }
                    throw new UnsupportedOperationException(name);
            }
        }

        /** The markers on the map now. */
        public List<Mark> markers() {
            return new ArrayList<>(mMarks);
        }

        public CameraPosition camera() {
            return mCamera;
        }

        public boolean myLocationEnabled() {
            return mMyLocation;
        }

        /** The marker titled {@code title}, or null. */
        public Mark marker(String title) {
            for (Mark mark : mMarks) {
                if (title.equals(mark.mTitle)) {
                    return mark;
                }
            }
            return null;
        }

        /**
         * A user taps the marker: the marker click listener hears of it, and unless it consumes
         * the tap the info window opens with the view the info window adapter gives (null: the
         * host's own window with title and snippet).
         */
        public View tap(Mark mark) throws android.os.RemoteException {
            final zzat click = (zzat) mListeners.get("setOnMarkerClickListener");
            if (click == null || !click.zzb(mark.mDelegate)) {
                showInfoWindow(mark);
            }
            return mInfoWindow;
        }

        /** A user taps the open info window. */
        public void tapInfoWindow() throws android.os.RemoteException {
            final zzad click = (zzad) mListeners.get("setOnInfoWindowClickListener");
            if (mInfoWindowMark != null && click != null) {
                click.zzb(mInfoWindowMark.mDelegate);
            }
        }

        private void showInfoWindow(Mark mark) throws android.os.RemoteException {
            final com.google.android.gms.maps.internal.zzi adapter =
                    (com.google.android.gms.maps.internal.zzi) mListeners.get("setInfoWindowAdapter");
            mInfoWindowMark = mark;
            mInfoWindow = null;
            if (adapter != null) {
                mInfoWindow = (View) ObjectWrapper.unwrap(adapter.zzb(mark.mDelegate));
                if (mInfoWindow == null) {
                    mInfoWindow = (View) ObjectWrapper.unwrap(adapter.zzc(mark.mDelegate));
                }
            }
        }
    }

    /** A marker on the stand-in map. */
    public static class Mark {
        final zzx mDelegate;
        private LatLng mPosition;
        private String mTitle;
        private String mSnippet;
        private Object mIcon;
        private boolean mVisible;
        private IObjectWrapper mTag;

        Mark(StandInMap map, MarkerOptions options) {
            mPosition = options.getPosition();
            mTitle = options.getTitle();
            mSnippet = options.getSnippet();
            mIcon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zza());
            mVisible = options.isVisible();
            mDelegate = proxy(zzx.class, (p, method, a) -> {
                switch (method.getName()) { // the names Marker calls, in its order
                    case "zzg": return System.identityHashCode(this);
                    case "zzh": return mTag;
                    case "zzi": return mPosition;
                    case "zzj": return "m" + System.identityHashCode(this);
                    case "zzk": return mSnippet;
                    case "zzl": return mTitle;
                    case "zzm": map.mInfoWindowMark = map.mInfoWindowMark == this ? null : map.mInfoWindowMark; return null;
                    case "zzn": map.mMarks.remove(this); return null;
                    case "zzs": mIcon = ObjectWrapper.unwrap((IObjectWrapper) a[0]); return null;
                    case "zzu": mPosition = (LatLng) a[0]; return null;
                    case "zzw": mSnippet = (String) a[0]; return null;
                    case "zzx": mTag = (IObjectWrapper) a[0]; return null;
                    case "zzy": mTitle = (String) a[0]; return null;
                    case "zzz": mVisible = (Boolean) a[0]; return null;
                    case "zzB": map.showInfoWindow(this); return null;
                    case "zzC": return a[0] == p;
                    case "zzF": return map.mInfoWindowMark == this;
                    case "zzG": return mVisible;
                    default: // alpha, anchor, rotation, z-index, flat, draggable: not drawn here
                        if (method.getReturnType() == void.class) {
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                }
            });
        }

        public String title() {
            return mTitle;
        }

        public String snippet() {
            return mSnippet;
        }

        public LatLng position() {
            return mPosition;
        }

        /** What the icon was made from: a drawable id, a bitmap. */
        public Object icon() {
            return mIcon;
        }

        public boolean visible() {
            return mVisible;
        }
    }
}
