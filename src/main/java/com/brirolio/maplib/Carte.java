/*
 * Drives a Google Maps view held entirely in static state: which map source is shown (Google map
 * types, downloaded raster tiles, or PNG images cut into tiles), the camera, the track lines and
 * waypoint markers, the compass and the scale bar. The expected order is init, then initviews and
 * initcompass, then initmap; if no view exists yet, initmap stores its callback and runs the
 * map-creation Runnable, and ready later finishes the setup and runs that callback. gotopoint
 * records a code in initmap that loaded reads once the map has loaded. The camera listeners
 * (camerastarted, cameramove, cameraidle) share the moveon flag, and touch handlers update
 * lastusertouch for nointeract.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.misclib.Compass;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.brirolio.misclib.MiscPermission;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Carte {
	public static View mainview;

	protected static Activity activity;
	public static Marker[] mapmarker;
	public static Marker[] mapmarkerback;
	public static Marker[] mapmarkertrace;
	public static GoogleMap gmap;
	/**
	 * Callback stored by initmap while the view does not exist yet; ready runs it at the end, so
	 * the pending work resumes once the map is ready.
	 */
	private static Runnable initmapcallback = null;
	public static MapFragment mapFragment;
	protected static Polyline[] mapdir;
	protected static Polyline[] mapdirback;
	protected static Polyline selectedpolyline;
	public static float zoom;
	public static double lat = 0.0;
	public static double lng = 0.0;
	public static CameraPosition campos;
	/**
	 * Step code for loaded: gotopoint stores its iCarte argument here. 2 captures the camera and
	 * redraws traces, 3 flies to the start position, and any other value does nothing.
	 */
	public static int initmap;
	public static TileOverlay tileOverlay;
    public static int[] mapx = null;
	protected static int[] mapy;
	protected static int[] mapz;

	private static FrameLayout flscale;
	public static ScaleBar scalebar;
	public static Compass compass;
	public static boolean compasson;
	public static boolean gothere;

	/**
	 * Volatile because the tile thread in tileProviderSpecial reads it; non-null means zooms, xs
	 * and ys are already filled for the same images.
	 */
	private static volatile Bitmap[] picts = null;
	private static int[] zooms;
	private static int[] xs;
	private static int[] ys;
	public static String[] mapOverlay;

	private static Location oldlocation; // ancien point recu GPS
	public static float distanceparcourue; // en mètres

	private static TextView tvcredits;

	private static FrameLayout flcompass;
	public static FrameLayout flmenu;

	public static boolean withfiltre;
	public static boolean zoomon;
	public static float zoommax;
	public static boolean drawmarkers; // pour savoir si on doit dessiner les Waypoints
	/**
	 * Runnable given to init; initmap runs it when mainview is still null.
	 */
	private static Runnable initGMaps;
	public static String ignkey;
	public static final double LAT_CENTRE = 46.7;
	public static final double LNG_CENTRE = 2.5;

	/**
	 * Tilt in degrees used when the compass is switched on.
	 */
	private static final float TILTINGBASE = 50f;
	/**
	 * True between a gesture or API animation start and the next idle; while it is set, compass
	 * updates are skipped and cameramove keeps campos current.
	 */
	public static boolean moveon = false;
	public static String[] fondcarte = new String[] {"Aucun",
													 "Google",
													 "Google terrain",
													 "Satellite",
													 "OpenStreetMap",
													 "OpenCycleMap",
													 "OpenTopoMap"};
	public static final int MODE_NORMAL = 0;
	public static final int MODE_TERRAIN = 1;
	public static final int MODE_SATELLITE = 2;
	public static final int MODE_OSM = 3;
	public static final int MODE_OCM = 4;
	public static final int MODE_OTM = 5;
	public static final int MODE_IGN = 6;
	public static final int MODE_SPECIAL = 10; // cartes spécifiques découpées en tuiles png

	/**
	 * One of the MODE_ constants; init sets it to MODE_TERRAIN, and initmode can override it from
	 * the cached tile names.
	 */
	public static int mode_carte;
	/**
	 * Camera moves starting within 3000 ms after this time are not flagged as moves (see
	 * camerastarted); 0 disables the check.
	 */
	public static long startquiettime;
	/**
	 * Time of the last user touch or camera gesture, in milliseconds, used by nointeract.
	 */
	public static long lastusertouch;
	private static final long DELAY_ACT = 10000; // 10 secondes

	/**
	 * Resets every map handle and overlay to null and restores defaults, so a new activity starts
	 * without markers, lines or a camera position left over from the previous one.
	 */
	public static void init(Activity act, Runnable initfunc) {
		activity = act;
		initGMaps = initfunc;
		scalebar = null;
		campos = null;
		mapdir = null;
		mapdirback = null;
		selectedpolyline = null;
		mapmarker = null;
		mapmarkerback = null;
		mapmarkertrace = null;
		gmap = null;
		mainview = null;
		mapFragment = null;
		tileOverlay = null;
		mapx = null;
		mode_carte = MODE_TERRAIN;
		zoomon = true;
		withfiltre = false;
		lat = 0.0;
		lng = 0.0;
		picts = null;
		moveon = false;
	}  // init

	public static void initviews(final FrameLayout flscale0,
								 final TextView tvcredits0,
								 final FrameLayout flcompass0,
								 final FrameLayout flmenu0) {
		flscale = flscale0;
		tvcredits = tvcredits0;
		flcompass = flcompass0;
		flmenu = flmenu0;
	}

	/**
	 * The compass starts off; the listener ignores azimuth updates unless a track is walked or
	 * edited, the compass button is on, and no camera move is in progress.
	 */
	public static void initcompass() {
		compasson = false;
		compass = new Compass(activity);
		compass.setListener(new Compass.CompassListener() {
			public void onNewAzimuth(float azimuth) {
				if ((GPX.status != GPX.STATE_WALK) && (GPX.status != GPX.STATE_EDIT)) return;
				if (!compasson || moveon) return;

				// Passing 100f as the tilt tells updateCamera to keep the current tilt and change
				// only the bearing; the icon is then rotated by the opposite angle so it keeps
				// pointing north.
				updateCamera(azimuth, 100f);
				((ImageView) flcompass.getChildAt(0)).setRotation(-azimuth);
			}
		});
	}

	/**
	 * A null location resets the counter. Steps under 8 m are dropped without moving the reference
	 * point, so slow drift still counts once it passes 8 m: points 5 m and then 9 m from the last
	 * accepted one add 9 m on the second fix.
	 */
	public static void updatedistanceparcourue(final Location location) {
		if (location == null) {
			oldlocation = null;
			distanceparcourue = 0.0f;
			return;
		}
		if (oldlocation != null) {
			float dist = location.distanceTo(oldlocation);
			if (dist < 8.0f) return;
			distanceparcourue = distanceparcourue + dist;
		}
		oldlocation = location;
	} // updatedistanceparcourue


	public static boolean ismaploaded() {return mapFragment != null;} // ismaploaded

	/**
	 * Markers without a tag are skipped; tagged ones are redrawn through GPX so their icon follows
	 * the new zoom.
	 */
	public static void redrawscale() {
		if (scalebar != null) scalebar.invalidate();
		if (mapmarker == null) return;
		for (int i = 0; i < mapmarker.length; i++) {
			if ((mapmarker[i] == null) || (mapmarker[i].getTag() == null)) continue;
			GPX.gpx.drawwithzoom(mapmarker[i], null);
		}
	}

	public static void showmapaccessories() {
		flscale.setVisibility(View.VISIBLE);
		tvcredits.setVisibility(View.VISIBLE);
		flcompass.setVisibility(View.VISIBLE);
		if (flmenu != null) flmenu.setVisibility(View.INVISIBLE);
	}

	public static void showmapmenu() {
		if (flmenu != null) flmenu.setVisibility(View.VISIBLE);
	}

	public static void hidemapaccessories() {
		flscale.setVisibility(View.INVISIBLE);
		tvcredits.setVisibility(View.INVISIBLE);
		flcompass.setVisibility(View.INVISIBLE);
		compasson = false;
		if (flmenu != null) flmenu.setVisibility(View.INVISIBLE);
	}

	/**
	 * If the view is not built yet, only stores the callback and starts map creation, and ready
	 * calls back here with null. Otherwise it builds the scale bar once, picks the mode, sets the
	 * credit line, rebuilds the tile overlay for the mode's base map type, and applies style and
	 * UI settings before running initmapfunc.
	 */
	public static void initmap(final Runnable initmapfunc) {
		// on initialise la carte
		if (Carte.mainview == null) {
			initmapcallback = initmapfunc;
			initGMaps.run();
			return;
		}

		if ((scalebar == null) && (flscale != null)) {
			flscale.removeAllViews();
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
			scalebar = new ScaleBar(activity, gmap);
			scalebar.setLayoutParams(lp2);
			flscale.addView(scalebar);
		}
		// Must run before the switches below, because the cached tiles on disk can change
		// mode_carte.
		initmode();
		switch(mode_carte) {
			case MODE_OSM: tvcredits.setText("Data carto. OpenStreetMap"); break;
			case MODE_OCM: tvcredits.setText("Data carto. OpenCycleMap"); break;
			case MODE_OTM: tvcredits.setText("Data carto. OpenTopoMap"); break;
			case MODE_IGN: tvcredits.setText("Data carto. IGN"); break;
			default: tvcredits.setText(""); break;
		}
		switch(mode_carte) {
			case MODE_NORMAL:
				// vue google maps standard
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				addOverlay();
				break;
			case MODE_SATELLITE:
				// vue satellite
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				addOverlay();
				break;
			case MODE_TERRAIN:
				// vue relief
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				addOverlay();
				break;
			case MODE_OSM:
			case MODE_OCM:
			case MODE_OTM:
			case MODE_IGN:
				// cartes en tuiles
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_NONE);
				addOverlay();
				break;
			case MODE_SPECIAL:
				// cartes spécifiques
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				addOverlay();
				break;
			default:
				removeOverlay();
				gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				addOverlay();
				break;
		}
		if ((mode_carte == MODE_OSM) || (mode_carte == MODE_OCM) || (mode_carte == MODE_OTM) || (mode_carte == MODE_IGN)) {
			// Tiled sources draw over a MAP_TYPE_NONE base, and this style hides points of
			// interest and roads; the other modes show them again.
			gmap.setMapStyle(new MapStyleOptions("[{\"featureType\":\"poi\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"road\",\"stylers\":[{\"visibility\":\"off\"}]}]"));
		} else {
			gmap.setMapStyle(new MapStyleOptions("[{\"featureType\":\"poi\",\"stylers\":[{\"visibility\":\"on\"}]},{\"featureType\":\"road\",\"stylers\":[{\"visibility\":\"on\"}]}]"));
		}
		gmap.getUiSettings().setZoomControlsEnabled(zoomon);
		gmap.getUiSettings().setCompassEnabled(false);
		gmap.getUiSettings().setRotateGesturesEnabled(false);
		gmap.getUiSettings().setMapToolbarEnabled(false);
		gmap.setContentDescription("RandoSmart");

		if (initmapfunc != null) initmapfunc.run(); // on poursuit ce qui était en attente
	} // initmap

	/**
	 * The fifth character of the first file name in tiles is the mode letter written by tilefile:
	 * a name like tiles14#8300#5600.png gives "s" and so MODE_OSM. An unknown letter, or a missing
	 * or empty folder, leaves the mode unchanged.
	 */
	private static void initmode() {
		// on choisit le mode selon le type des fichiers présents dans tiles
		File dirfile;
		dirfile = Misc.givefile("tiles");
		if (!dirfile.exists() || !dirfile.isDirectory()) return;
		File[] files = dirfile.listFiles();
		if ((files == null) || (files.length <= 0)) return;
		String nom = files[0].getName();
		String type = nom.substring(4,5);
		if (type.compareTo("s") == 0) mode_carte = MODE_OSM;
		if (type.compareTo("c") == 0) mode_carte = MODE_OCM;
		if (type.compareTo("t") == 0) mode_carte = MODE_OTM;
		if (type.compareTo("n") == 0) mode_carte = MODE_NORMAL;
		if (type.compareTo("r") == 0) mode_carte = MODE_TERRAIN;
		if (type.compareTo("p") == 0) mode_carte = MODE_SATELLITE;
		if (type.compareTo("i") == 0) mode_carte = MODE_IGN;
	} // initmode

	/**
	 * Switches to the image-overlay mode: the base map is hidden, the overlay is rebuilt with
	 * tileProviderSpecial, and the images named in overlay are loaded.
	 */
	public static void setspecialmode(final String[] overlay) {
		mode_carte = MODE_SPECIAL;
		removeOverlay();
		gmap.setMapType(GoogleMap.MAP_TYPE_NONE);
		addOverlay();

		mapOverlay = overlay;
		loadspecialmode();
	} // setspecialmode

	private static void loadspecialmode() {
		int i;

		// The images are loaded once; picts is cleared only by init, so a later call with other
		// names keeps the first set.
		if (picts != null) return;

		// picts is set last, once every array is filled, because the tile thread reads them
		// as soon as picts is not null.
		Bitmap[] pictsread = new Bitmap[mapOverlay.length];
		zooms = new int[mapOverlay.length];
		xs = new int[mapOverlay.length];
		ys = new int[mapOverlay.length];
		for (i = 0; i < mapOverlay.length; i++) {
			String nom0 = mapOverlay[i];
			// Each name holds zoom, x and y between a 3-character prefix and the extension:
			// abc15#100#200.png is cut to 15#100#200 and split into zoom 15 and tile origin x 100,
			// y 200.
			int pos0 = nom0.indexOf(".");
			nom0 = nom0.substring(0, pos0);
			nom0 = nom0.substring(3);
			String[] params = nom0.split("#");
			zooms[i] = Misc.strtoint(params[0]);
			xs[i] = Misc.strtoint(params[1]);
			ys[i] = Misc.strtoint(params[2]);
			pictsread[i] = Misc.loadbitmap(Misc.givefile(mapOverlay[i]));
		}
		picts = pictsread;
	} // loadspecialmode

	/**
	 * Sets the zoom range and camera bounds. Unrestricted use allows zoom 0 to 22 (25 minus 3)
	 * with no bounds. Restricted use locks the camera to the track box and takes the minimum zoom
	 * from the track's optimal zoom, then lowers it and sets the maximum from the cached tiles
	 * when from_tiles is set.
	 */
	public static void restrictedmode(final boolean from_tiles, final boolean patch_otm) {
		zoommax = 25;

		if (gmap == null) return;

		if (patch_otm || from_tiles) {
			// la carte est limitée à la trace
			int zoommintiles;
			// Starts at the track's optimal zoom and can only go down while the cached tiles are
			// scanned.
			zoommintiles = (int) GPX.gpx.optim.optizoom;
			LatLngBounds limitesmap = new LatLngBounds(GPX.gpx.optim.getminlatlng(), GPX.gpx.optim.getmaxlatlng());
			gmap.setLatLngBoundsForCameraTarget(limitesmap);
			if ((mode_carte == MODE_OCM) || (mode_carte == MODE_OSM) || (mode_carte == MODE_OTM) || (mode_carte == MODE_SATELLITE)) {
				tileOverlay.clearTileCache();
			}
			// on va scruter les tuiles dans le repertoire
			File dirfile;
			dirfile = Misc.givedir("/tiles");
			File[] files = dirfile.listFiles();
			int index;
			if ((files != null) && (files.length > 0) && (from_tiles)) {
				// Starts at 6 and is raised to the highest zoom found among the cached PNG tiles.
				zoommax = 6;
				for (index = 0; index < files.length; index++) {
					if (!files[index].isFile()) continue;
					String nom = files[index].getName();
					if (!nom.endsWith(".png")) continue;
					int pos1 = nom.indexOf("#");
					if (pos1 < 0) continue;
					// The zoom sits between the mode letter at index 4 and the first '#':
					// tiles14#8300#5600.png gives 14.
					if (Integer.valueOf(nom.substring(5, pos1)) > zoommax)
						zoommax = Integer.valueOf(nom.substring(5, pos1));
					if (Integer.valueOf(nom.substring(5, pos1)) < zoommintiles)
						zoommintiles = Integer.valueOf(nom.substring(5, pos1));
				}
				// If the lowest and highest cached zooms match (for instance every tile at 15),
				// the cache is not used as a range; the track zoom and 19 are used instead.
				if (zoommintiles == (int)zoommax) {
					zoommintiles = (int) GPX.gpx.optim.optizoom;
					zoommax = 19;
				}
			} else {
				zoommax = 19;
			}
			// Caps the maximum zoom for each tile server: OSM 18, OpenTopoMap and OpenCycleMap 17.
			if ((mode_carte == MODE_OSM) && (zoommax > 18)) zoommax = 18;
			if ((mode_carte == MODE_OTM) && (zoommax > 17)) zoommax = 17;
			if ((mode_carte == MODE_OCM) && (zoommax > 17)) zoommax = 17;
			// The preferences are applied only for a minimum zoom of 18 or less that does not
			// exceed the maximum; otherwise the previous preferences stay.
			if ((zoommintiles <= 18) && (zoommintiles <= zoommax)) {
				gmap.setMaxZoomPreference(zoommax);
				gmap.setMinZoomPreference(zoommintiles);
			}
		} else {
			gmap.setMaxZoomPreference(zoommax - 3);
			gmap.setMinZoomPreference(0.0f);
			gmap.setLatLngBoundsForCameraTarget(null);

			if (tileOverlay != null) tileOverlay.clearTileCache();
		}
	} // restrictedmode

	/**
	 * Reuses a MapFragment already in the container, so repeated calls do not stack fragments;
	 * otherwise it puts a new one there.
	 */
	public static void createMapFragment(final int containerid0) {
		// on rajoute un map fragment dans le fragment
		mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(containerid0);
		if (mapFragment != null) return;
		FragmentManager fm = activity.getFragmentManager();
		mapFragment = MapFragment.newInstance();
		fm.beginTransaction().replace(containerid0, mapFragment).commit();
	} // createMapFragment

	/**
	 * With all false, only the extra trace markers are removed; the track lines and waypoint
	 * markers stay.
	 */
	public static void freetrace(final boolean all) {
		if (all) {
		// on vide d'abord la trace
			if (mapdir != null) {
				for (int i = 0; i < mapdir.length; i++) {
					if (mapdir[i] != null) mapdir[i].remove();
				}
				mapdir = null;
			}
		// on vide les mapmarkers
			if (mapmarker != null) {
				for (int i = 0; i < mapmarker.length; i++) {
					if (mapmarker[i] != null) mapmarker[i].remove();
				}
				mapmarker = null;
			}
		}
		if (mapmarkertrace != null) {
			for (int i = 0; i < mapmarkertrace.length; i++) {
				if (mapmarkertrace[i] != null) mapmarkertrace[i].remove();
			}
			mapmarkertrace = null;
		}
	} // freetrace

	/**
	 * Returns the index of the polyline in mapdir, which is also the value stored in
	 * GPX.gpx.selectedline, or -1 if it is not one of the track lines.
	 */
	public static int findpolyline(final Polyline polyline) {
		// remonte le numero de la ligne
		if (mapdir == null) return -1;
		for (int i = 0; i < mapdir.length; i++) {
			if ((mapdir[i] != null) && (mapdir[i].equals(polyline))) return i;
		}
		return -1;
	} // findpolyline


	/**
	 * A full reset removes and redraws the lines; a partial one removes only the trace markers.
	 * The waypoint markers are drawn again only while drawmarkers is set.
	 */
	public static void resettrace(final boolean all) {
		if (all) {
			freetrace(true);
			GPX.gpx.drawtraces(true, withfiltre);
		} else {
			freetrace(false);
		}
		if (!drawmarkers) return;
		GPX.gpx.drawmarkers();
	} // resettrace

	/**
	 * Without a view, the map is created once permissions are handled: the tile cache is cleared,
	 * the camera is locked to the track, the traces are redrawn and the camera goes to the track's
	 * optimal point. With a view, only the traces are redrawn.
	 */
	public static void resetgametrace() {
		if (mainview == null) {
			MiscPermission.initcallback(() -> initmap(new Runnable() {
				public void run() {
					// on vide le cache des tuiles
					if (tileOverlay != null) {
						tileOverlay.clearTileCache();
					}
					// on verrouille la carte à la trace
					Carte.restrictedmode(true, true);
					Carte.resettrace(true);
					Carte.gotopoint(GPX.gpx.optim.optilat, GPX.gpx.optim.optilon, GPX.gpx.optim.optizoom, 0, 2);
				}
			}));
			Misc.miscpermission.checkGPS(); // on lance la géoloc
			return;
		}
		resettrace(true);
	} // resetgametrace

	/**
	 * Saves the current camera target and zoom into lat, lng and zoom so restorepoint can return
	 * there; does nothing if no camera position was captured.
	 */
	public static void memopoint() {
		if (campos == null) return;
		lat = campos.target.latitude;
		lng = campos.target.longitude;
		zoom = campos.zoom;
	} // memopoint

	public static void restorepoint() {
		gotopoint(lat, lng, zoom, 0, 2);
		resettrace(true);
	}

	/**
	 * The lat and lng parameters hide the static fields of the same names. A duration of 0 moves
	 * at once; otherwise the camera animates over that many milliseconds.
	 */
	public static void gotopoint(final double lat, final double lng, final float zoom, final int duree, final int iCarte) {
		LatLng pos1;

		// on va au point
		pos1 = new LatLng(lat, lng);
		if (duree != 0) {
			gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos1, zoom),
				duree,
				null);
		} else {
			gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, zoom));
		}
		// Sets the step that loaded will run once the map has loaded.
		Carte.initmap = iCarte;
	} // gotopoint


	/**
	 * Adds an overlay only when none exists, so callers remove the old one first (removeOverlay
	 * then addOverlay) to change the provider.
	 */
	public static void addOverlay() {
		if ((tileOverlay == null) && (mode_carte == MODE_SPECIAL)) {
			tileOverlay = gmap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderSpecial));
			return;
		}
		if (tileOverlay != null) return;
		// Other modes get no overlay, and tileProvider only returns URLs for the OSM, OCM, OTM and
		// IGN modes.
		if ((mode_carte == MODE_OCM) || (mode_carte == MODE_OSM) || (mode_carte == MODE_OTM) || (mode_carte == MODE_SATELLITE) || (mode_carte == MODE_IGN)) {
			tileOverlay = gmap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
			tileOverlay.clearTileCache();
		}
	} // addOverlay

	public static void removeOverlay() {
		// Remove overlay
		if (tileOverlay != null) tileOverlay.remove();
		tileOverlay = null;
	} // removeOverlay

	// pour le mode spécial
	public static TileProvider tileProviderSpecial = new TileProvider() {
		// With no overlay list, it serves tile files named by zoom, x and y from the tiles folder.
		// Otherwise it crops 256-pixel tiles from the image whose zoom matches, and one level off
		// it uses 512-pixel crops (zoom one lower) or 128-pixel crops (zoom one higher).
		@Override
		public Tile getTile(int x, int y, int zoom) {
			String fileout0;

			// The file name here has no mode letter, unlike the names produced by tilefile.
			if (mapOverlay == null) {
				fileout0 = "tiles/tile" + String.format("%d#%d#%d", zoom, x, y) + ".png";
				byte[] imgb = Misc.lirefichierbinaire(Misc.givefile(fileout0));
				if (imgb != null) return new Tile(256, 256, imgb);
				return NO_TILE;
			}
			// Until loadspecialmode publishes the images, no tiles are returned.
			if (picts == null) return NO_TILE;
			int i;
			boolean niveaudessous = false;
			boolean niveaudessus = false;
			for (i = 0; i < zooms.length; i++) {
				if (zoom == zooms[i]) break;
			}
			// The neighbouring-level search stops at the first image one level above or below, in
			// list order.
			if (i >= zooms.length) {
				// pas d'image à ce zoom : on cherche une image au niveau voisin
				for (i = 0; i < zooms.length; i++) {
					if (zoom == (zooms[i] - 1)) {
						niveaudessous = true;
						break;
					}
					if (zoom == (zooms[i] + 1)) {
						niveaudessus = true;
						break;
					}
				}
			}

			if (i >= zooms.length) return NO_TILE;
			Bitmap pict;
			// Zoom one lower: each tile covers 2 by 2 image tiles, so the origin is halved. With
			// xs 100, x 51 gives x1 1 and a 512-pixel crop starting at pixel 512.
			if (niveaudessous) {
				int x1 = x - (xs[i] / 2);
				int y1 = y - (ys[i] / 2);
				if ((x1 < 0) || (y1 < 0)) return NO_TILE;
				pict = picts[i];
				if (pict == null) return NO_TILE;
				if (((x1 + 1) * 512) > pict.getWidth()) return NO_TILE;
				if (((y1 + 1) * 512) > pict.getHeight()) return NO_TILE;
				return tilecropped(pict, (x1 * 512), (y1 * 512), 512, 512);
			}
			// Zoom one higher: each tile is a quarter of an image tile, so the origin is doubled.
			// With xs 100, x 201 gives x1 1 and a 128-pixel crop starting at pixel 128.
			if (niveaudessus) {
				int x1 = x - (xs[i] * 2);
				int y1 = y - (ys[i] * 2);
				if ((x1 < 0) || (y1 < 0)) return NO_TILE;
				pict = picts[i];
				if (pict == null) return NO_TILE;
				if (((x1 + 1) * 128) > pict.getWidth()) return NO_TILE;
				if (((y1 + 1) * 128) > pict.getHeight()) return NO_TILE;
				return tilecropped(pict, (x1 * 128), (y1 * 128), 128, 128);
			}
			// Same zoom: the tile offset from the image origin times 256 gives the crop. With xs
			// 100 and ys 200, tile 102, 201 crops from pixel 512, 256; tiles beyond the image edge
			// get NO_TILE.
			x = x - xs[i];
			y = y - ys[i];
			if ((x < 0) || (y < 0)) return NO_TILE;
			pict = picts[i];
			if (pict == null) return NO_TILE;
			if (((x + 1) * 256) > pict.getWidth()) return NO_TILE;
			if (((y + 1) * 256) > pict.getHeight()) return NO_TILE;
			return tilecropped(pict, (x * 256), (y * 256), 256, 256);
		}
	}; // tileProviderSpecial

	/**
	 * Builds the download URL of one tile for the given source; z, x and y use the usual
	 * slippy-map tile scheme. Modes without a case return null.
	 */
	public static String tilelink(final int typecarte, final int z, final int x, final int y) {
		String linkout = null;
		switch (typecarte) {
			case MODE_NORMAL: linkout = "https://mt0.google.com/vt/lyrs=m&" + String.format("x=%d&y=%d&z=%d", x, y, z); break;
			case MODE_SATELLITE: linkout = "https://mt0.google.com/vt/lyrs=y&" + String.format("x=%d&y=%d&z=%d", x, y, z); break;
			case MODE_TERRAIN: linkout = "https://mt0.google.com/vt/lyrs=p&" + String.format("x=%d&y=%d&z=%d", x, y, z); break;
			case MODE_OSM: linkout = "https://a.tile.openstreetmap.de/" + String.format("%d/%d/%d", z, x, y) + ".png"; break;
			case MODE_OCM: linkout = "https://tile.thunderforest.com/cycle/" + String.format("%d/%d/%d", z, x, y) + ".png" + "?apikey=" + "YOUR_THUNDERFOREST_API_KEY"; break;
			case MODE_OTM: linkout = "https://tile.opentopomap.org/" + String.format("%d/%d/%d", z, x, y) + ".png"; break;
			case MODE_IGN:
				linkout = "https://wxs.ign.fr/" + ignkey + "/geoportail/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.FRANCERASTER&TILEMATRIXSET=PM&";
				linkout += String.format("TILEMATRIX=%d&TILECOL=%d&TILEROW=%d&STYLE=normal&FORMAT=image/jpeg", z, x, y);
				break;
		}
		return linkout;
	} // tilelink

	/**
	 * Gives the cache path of a tile. The path uses "tile", the mode letter, then z#x#y, which
	 * initmode and restrictedmode parse back. It depends on User.ispro(): non-pro users get the
	 * flat tiles folder, pro users a folder per source. IGN tiles end in .jpg, the rest in .png.
	 */
	public static String tilefile(final boolean pro, final int typecarte, final int z, final int x, final int y) {
		String rep = "";
		String fileout = "";
		String mode = "";
		switch (typecarte) {
			case MODE_NORMAL: rep = "gnm"; mode = "n"; break;
			case MODE_SATELLITE: rep = "gpm"; mode = "p"; break;
			case MODE_TERRAIN: rep = "grm"; mode = "r"; break;
			case MODE_OSM: rep = "osm"; mode = "s"; break;
			case MODE_OCM: rep = "ocm"; mode = "c"; break;
			case MODE_OTM: rep = "otm"; mode = "t"; break;
			case MODE_IGN: rep = "ign"; mode = "i"; break;
		}
		if (!User.ispro()) {
			if (typecarte == MODE_IGN) {
				fileout = "tiles/tile" + mode + String.format("%d#%d#%d", z, x, y) + ".jpg";
			} else {
				fileout = "tiles/tile" + mode + String.format("%d#%d#%d", z, x, y) + ".png";
			}
		} else {
			if (typecarte == MODE_IGN) {
				fileout = "allmytracks/tiles/" + rep + "/tile" + mode + String.format("%d#%d#%d", z, x, y) + ".jpg";
			} else {
				fileout = "allmytracks/tiles/" + rep + "/tile" + mode + String.format("%d#%d#%d", z, x, y) + ".png";
			}
		}
		return fileout;
	} // tilefile

	/**
	 * Serves the cached file when it exists; otherwise it returns the remote URL and, for pro
	 * users, also queues a download into the cache path so the next request finds it. Modes other
	 * than OSM, OCM, OTM and IGN return null, so no tile is drawn.
	 */
	public static TileProvider tileProvider = new UrlTileProvider(256, 256) {
		public URL getTileUrl(final int x1, final int y1, final int z1) {
			String urlString;
			String fileout0;

			if ((mode_carte == MODE_OSM) || (mode_carte == MODE_OCM) || (mode_carte == MODE_OTM) || (mode_carte == MODE_IGN)) {
				urlString = tilelink(mode_carte, z1, x1, y1); // on renvoie un lien
				fileout0 = tilefile(false, mode_carte, z1, x1, y1);
			} else {
				return null;
			}
			File f = Misc.givefile(fileout0);
			if (!f.exists()) {
				if (User.ispro()) {
						Log.e("RS LOAD TILE", urlString + "  IN " + fileout0);
						HTTPManager.newcommand(false, urlString, fileout0, "GET", null, true, 0, new ParamRunnable(null) {
							@Override
							public void run() {
								if (param == null) return;
								Log.e("RS LOAD-ED TILE", fileout0);
								((HTTPCommand) param).set_free();
							}
						});
				}
				URL url1 = null;
				try {
					url1 = new URL(urlString);
				}
				catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
				return url1;
			} else {
				Log.e("RS EXIST TILE", fileout0);
				URL url2 = null;
				try {
					url2 = f.toURI().toURL();
				}
				catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
				return url2;
			}
		}
	}; // tileProvider

	/**
	 * Crops the region and encodes it as PNG into the bytes of a Tile of size w by h; a failed
	 * crop or encoding gives NO_TILE.
	 */
	private static Tile tilecropped(final Bitmap source, final int x, final int y, final int w, final int h) {
		Bitmap out;
		out = Bitmap.createBitmap(source, x, y, w, h);
		if (out == null) return TileProvider.NO_TILE;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// ByteArrayOutputStream ne necessite pas d'etre fermé
		if (out.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
			return new Tile(w, h, stream.toByteArray());
		} else {
			return TileProvider.NO_TILE;
		}
	} // tilecropped

	/**
	 * Loads the base marker image as a mutable bitmap so text can be drawn on it; size -1 keeps
	 * its size. Returns null if the asset cannot be read.
	 */
	private static Bitmap bmpmarker(final String info, final int size) {
		// sert a écrire dans le marker
		AssetManager assetManager = activity.getAssets();
		InputStream istr = null;
		Bitmap bmp = null;

		try {
			istr = assetManager.open("mk-base.png");
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inMutable = true;
			bmp = BitmapFactory.decodeStream(istr, null, bitmapFactoryOptions);
			istr.close();
			if (size != -1) bmp = Misc.resizebitmap(bmp, 50, size);
		} catch (IOException e) {}
		if (bmp == null) return null;
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		if (info != null) {
			// on ajoute le text à la bitmap
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setAntiAlias(true);
			paint.setTextSize(Misc.givesize(20));
			// A single character starts at 36% of the width, longer text at 22%, so short labels
			// look centred; the baseline is at half the height.
			if (info.length() < 2) canvas.drawText(info, 36 * w / 100, 50 * h / 100, paint);
			else canvas.drawText(info, 22 * w / 100, 50 * h / 100, paint);
		}
		return bmp;
	} // bmpmarker

	/**
	 * Scaling multiplies each side by scale and 0.38 before Misc.givesize: a 100-pixel wide icon
	 * at scale 1 becomes givesize(38).
	 */
	public static void markeronmap(final Marker marker0, final float scale, final String info0, final int size0) {
		// si scale vaut -1.0f, pas de changement d'échelle
		Bitmap bmp;
		bmp = bmpmarker(info0, size0);
		if (bmp == null) return;
		if (scale == -1.0f) {
			marker0.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
			return;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		BitmapDescriptor bmp0 = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp,
			Misc.givesize((int)(w * scale * 0.38f)), Misc.givesize((int)(h * scale * 0.38f)), false));
		marker0.setIcon(bmp0);
	} // markeronmap

	/**
	 * Returns only the first element filled by Location.distanceBetween, the distance in metres.
	 */
	public static float distance(final Waypoint pt1, final Waypoint pt2) {
		float[] dist = new float[3];
		Location.distanceBetween(pt1.latitude, pt1.longitude, pt2.latitude, pt2.longitude, dist);
		return dist[0];
	} // distance

	// on change la caméra
	private static void updateCamera(final float bearing, final float tilt) {
		// Uses the stored camera position when there is one, so successive compass updates build
		// on the last position set here.
		CameraPosition oldPos = campos;
		if (oldPos == null ) oldPos = gmap.getCameraPosition();

		CameraPosition pos;
		// With the compass on, a real tilt value enters the tilted compass view and hides the zoom
		// buttons; 100f changes only the bearing. With the compass off, the view returns to north,
		// flat, with zoom buttons as zoomon says.
		if (compasson) {
			if (tilt != 100f) {
				pos = CameraPosition.builder(oldPos).bearing(bearing).tilt(tilt).build();
				gmap.getUiSettings().setZoomControlsEnabled(false);
				gmap.getUiSettings().setMyLocationButtonEnabled(true);
			} else {
				pos = CameraPosition.builder(oldPos).bearing(bearing).build();
			}
		} else {
			pos = CameraPosition.builder(oldPos).bearing(0.0f).tilt(0f).build();
			gmap.getUiSettings().setZoomControlsEnabled(zoomon);
			gmap.getUiSettings().setMyLocationButtonEnabled(true);
		}
		gmap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		campos = pos;
	} // updateCamera

	/**
	 * Runs when the map is ready: it applies mode and settings, sets the zoom limits (locked to
	 * the track while walking), places the camera, wires the compass button, and finally runs the
	 * callback stored by the first initmap call.
	 */
	public static void ready() {
		initmap(null);

		if (GPX.status == GPX.STATE_WALK) restrictedmode(true, true);
		else restrictedmode(false, false);
		// vérifier si on a le point GPS
		double lat0, lng0;
		if (MiscLocation.givelastlocation() == null) {
			lat0 = LAT_CENTRE;
			lng0 = LNG_CENTRE;
		} else {
			lat0 = MiscLocation.givelastlocation().getLatitude();
			lng0 = MiscLocation.givelastlocation().getLongitude();
		}
		// gothere returns to the point saved by memopoint. Otherwise the camera starts wide at
		// zoom 4 on the last fix or the fixed centre, and step 3 in loaded then flies closer.
		if (gothere) {
			restorepoint();
			gothere = false;
		} else {
			gotopoint(lat0, lng0, 4, 0, 3);
		}
		// The button works only when a track is loaded, and it toggles between a flat north-up
		// view and the tilted compass view.
		flcompass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!GPX.gpx.hastrack()) return;
				if (compasson) {
					compasson = false;
					// force vue du nord
					updateCamera(0.0f, 0.0f);
					((ImageView) flcompass.getChildAt(0)).setImageResource(R.drawable.ic_compass_off);
					((ImageView) flcompass.getChildAt(0)).setRotation(0.0f);
				} else {
					compasson = true; // si tilt change c'est qu'on rentre en mode compass
					updateCamera(0.0f, TILTINGBASE);
					((ImageView) flcompass.getChildAt(0)).setImageResource(R.drawable.ic_compass);
					((ImageView) flcompass.getChildAt(0)).setRotation(0.0f);
				}
			}
		});
		if (initmapcallback != null) initmapcallback.run();
	} // ready

	/**
	 * True when more than 10 s (DELAY_ACT) have passed since the last touch.
	 */
	public static boolean nointeract() {
		return System.currentTimeMillis() - lastusertouch > DELAY_ACT; // inactif ?
	} // nointeract

	// actions de la map
	public static void loaded() {
		// Step 2 captures the camera and redraws any loaded track. Step 3 picks the track's
		// optimal view, or else the last fix or the centre at zoom 12, animates there over 1500
		// ms, and sets step 2 for the next load.
		switch (initmap) {
			case 2:
				campos = gmap.getCameraPosition();
				if (GPX.gpx.filename == null) return;
				resettrace(true);
				break;
			case 3:
				double lat1, lng1;
				float zoom1;
				if (MiscLocation.givelastlocation() == null) {
					lat1 = LAT_CENTRE;
					lng1 = LNG_CENTRE;
					zoom1 = 12;
				} else {
					lat1 = MiscLocation.givelastlocation().getLatitude();
					lng1 = MiscLocation.givelastlocation().getLongitude();
					zoom1 = 12;
				}
				if ((GPX.gpx.filename != null) && (GPX.gpx.optim != null)) {
					lat1 = GPX.gpx.optim.optilat;
					lng1 = GPX.gpx.optim.optilon;
					zoom1 = GPX.gpx.optim.optizoom;
				}
				gotopoint(lat1, lng1, zoom1, 1500, 2);
				break;
		}
	} // loaded

	/**
	 * While a game runs, taps are ignored unless Game.transparentcolor is set. A tap clears the
	 * line selection and redraws, through resetgametrace during a game.
	 */
	public static void click(final LatLng latlng) {
		if (GPX.game.isrunningall() && !Game.transparentcolor) return;
		lastusertouch = System.currentTimeMillis();
		Game.closepoiset();
		if (GPX.gpx.selectedline != -1) {
			GPX.gpx.selectedline = -1;
			if (!GPX.game.isrunningall()) {
				Common.clearcontainer(true);
				Common.drawmenubar(GPX.namegpx.size() == 1);
				resettrace(true);
			} else {
				resetgametrace();
			}
		}
	} // click

	public static void longclick(final LatLng latlng) {
		lastusertouch = System.currentTimeMillis();
	} // longclick

	/**
	 * Clicking the selected line again, or a polyline not in mapdir, clears the selection; any
	 * other track line becomes selected. The menu and traces are then redrawn.
	 */
	public static void clickline(final Polyline polyline) {
		int numpolyline = findpolyline(polyline);

		if (numpolyline == -1) {
			GPX.gpx.selectedline = -1;
		} else if (GPX.gpx.selectedline == numpolyline) {
			GPX.gpx.selectedline = -1;
		} else {
			GPX.gpx.selectedline = numpolyline;
		}
		if (!GPX.game.isrunningall()) {
			Common.clearcontainer(true);
			Common.drawmenubar(GPX.namegpx.size() == 1);
			resettrace(true);
		} else {
			resetgametrace();
		}
	} // clickline

	// on clique un marker
	public static boolean clickmarker(Marker mk0) {
		// While walking, a waypoint with a comment that is not a route point opens its detail view
		// after the camera is saved; during a game, a sequence point with a link runs that link
		// instead. Returning false lets the map handle the click as usual.
		if (GPX.status == GPX.STATE_WALK) {
			if (GPX.game.isrunningall() && !Game.transparentcolor) return true;
			lastusertouch = System.currentTimeMillis();
			Waypoint wpt = GPX.gpx.whichpoint(mk0);
			if (wpt == null) return false;
			if (!wpt.hascomment()) return false;
			if (wpt.typeinfo == Waypoint.ROUTE) return false;
			GPX.gpx.nearwpt = null;
			if ((wpt.typeinfo == Waypoint.SEQUENCE) && (wpt.link != null)) {
				if (GPX.game.isrunningall()) {
					Game.closepoiset();
					Game.setpoi(wpt.name);
					GPX.game.run(wpt.link);
					return true;
				}
			}
			memopoint();
			GPX.gpx.changestatus(GPX.STATE_POIWALK);
			return true;
		}
		// Outside walk mode, only pro users get the info window and recentring; true consumes the
		// click in every case.
		if (!User.ispro()) return true;
		if (GPX.gpx.whichpoint(mk0) == null) return true;
		mk0.showInfoWindow();
		// on recentre la carte un peu au-dessus du marker
		LatLng pos0 = mk0.getPosition();
		LatLngBounds limites = gmap.getProjection().getVisibleRegion().latLngBounds;
		// The camera target goes 10% of the visible height north of the marker, leaving room for
		// the info window: a view 0.02 degrees tall moves the target 0.002 degrees up.
		double hauteur = limites.northeast.latitude - limites.southwest.latitude;
		if (campos != null) gotopoint(pos0.latitude + hauteur * 0.1, pos0.longitude, campos.zoom, 600, 1);
		return true;
	} // clickmarker

	/**
	 * Camera positions are saved only during a move flagged by camerastarted.
	 */
	public static void cameramove() {
		if (!moveon) return;
		// on mémorise la position de la caméra
		campos = gmap.getCameraPosition();
	} // cameramove

	public static void cameraidle() {
		if (moveon) {
			moveon = false;
			campos = gmap.getCameraPosition();
			// For OSM, OCM and OTM tiles, a fractional zoom is rounded to a whole level so tiles
			// are not scaled: 14.6 becomes 15.
			if (((mode_carte == MODE_OSM) || (mode_carte == MODE_OCM) || (mode_carte == MODE_OTM)) && (campos.zoom % 1.0f) != 0.0f) {
				gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(campos.target, Math.round(campos.zoom)));
			}
			resettrace(false);
		}
		redrawscale();
	} // cameraidle

	/**
	 * Gestures and API animations flag a move and count as user activity; moves that start within
	 * 3 s of startquiettime are not flagged, so cameraidle leaves the traces alone for them.
	 */
	public static void camerastarted(final int reason) {
		if ((reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) ||
			(reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION)) {
			lastusertouch = System.currentTimeMillis();
			if ((startquiettime != 0) && ((lastusertouch - startquiettime) <= 3000)) return;
			moveon = true;
		}
	} // camerastarted
}
