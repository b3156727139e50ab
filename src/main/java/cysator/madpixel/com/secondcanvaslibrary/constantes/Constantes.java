package cysator.madpixel.com.secondcanvaslibrary.constantes;

/**
 * Values that the app using the library sets at its start.
 */
public class Constantes {

    // Tienda en la que se hacen las compras
    public static Enumeraciones.Tienda MARKETACTUAL = Enumeraciones.Tienda.GooglePlay;

    // Clave pública de Google Play para las compras
    public static String base64EncodedPublicKey = "";

    // Sender id del proyecto de Firebase Cloud Messaging
    public static String GOOGLE_PROJECT_ID = "";
}
