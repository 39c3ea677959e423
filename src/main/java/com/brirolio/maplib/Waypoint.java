package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscLocation;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
<wpt lat="48,863969" lon="2,465431">
<ele>36,000000</ele>
<time>2018-10-14T07:32:10Z</time>
<name>Support 16</name>
</wpt>
 */
//balise
public class Waypoint {
    public static final int VISIBLE=1;
    public static final int INVISIBLE=0;
    public static final int ROUTE=1;
    public static final int PATRIMOINE=2;
    public static final int DEPART=3;
    public static final int ARRIVEE=4;
    public static final int ETAPE=6;
    public static final int ROUTED=7;//route, flèche à droite
    public static final int ROUTEG=8;//route, flèche à gauche

    public static final int SEQUENCE=9;//point une séquence
    public static final int NORMAL=0;

    //mots clés des variables automatiques
    //--------------------------------------------------------------------------
    public static String[] globals={"visible","picto","distance"};
    //--------------------------------------------------------------------------


    public int etape;
    public double deniveleeetape;
    public double distanceetape;

    public String name=null,desc=null;
    public String link=null;
    public String cmt=null;
    public String picto=null;
    public long timestamp=0;//heure du point en secondes
    public double altitude=0.0;//altitude en mètres
    public double latitude=0.0;//latitude en degré
    public double longitude=0.0;//longitude en degré
    public double distance=0.0;//distance parcourue en mètres
    public double denivelee=0.0;//dénivelé en mètres

    //champs crée automatiquement
    public int typeinfo=NORMAL;
    protected String markerid;//associé au marker , par sécurité
    /**
     * index keeps the position in the source array after sorting or filtering.
     */
    public int index=0;//pour garder l'ordre du tableu d'origine
    private BitmapDescriptor bmpdesc=null;//l'icone associé à la Balise
    private String prevpicto=null;//savoir lors du rafraichissement si le picto a changé
    private Bitmap bmppicto =null;//l'icone associé à la balise
    public static MediaController mc=null;

    //champs crées automatiquement;
    public int visible=VISIBLE;
    public boolean alreadyseen=false;


    //crée une balise à partir d'une balise XML
    public Waypoint(Balise balise) {
        if(balise==null) return;
        if(balise.paramname!=null) {//si position trouve lat lon
            for(int k=0;k<balise.paramname.length;k++) {
                if(balise.paramname[k].equalsIgnoreCase("lat"))
                    latitude=Double.parseDouble(balise.paramvalue[k]);
                if(balise.paramname[k].equalsIgnoreCase("lon"))
                    longitude=Double.parseDouble(balise.paramvalue[k]);
            }
        }
        if(balise.balise==null) return;

        for(int k=0;k<balise.balise.length;k++) {
            // A child with no name ends parsing, so later children are ignored.
            if(balise.balise[k].name==null) return;
            if(balise.balise[k].name.equalsIgnoreCase("name"))
                if(balise.balise[k].content!=null && (!balise.balise[k].content.equalsIgnoreCase("Balise")))
                    name=balise.balise[k].content;
                else;
            else
            if(balise.balise[k].name.equalsIgnoreCase("desc"))
                desc=balise.balise[k].content;
            else
            if(balise.balise[k].name.equalsIgnoreCase("link"))
                link=balise.balise[k].content;
            else
            if(balise.balise[k].name.equalsIgnoreCase("picto"))
                picto=balise.balise[k].content;
            else
            if(balise.balise[k].name.equalsIgnoreCase("cmt"))
                cmt=balise.balise[k].content;
            if(balise.balise[k].name.equalsIgnoreCase("inf"))
                typeinfo=Integer.valueOf(balise.balise[k].content);
            else
            if(balise.balise[k].name.equalsIgnoreCase("ele")) {
                // An empty ele or time element keeps the default value 0.
                if(balise.balise[k].content==null) continue;
                altitude=Double.parseDouble(balise.balise[k].content);
            }
            else
            if(balise.balise[k].name.equalsIgnoreCase("time")) {
                if(balise.balise[k].content==null) continue;
                timestamp=Misc.datetimestamp(balise.balise[k].content,0);
            }
        }
    }//Point crée

