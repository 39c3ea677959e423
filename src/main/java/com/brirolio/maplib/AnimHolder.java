package com.brirolio.maplib;

// tag porté par une image animée
public class AnimHolder {
    public String tag;      // identifiant numérique
    public String anim;     // C<liste>,E<fin>,L<boucles>,R<préfixe>,T<ms>,X<dx>,Y<dy>
    public int count = 0;
}
