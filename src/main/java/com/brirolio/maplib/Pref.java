/*
 * Keeps the application's preferences in one static JSON object that mirrors fields of Carte,
 * Common.options, Misc.language, GPX and the edit state, and stores it as indented text in the
 * external file named by PREFNAME. loadpreferences must run first: it parses the file and copies
 * its values into those fields, or, when Misc.openjson returns null for the file's text, rebuilds
 * the object from the fields' current values and writes it out at once. savepreferences copies the
 * fields back into the same object and rewrites the whole file. The getters read only the object
 * held in memory, so they see what was last loaded or saved.
 */
package com.brirolio.maplib;

import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pref {

/********************************************************************************************************************************************/
/* Constantes				To read and write preferences in a json file (text format)                                                                                                                        */
/********************************************************************************************************************************************/
	private final static int OBJ_JSONOBJ=0;		// pour remplir le champ correspondant avec un jsonobject
	/**
	 * Codes for the jsonorother argument of addtojson: OBJ_JSONOBJ adds an empty JSONObject,
	 * OBJ_JSONARRAY an empty JSONArray, and OBJ_OTHER adds the obj argument itself.
	 */
	private final static int OBJ_JSONARRAY=1;	// pour remplir le champ correspondant avec un jsonarray
	private final static int OBJ_OTHER=2;		// pour remplir le champ correspondant avec un objet
	/**
	 * Resolved to a File by Misc.givefile; it is always replaced as a whole, deleted and then
	 * written again, never edited in place.
	 */
	private final static String PREFNAME="@pref.prf"; // nom du fichier de preferences stocke dans le repertoire exterieur
	/**
	 * Null until loadpreferences runs; each getter and savepreferences dereferences it with only
	 * JSONException caught, so calling them earlier throws NullPointerException.
	 */
	private static JSONObject jsonpref; 	// json contenant les preferences
	
/********************************************************************************************************************************************/
/* addtojson				Ajoute au json ptr le champ name si il n'existe pas encore, sous la forme d'un JSONObject, d'un JSONArray ou d'un objet, suivant le parametre jsonorother	                                                                                                                        */
/********************************************************************************************************************************************/
	private static void addtojson(JSONObject ptr,String name,int jsonorother,Object obj){
		
		// An existing key is never overwritten, so values already in the object win over the
		// defaults passed here; obj is ignored for the two container codes.
		if (ptr.has(name))
			return;
		
		switch (jsonorother){
		case Pref.OBJ_JSONOBJ: try {
			ptr.put(name, new JSONObject());
		} catch (JSONException e1) {
		}
		break;
		
		case Pref.OBJ_JSONARRAY: try {
			ptr.put(name,new JSONArray());
		} catch (JSONException e1) {
		}
		break;
		
		// With no default branch, an unknown code adds nothing.
		case Pref.OBJ_OTHER: try {
			ptr.put(name, obj);
		} catch (JSONException e1) {
		}
		}
	}
		
/********************************************************************************************************************************************/
/* savejsonpref				sauve le json dans le fichier PREFNAME	                                                                                                                        */
/********************************************************************************************************************************************/
	private static void savejsonpref(){
		String res=null;
		try {
			// Nested levels are indented by four spaces; if serialisation throws, res stays null
			// and the file on disk is left untouched.
			res=jsonpref.toString(4);
		} catch (JSONException e) {
		}
		
		if (res!=null){
			File fichier=Misc.givefile(PREFNAME);
			if (fichier.exists())
				fichier.delete();
			
			Misc.ecrirefichierexterne(fichier, res);
		}
	}
		
/********************************************************************************************************************************************/
/* initjsonpref				initialisation du json	                                                                                                                        */
/********************************************************************************************************************************************/
	private static void initjsonpref(){
		
		// Starts from an empty object, so every addtojson call below inserts its value; most
		// defaults are the current in-memory settings rather than constants, the exceptions being
		// Destroy, Status, the Edit entries and the empty GPXNames array.
		jsonpref=new JSONObject();
		
		addtojson(jsonpref,"Destroy",OBJ_OTHER,false);
		addtojson(jsonpref,"Status",OBJ_OTHER,0);
		// Seconds since the epoch; get_date returns it and savepreferences refreshes it on each
		// save.
		addtojson(jsonpref,"Date",OBJ_OTHER,System.currentTimeMillis()/1000);
		addtojson(jsonpref,"Walk",OBJ_JSONOBJ,null);
		addtojson(jsonpref,"Options",OBJ_JSONOBJ,null);
		addtojson(jsonpref, "Map", OBJ_JSONOBJ, null);
		addtojson(jsonpref, "Edit", OBJ_JSONOBJ, null);
		addtojson(jsonpref, "GPXNames", OBJ_JSONARRAY, null);
		
		// completer le json
		JSONObject ptr;
		try {
			
			// Each section was created just above, so these lookups find it and the catch only
			// satisfies the library's checked exception.
			ptr=jsonpref.getJSONObject("Walk");
			addtojson(ptr,"ZoomOn",OBJ_OTHER,Carte.zoomon);
			jsonpref.put("Walk",ptr);
			
			ptr=jsonpref.getJSONObject("Options");
			addtojson(ptr,"Sonok",OBJ_OTHER,Common.options.sonok);
			addtojson(ptr,"Alertloin",OBJ_OTHER,Common.options.alertloin);
			addtojson(ptr,"Poiauto",OBJ_OTHER,Common.options.poiauto);
			addtojson(ptr,"Modeeco",OBJ_OTHER,Common.options.modeeco);
			addtojson(ptr,"Followgps",OBJ_OTHER,Common.options.followgps);
			addtojson(ptr,"Language",OBJ_OTHER,Misc.language);
			jsonpref.put("Options",ptr);
			
			ptr=jsonpref.getJSONObject("Map");
			addtojson(ptr,"Latitude",OBJ_OTHER,Carte.lat);
			addtojson(ptr,"Longitude",OBJ_OTHER,Carte.lng);
			addtojson(ptr,"Zoom",OBJ_OTHER,Carte.zoom);
			addtojson(ptr,"Mode",OBJ_OTHER,Carte.mode_carte);
			jsonpref.put("Map",ptr);

			ptr=jsonpref.getJSONObject("Edit");
			addtojson(ptr,"GPXname", OBJ_OTHER, "");
			addtojson(ptr, "Carto", OBJ_OTHER, 0);
			jsonpref.put("Edit",ptr);
			
		} catch (JSONException e) {		
		}

	}
	
/********************************************************************************************************************************************/
/* loadjsonpref				charge le json depuis le fichier PREFNAME	                                                                                                                        */
/********************************************************************************************************************************************/
	private static void loadjsonpref(){
	
		// A null result discards the file and replaces it with defaults built from the current
		// fields, which are saved immediately; nothing is then copied back into the fields.
		jsonpref=Misc.openjson(Misc.lirefichierexterne(Misc.givefile(PREFNAME)));
		if (jsonpref==null){
			Misc.deletefile(PREFNAME);
			initjsonpref();
			savejsonpref();
			return;			
		}
			
		// Fields are read in a fixed order inside one try: the first missing key or wrong type
		// throws, and every field after it keeps its current in-memory value. Example: a file
		// without a Walk section loads nothing at all.
		try {
			
			JSONObject ptr;
			
			ptr=jsonpref.getJSONObject("Walk");
			Carte.zoomon=ptr.getBoolean("ZoomOn");
			
			ptr=jsonpref.getJSONObject("Options");
			Common.options.sonok=ptr.getBoolean("Sonok");
			Common.options.alertloin=ptr.getBoolean("Alertloin");
			Common.options.poiauto=ptr.getBoolean("Poiauto");
			Common.options.modeeco=ptr.getBoolean("Modeeco");
			Common.options.followgps=ptr.getBoolean("Followgps");
			Misc.language=ptr.getString("Language");
			
			ptr=jsonpref.getJSONObject("Map");
			double lat=ptr.getDouble("Latitude");
			// A stored latitude of exactly 0 counts as no saved position, so Carte keeps its
			// current latitude, longitude, zoom and map mode.
			if (lat!=0){
				Carte.lat=lat;
				Carte.lng=ptr.getDouble("Longitude");
				Carte.zoom=(float)ptr.getDouble("Zoom");
				Carte.mode_carte=ptr.getInt("Mode");
			}
		} catch (JSONException e) {		
		}
		
	}
	
/********************************************************************************************************************************************/
/* edit_gpxname				retourne le nom du fichier GPX en edition dans les préférences	                                                                                                                        */
/********************************************************************************************************************************************/
	public static String edit_gpxname(){
		try {
			// Returns null when Edit or GPXname is absent, and the empty string when the object
			// was built by initjsonpref or saved in edit mode while the GPX had no file name.
			return  jsonpref.getJSONObject("Edit").getString("GPXname");
		} catch (JSONException e){}
		
		return null;
	}
	
/********************************************************************************************************************************************/
/* edit_carto				retourne le mode de carte en edition dans les préférences	                                                                                                                        */
/********************************************************************************************************************************************/
	public static int edit_carto(){
		try {
			// Gives 0 both when 0 is stored and when the section or key is missing.
			return  jsonpref.getJSONObject("Edit").getInt("Carto");
		} catch (JSONException e){}
		
		return 0;
	}
	
/********************************************************************************************************************************************/
/* get_date			retourne la date de derniere modification idu pref	                                                                                                                        */
/********************************************************************************************************************************************/
	public static long get_date(){
		try {
			// Seconds since the epoch of the last save or initialisation; 0 when the key is
			// absent.
			return  jsonpref.getLong("Date");
		} catch (JSONException e){}
		
		return 0;
	}
	
/********************************************************************************************************************************************/
/* get_first_name			retourne le nom du premier fichier GPX dans les préférences	                                                                                                                        */
/********************************************************************************************************************************************/
	public static String get_first_name(){
		try {
			JSONArray parray = jsonpref.getJSONArray("GPXNames");
			// Returns the empty string both for an empty array and whenever a lookup throws, for
			// example when GPXNames is absent.
			if (parray.length()<1)
				return "";
			return parray.getString(0);
		}catch (JSONException e){}
		
		return "";		
	}
	
/********************************************************************************************************************************************/
/* get_names			retourne les noms des fichiers GPX dans les préférences	                                                                                                                        */
/********************************************************************************************************************************************/
	public static JSONArray get_names(){
		try {
			// Null when GPXNames is absent, unlike get_first_name, which returns the empty string
			// in that case.
			return jsonpref.getJSONArray("GPXNames");
		}catch (JSONException e){}
		
		return null;		
	}
	
	
/********************************************************************************************************************************************/
/* savepreferences				sauve les preferences								                                                                                                                        */
/********************************************************************************************************************************************/
	public static void savepreferences(boolean endapp) {
		
		// completer le json
		JSONObject ptr;
		try {
			
			// Destroy and Date are written on every save; with endapp true nothing else is
			// updated, so the file keeps the other values loaded or saved earlier.
			jsonpref.put("Destroy",endapp);
			jsonpref.put("Date",System.currentTimeMillis()/1000);
		
			if (!endapp){
				// A file written without one of these sections gets it here.
				addtojson(jsonpref,"Walk",OBJ_JSONOBJ,null);
				addtojson(jsonpref,"Options",OBJ_JSONOBJ,null);
				addtojson(jsonpref,"Map",OBJ_JSONOBJ,null);
				addtojson(jsonpref,"Edit",OBJ_JSONOBJ,null);
				
				ptr=jsonpref.getJSONObject("Walk");
				ptr.put("ZoomOn",Carte.zoomon);
				jsonpref.put("Walk",ptr);
				
				ptr=jsonpref.getJSONObject("Options");
				ptr.put("Sonok",Common.options.sonok);
				ptr.put("Alertloin",Common.options.alertloin);
				ptr.put("Poiauto",Common.options.poiauto);
				ptr.put("Modeeco",Common.options.modeeco);
				ptr.put("Followgps",Common.options.followgps);
				ptr.put("Language",Misc.language);
				jsonpref.put("Options",ptr);
				
				// The map position is refreshed only while MiscLocation.ison() is true; otherwise
				// the previous Latitude, Longitude, Zoom and Mode stay in the file, and
				// loadjsonpref restores them when the latitude is non-zero.
				if (MiscLocation.ison()){
					ptr=jsonpref.getJSONObject("Map");
					ptr.put("Latitude",Carte.lat);
					ptr.put("Longitude",Carte.lng);
					ptr.put("Zoom",Carte.zoom);
					ptr.put("Mode",Carte.mode_carte);
					jsonpref.put("Map",ptr);
				}
					
				// In edit mode the file name and the map mode go to Edit and GPXNames is emptied,
				// so get_first_name then returns the empty string and get_names an empty array.
				// Outside edit mode Edit keeps its previous content and GPXNames is rebuilt from
				// GPX.namegpx in list order.
				if (GPX.status==GPX.STATE_EDIT) {	// mode edition
					ptr=jsonpref.getJSONObject("Edit");
					if (GPX.gpx.filename!=null)
						ptr.put("GPXname",GPX.gpx.filename);
					else
						ptr.put("GPXname","");
					ptr.put("Carto",Carte.mode_carte);
					jsonpref.put("Edit",ptr);
					JSONArray parray=new JSONArray();
					jsonpref.put("GPXNames",parray);	
				}
				
				else {
					JSONArray parray=new JSONArray();

					for (int i=0;i<GPX.namegpx.size();i++)
						parray.put(GPX.namegpx.get(i));

					jsonpref.put("GPXNames",parray);		
				}
			}
		} catch (JSONException e) {		
		}
		
		// Runs even when the try above stopped at an exception, so a partly updated object is
		// still written to the file.
		savejsonpref();
		
	}
	
/********************************************************************************************************************************************/
/* loadpreferences				charge les preferences								                                                                                                                        */
/********************************************************************************************************************************************/
	public static void loadpreferences() {
		
		// charger le json
		
		Pref.loadjsonpref();
	}
	
}