    //== == == == == == == == == == == == == == == == == == == == == == == == ==
    public boolean hascomment() {
        if(name!=null && (!name.isEmpty())) return true;
        if(desc!=null && (!desc.isEmpty())) return true;
        if(link!=null && (!link.isEmpty())) return true;
        // An empty cmt still counts as a comment, unlike the other fields.
        if(cmt!=null) return true;
        return false;
    }

    //== == == == == == == == == == == == == == == == == == == == == == == == ==
    //distance en mètre entre un point et une locallisation
    public float distance(Location startPoint)
    {
        float[] res=new float[3];
        Location.distanceBetween(startPoint.getLatitude(),startPoint.getLongitude(),latitude,longitude,res);
        // res[0] is the distance in metres. The other two slots receive bearings.
        return res[0];
    }

    //== == == == == == == == == == == == == == == == == == == == == == == == ==
    //distance en mètre entre deux points
    public float distancewpt(Waypoint point)
    {
        float[] res=new float[3];
        Location.distanceBetween(point.latitude,point.longitude,latitude,longitude,res);
        return res[0];
    }

    //== == == == == == == == == == == == == == == == == == == == == == == == ==
    //écrit la balise dans le fichier GPX
    /*
     <wpt lat="48,863969" lon="2,465431">
     <ele>36,000000</ele>
     <time>2018-10-14T07:32:10Z</time>
     <name>Support 16</name>
     <desc>
     Largeur : 3m40
     </desc>
     </wpt>
     */
    public void save(File fb,String tag)
    {
        //tag par exemple wpt

        Misc.ecrirefichierexterne(fb,"<"+tag+" lat=\""+latitude+"\" lon=\""+longitude+"\"><ele>"+
                altitude+"</ele><time>"+Misc.timestampdate(timestamp*1000, 2)+"</time>");
        if(name!=null) Misc.ecrirefichierexterne(fb,"<name>"+TextUtils.htmlEncode(name)+"</name>");
        if(desc!=null) Misc.ecrirefichierexterne(fb,"<desc>"+TextUtils.htmlEncode(desc)+"</desc>");
        if(link!=null) Misc.ecrirefichierexterne(fb,"<link>"+TextUtils.htmlEncode(link)+"</link>");
        if(picto!=null) Misc.ecrirefichierexterne(fb,"<picto>"+TextUtils.htmlEncode(picto)+"</picto>");
        if(cmt!=null) Misc.ecrirefichierexterne(fb,"<cmt>"+TextUtils.htmlEncode(cmt)+"</cmt>");
        // inf is written only when there is a comment, so reloading a bare point gives typeinfo 0.
        if(hascomment()) Misc.ecrirefichierexterne(fb,"<inf>"+typeinfo+"</inf>");
        Misc.ecrirefichierexterne(fb,"</"+tag+">");
    }

