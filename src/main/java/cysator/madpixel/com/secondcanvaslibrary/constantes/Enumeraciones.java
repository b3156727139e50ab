/*
 * Stores that Constantes.MARKETACTUAL chooses between for purchases.
 */
package cysator.madpixel.com.secondcanvaslibrary.constantes;

public class Enumeraciones {

    public enum Tienda {
        GooglePlay, Samsung, Samsung2
    }
}
