package com.brirolio.maplib;

import java.util.ArrayList;

// un filtre des POI : titre et valeurs (la valeur 0 veut dire tous)
public class Filtre {
    public String title;
    public ArrayList<String> items = new ArrayList<>();
}