    //un bitmap représentant la balise
    public Bitmap displaypicto(GPX gpx) {
        // Compares references, not text: the cache holds only while picto is the very String
        // object loaded last time, so any reassignment of picto, even to equal text, forces a
        // reload.
        if(bmppicto!=null && prevpicto==picto) return bmppicto;//!= au cas ou pas init
        //check si image par défaut existe
        if(picto!=null && !picto.isEmpty()) {
            // A '#' splits picto into two icon names: the part before it before the point is seen,
            // the part after it once alreadyseen is set. With "a#b" this loads "a.png", then
            // "b.png".
            int rang=picto.indexOf('#');
            String name;
            if(rang<0) name=picto;
            else if(alreadyseen) name=picto.substring(rang+1);
                else name=picto.substring(0,rang);
            if(!name.endsWith(".png")) name+=".png";
            bmppicto =Misc.loadassetbitmap(name);//d'abord cherche dans les assets
            if(bmppicto ==null) {
                if(gpx==null) bmppicto =Misc.loadbitmap(Misc.givefile(name));
                else {
                    bmppicto =Misc.loadbitmap(Misc.givefile(name));//cherche en local
                }
            }
            prevpicto=picto;
            bmpdesc=null;
            if(bmppicto !=null) return bmppicto;
            // On a failed load picto is cleared, so the next call falls through to the typeinfo
            // icons instead of retrying the file.
            prevpicto=null;
            picto=null;
            return Misc.loadassetbitmap("mk-info.png");
        }

        // With no picto, the earlier custom bitmap is recycled before switching to a shared asset
        // icon.
        if(bmppicto !=null) bmppicto.recycle();
        bmppicto =null;
        bmpdesc=null;
        prevpicto=picto;

        switch(typeinfo) {
            case Waypoint.ROUTE:case Waypoint.ROUTED: case Waypoint.ROUTEG:
                return Misc.loadassetbitmap("mk-route.png");
            case Waypoint.PATRIMOINE:
                return Misc.loadassetbitmap("mk-patrimoine.png");
            case Waypoint.DEPART:
                return Misc.loadassetbitmap("mk-d.png");
            case Waypoint.ARRIVEE:
                return Misc.loadassetbitmap("mk-a.png");
            case Waypoint.ETAPE:
                Bitmap bmpetape =Misc.loadassetbitmap("mk-e.png");
                String m=""+etape;
                Canvas canvas = new Canvas(bmpetape);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                paint.setTextSize(Misc.givesize(28));
                // A single digit is drawn further right so it stays centred. On a 100 px wide
                // icon, x is 38 for one digit and 24 for two or more, with y at 46% of the height.
                if(m.length()<2) canvas.drawText(m,bmpetape.getWidth()*38/100, bmpetape.getHeight()*46/100, paint);
                else canvas.drawText(m,bmpetape.getWidth()*24/100, bmpetape.getHeight()*46/100, paint);
                return bmpetape;
            default:
                return Misc.loadassetbitmap("mk-info.png");
        }
    }

