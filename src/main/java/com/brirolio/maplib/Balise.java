package com.brirolio.maplib;

import java.util.ArrayList;

// un élément XML lu à partir de cursor : nom, attributs, texte, éléments fils
public class Balise {
    public String name = null;      // null : plus de balise, "?" : prologue <?xml ?>
    public String[] paramname = null, paramvalue = null;
    public Balise[] balise = null;
    public String content = null;   // texte sans les blancs autour, null si vide
    public int cursor;              // position juste après l'élément

    public Balise(String s, int c) {
        int n = s.length(), p = s.indexOf('<', c);
        cursor = n;
        if (p < 0 || s.startsWith("</", p)) return;
        if (s.startsWith("<?", p) || s.startsWith("<!", p)) {   // prologue, commentaire, doctype
            name = s.substring(p + 1, p + 2);
            String f = s.startsWith("<!--", p) ? "-->" : name.equals("?") ? "?>" : ">";
            int e = s.indexOf(f, p + 2);
            if (e >= 0) cursor = e + f.length();
            return;
        }
        int d = ++p;
        while (p < n && " \t\r\n/>".indexOf(s.charAt(p)) < 0) p++;
        name = s.substring(d, p);

        ArrayList<String> pn = new ArrayList<>(), pv = new ArrayList<>();
        while (p < n && s.charAt(p) != '>' && s.charAt(p) != '/') {
            if (Character.isWhitespace(s.charAt(p))) { p++; continue; }
            int e = s.indexOf('=', p);
            pn.add(s.substring(p, e).trim());
            p = e + 1;
            while (Character.isWhitespace(s.charAt(p))) p++;
            e = s.indexOf(s.charAt(p), p + 1);  // guillemet fermant
            pv.add(s.substring(p + 1, e));
            p = e + 1;
        }
        if (!pn.isEmpty()) {
            paramname = pn.toArray(new String[0]);
            paramvalue = pv.toArray(new String[0]);
        }
        if (p >= n) return;
        if (s.charAt(p) == '/') {           // <tag ... />
            p = s.indexOf('>', p);
            if (p >= 0) cursor = p + 1;
            return;
        }
        p++;

        StringBuilder t = new StringBuilder();
        ArrayList<Balise> l = new ArrayList<>();
        while (true) {
            int k = s.indexOf('<', p);
            if (k < 0) k = n;
            t.append(s, p, k);
            if (s.startsWith("</", k)) {
                p = s.indexOf('>', k);
                p = p < 0 ? n : p + 1;
                break;
            }
            Balise b = new Balise(s, k);    // nom null si le texte s'arrête avant la fin de l'élément
            l.add(b);
            p = b.cursor;
            if (b.name == null) break;
        }
        cursor = p;
        if (!l.isEmpty()) balise = l.toArray(new Balise[0]);
        String text = t.toString().trim();
        // the XML entities that a saved text is written with
        if (!text.isEmpty()) content = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