    //donne l'icône associé à la balises
    //si une série de photos, un seul marker pour le rafraichissement
    public BitmapDescriptor givemapicon(GPX gpx) {
        if(bmpdesc!=null && prevpicto==picto) return bmpdesc;
        Bitmap bmp=displaypicto(gpx);
        // This may return null, because displaypicto clears bmpdesc whenever it reloads a picto.
        if(bmp==null) return bmpdesc;
        float ratio = (float)bmp.getHeight()/bmp.getWidth();
        // Bitmaps with a height/width ratio outside 1.3–1.5 count as thumbnails and are cut to a
        // fifth, so 500x400 becomes 100x80 before givesize. Marker-shaped ones get a fixed 30x42
        // (ratio 1.4).
        if(ratio<=1.3 || ratio>=1.5) {//pour les miniatures
            bmpdesc=BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp,Misc.givesize(bmp.getWidth()/5), Misc.givesize(bmp.getHeight()/5), false));
            return bmpdesc;
        }
        bmpdesc=BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp,Misc.givesize(30),Misc.givesize(42), false));
        return bmpdesc;
    }

    //suppose la balise doit avoir une photo
    public boolean hasphoto() {
        if(cmt==null) return false;
        // cmt must be non-empty, and at least two characters long when it starts with '#'. Without
        // a leading '#' the whole of cmt is taken as an inline photo.
        if (cmt.charAt(0)!='#') return true;
        //pt enrichi
        char c = cmt.charAt(1);//normal
        if (c=='*') return true;
        if (c=='#' || c=='$') {//déjà converti
            JSONObject js = givejson();
            if(js == null) return false;
            if (!js.has("Photo")) return false;
            try {return !js.getString("Photo").isEmpty();
            } catch (JSONException e) { return false; }
        }
        return false;
    }

    //le nom de la photo pour la balise
    public String hasphotoname(int i) {
        if(cmt==null) return null;
        if (cmt.charAt(0)!='#') return null;
        //pt enrichi
        char c = cmt.charAt(1);//normal
        JSONObject js=null;
        if (c=='#' || c=='$') {
            js=givejson();
            if(js == null) return null;
            try{
                if(i==0 && js.has("Photo")) return js.getString("Photo");
                if(i==1 && js.has("Photo2")) return js.getString("Photo2");
                if(i==2 && js.has("Photo3")) return js.getString("Photo3");
            }
            catch(JSONException e) {return null;}
            return null;
        }
        if(c=='*') {
            // The '*' form carries only one photo name.
            if(i>0) return null;
            byte[] data = Base64.decode(cmt.substring(2), Base64.DEFAULT);
            if (data == null) return null;
            String photo=new String(data);
            if(photo.isEmpty()) return null;
            return photo;
        }
        return null;
    }

    //donne si possible le json de la balise
    public JSONObject givejson() {
        if(cmt==null) return null;
        if(cmt.charAt(0)!='#') return null;
        // Only "##" and "#$" carry JSON. isjsonx accepts "##" alone, so every PointX-based check
        // below ignores the "#$" form.
        if(!(cmt.charAt(1)=='$' || cmt.charAt(1)=='#')) return null;
        byte[] data;
        String jsonbin=cmt.substring(2);
        // An editable prefix is skipped up to the first '}'. "#${x}eyJ9" decodes only "eyJ9". With
        // no '}', the comment is rejected.
        if(jsonbin.charAt(0)=='{') {// est editable
            int k = jsonbin.indexOf('}');
            if(k<0) return null;
            jsonbin=jsonbin.substring(k+1);
        }

        data = Base64.decode(jsonbin, Base64.DEFAULT);
        if (data == null) return null;
        return Misc.openjson(new String(data));
    }

    public boolean isjsonx() {
        if(cmt==null) return false;
        if(cmt.charAt(0)!='#') return false;
        if(!(cmt.charAt(1)=='#')) return false;
        return true;
    }

    //vérifie la balise contient une vidéo
    public boolean hasvideo() {
        if(cmt==null) return false;
        if(!isjsonx()) return false;
        String p=hasphotoname(0);
        if(p==null) return false;
        if(p.endsWith(".mp4")) return true;
        return false;
    }

    //retourne l'audio si existant
    public String hassoundname() {
        if(cmt==null) return null;
        if(!isjsonx()) return null;
        PointX p=new PointX(givejson());
        if(!p.hassound()) return null;
        return p.sound;
    }

    //retourne le document pdf si existant
    public String haspdfname() {
        if(link!=null && link.endsWith(".pdf")) return link;
        if(cmt==null) return null;
        if(!isjsonx()) return null;
        PointX p=new PointX(givejson());
        if(!p.ispdf()) return null;
        return p.photo; //nom du lien
    }

    //retourne le document http si existant
    public String hashttpname() {
        if(link!=null && link.startsWith("http")) return link;
        if(cmt==null) return null;
        if(!isjsonx()) return null;
        PointX p=new PointX(givejson());
        if(!p.ishttp()) return null;
        return p.photo;
    }

    //retourne si peut appeler le système de synthéseur vocal
    public boolean hastts() {
        if(cmt==null) return false;
        if(!isjsonx()) return false;
        PointX p = new PointX(givejson());
        return p.ttsok;
    }

    //retourne si c'est le pointeur vers un autre gpx
    public boolean hasgpx() {
        if(link==null) return false;
        // Sequence points never count as a link to another GPX.
        if(typeinfo==SEQUENCE) return false;
        if(link.endsWith(".gpx")) return true;
        if(link.contains("CODE@")) return true;
        return false;
    }

    //retourne le gpx à charger immédiatement
    public String immediategpx() {
        if(!hasgpx()) return null;
        if(!link.startsWith("#")) return null;
        if(link.charAt(1)=='1' || link.charAt(1)=='3') return link.substring(2);
        return null;
    }

    //retourne le gpx à charger ensuite
    public String toloadgpx() {
        if(!hasgpx()) return null;
        if(!link.startsWith("#")) return null;
        if(link.charAt(1)=='2' || link.charAt(1)=='3') return link.substring(2);
        return null;
    }

    /**
     * The controller is static and shared by all waypoints, so closing it affects whichever point
     * opened it.
     */
    public static void closevideo() {
        if(mc!=null) {
            mc.hide();
            mc.setVisibility(View.GONE);
            mc.setAnchorView(null);
        }
        mc=null;
    }

    //==============================================================================
    //donne l'image associée à filename
    //si vide une image blanche
    public void displayfilename(String filename, ImageView iv,int w,int h) {
        // Once the view is laid out, its size overrides w and h. Before layout, a non-positive w
        // leaves the view unchanged.
        int vw=iv.getWidth(),vh=iv.getHeight();
        if(vw!=0 && vh!=0) {
            w=vw;h=vh;
        }
        else if(w<=0) return;

        if(filename!=null && !filename.isEmpty()) {
            File fb=Misc.givefile(filename);
            if(fb.exists()) {
                Bitmap bb=Misc.loadbitmap(fb);
                if(bb!=null) {
                    iv.setImageBitmap(bb);
                    return;
                }
            }
        }
        //image blanche
        Bitmap bm= Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_4444);
        bm.eraseColor(Color.WHITE);
        iv.setImageBitmap(bm);
    }

    //affiche la photo de la balise
    public void displaypicture(ImageView iv,int width,int height) {
        if(cmt!=null && cmt.charAt(0)=='#') {
            // index is used as the photo number, so only points with index 0–2 can show a named
            // photo. Any other index gives the white image.
            displayfilename(hasphotoname(index),iv,width,height);
            return;
        }
        Misc.ivphotobase64(cmt,iv,width,height);//lecture d'un bitmap render en BASE64
    }



    public boolean isvisible() {
        // Only the low four bits of visible decide visibility, so 0x10 counts as hidden.
        return (visible&0x000F)!=0;
    }

    //=============================================================
    //affecte des valeurs automatiques
    public void affectvar(String n,String v) {
        for(int i=0;i<globals.length;i++) {
            if(n.equalsIgnoreCase(globals[i])) {
                switch(i) {
                    case 0: //visible
                        // An empty value hides the point. A non-numeric value makes
                        // Integer.valueOf throw.
                        if(v.isEmpty()) visible=INVISIBLE;
                        else visible=Integer.valueOf(v);
                        break;
                    case 1://picto , l'image change donc mettre à blanc picto
                        // All three caches are cleared so the next displaypicto reloads the icon
                        // for the new picto.
                        bmppicto =null;
                        bmpdesc=null;
                        prevpicto =null;
                        picto =v;
                        break;
                    default://distance on ne change pas pour évaluation
                        break;
                }
            }
        }
    }

    //donne la valeur automatique
    public String givevarvalue(String n) {
        for(int i=0;i<globals.length;i++) {
            if (!n.equalsIgnoreCase(globals[i]))continue;
            switch (i) {
                case 0: //visible
                    return ""+visible;
                case 1://picto
                    if(picto!=null) return picto;
                    break;
                case 2://distance depuis la dernière localisations
                    // With no known location, 10000 m is reported, so distance tests see the point
                    // as far away.
                    if(MiscLocation.givelastlocation()==null) return "10000";
                    return ""+(int)distance(MiscLocation.givelastlocation());
            }
        }
        return "";
    }

}
